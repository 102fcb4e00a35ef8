package com.elvivia.sparchef.apicom;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.Log;

import com.elvivia.util.Cache;
import com.elvivia.util.LogLevel;
import com.elvivia.util.container.SimplePool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.xml.sax.SAXException;

/**
 * Manages multiple resource providers and dispatch
 * <code>Command</code>s
 * according to the request subsystem and available resources.
 * <p>
 * A <code>Dispatcher</code> controls the
 * HTTP/HTTPS connections and the parsing components and ensure
 * the connections are as reusable and efficient as possible.
 * The <code>Dispatcher</code> is also thread-safe.
 * 
 * </p>
 */
public class Dispatcher {
	
	// Used to track pending tasks and their cancellation
	private HashMap< Object , Integer > pendingTags;
	/**
	 * Once true, every command with a null cancel tag is dropped before and after it runs, and
	 * only allowTasks() clears it again.
	 */
	private volatile boolean cancelAllPending;

	// Http connection related structs
	private volatile long lastConnectionCleanup;
	private volatile boolean onGoingConnectionCleanup;
	private DefaultHttpClient httpClient;
	private HttpParams httpClientParams;
	private ThreadSafeClientConnManager httpConnManager;
	// Total connections in the pool
	final private static int HTTP_TOTAL_CONNECTIONS = 20;
	// Total connections per host
	final private static int HTTP_TOTAL_CONNECTIONS_PER_ROUTE = 4;
	// General connections timeout
	final private static int HTTP_CONNECTION_REQUEST_TIMEOUT = 30000;
	final private static int HTTP_CLIENT_CTIMEOUT = 20000;
	// General socket timeout
	final private static int HTTP_CLIENT_SOTIMEOUT = 30000;
	// Idle persistent connections cleanup timeout value
	final private static int HTTP_IDLE_CONNECTION_TIMEOUT = 120000;
	/**
	 * process() schedules a cleanup at most once per 9.5 s, so an idle connection can live up to
	 * about 120 s plus 9.5 s before it is closed.
	 */
	final private static int HTTP_IDLE_CONNECTION_CLEANUP_CHECK_INTERVAL = 9500;
	// Socket I/O Buffer size
	final private static int HTTP_SOCKET_IO_BUFFER_SIZE = 8192;
	// Thread pools for various type of request
	private ExecutorService stream_executor;
	private ExecutorService image_executor;
	// Need to be tuned according to f* API servers capabilities
	private static final int IMAGE_CONCURRENCY_LEVEL = 2;
	/**
	 * Spar and control commands share this pool, so a cleanup command waits behind at most two
	 * running API requests. Images use their own pool and never block them.
	 */
	private static final int STREAM_CONCURRENCY_LEVEL = 2;
	private SimplePool<SAXParser> xmlParserPool;

	/**
	 * Assigned later by a background thread in the constructor; volatile so processors see it once
	 * it is set. While it is still null, lookups and stores are both skipped.
	 */
	private volatile Cache cache;

	
	// Handles control commands such as the connection cleanup
	private class ControlProcessor extends Processor {

		public ControlProcessor(Command cmd) {
			super(cmd);
		}

		@Override
		protected void execute() {
			result = null;
			// Only the connection cleanup does anything; other control types leave result null.
			switch (cmd.commandType) {
			case Command.COMMAND_TYPE_CONTROLL_CONNECTION_CLEANUP:
				/*
				 * Connection cleanup: idle connections are closed after a while, with very light
				 * time spent in the current thread as it is inside the dedicated ControlProcessor
				 */
				// Purge expired connections
				httpConnManager.closeExpiredConnections();
				// Close connections idle more than HTTP_IDLE_CONNECTION_TIMEOUT 
				httpConnManager.closeIdleConnections(HTTP_IDLE_CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS);
				// Resetting the flag only after the purge keeps process() from queueing another
				// cleanup while this one is queued or running.
				lastConnectionCleanup = SystemClock.elapsedRealtime();
				onGoingConnectionCleanup = false;
				break;
			}
		}
	}

	/**
	 * Process downloading and resizing of image's URL for
	 * {@link Processor#cmd}. Also handle cache checks logic.
	 */
	private class ImageProcessor extends CachedProcessor {

		public ImageProcessor(Command cmd) {
			super(cmd);
		}

		@Override
		public void cachedExecute() {
			HttpRequestBase httpRequest = null;
			HttpResponse response = null;
			if (cmd.getUrl()==null) {
				result = new APIComException("Empty image URL!", APIComException.typeEnum.wrongAnswerFromServer);
				return;
			}
			try {
				httpRequest = new HttpGet(cmd.getUrl());
				response = httpClient.execute(httpRequest);
				if (response.getEntity() != null) {
					InputStream in = getResponseStream(response);
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false;		// disable automatic pre-scaling on decoding
					Bitmap ret = BitmapFactory.decodeStream(in, null, options);
					if ( ret == null) {
						// Server is up, but return something wrong and probably "retryable" later
						APIComException ret_e  = new APIComException("Unable to decode image ("+cmd.getUrl()+") !",
								APIComException.typeEnum.wrongAnswerFromServer);
						ret_e.setRetryable(true);
						result = ret_e;
						
					} else {
						int h = cmd.getH();
						int w = cmd.getW();
						int ratio = 1;
						int src_h = ret.getHeight();
						int src_w = ret.getWidth();
						// With ratio 1, a target of -1x-1 or exactly the source size keeps the
						// decoded bitmap as is.
						if ( (h == -1 && w == -1 ) || 
							(h == ratio*src_h && w == ratio*src_w) )
						{
							if (LogLevel.isLoggable(Log.VERBOSE))
								Log.v("SparChef",
									"Bitmap " + ret.getWidth() + "x" + ret.getHeight() 
										+ " url:" + cmd.getUrl());
							result = ret;
						} else {
							// A missing side keeps the aspect ratio with integer truncation, e.g.
							// a 400x300 source with w=200 gives h = 300*200/400 = 150. A zero
							// source width or height makes this divide by zero.
							if (h == -1 && w != -1) {
								h = ret.getHeight()*ratio*w/ret.getWidth();
							} else if (h != -1 && w == -1) {
								w = ret.getWidth()*ratio*h/ret.getHeight();
							}
							result = Bitmap.createScaledBitmap(ret, w, h, false);
							if (LogLevel.isLoggable(Log.VERBOSE))
								Log.v("SparChef",
									"Bitmap (" + src_w + "x" + src_h + ") resized to:(" + w + "x" + h + ") url:"
											+ cmd.getUrl());
							// Must stay after createScaledBitmap, which reads ret and returns ret itself
							// when the size is unchanged.
							if (result != ret)
								ret.recycle();
						}
					}
				} else {
					APIComException ret_e = new APIComException("Unable to decode image, empty answer from server ("+cmd.getUrl()+") !",
							APIComException.typeEnum.wrongAnswerFromServer);
					ret_e.setRetryable(false);	// Don't retry, something is wrong on the server and won't (probably)
												// be corrected soon									
					result = ret_e;
				}
			} catch (IllegalArgumentException e) {
				// Happen on malformated URL
				result = new APIComException("Malformed image URL: "+cmd.getUrl()+" !",
						APIComException.typeEnum.wrongAnswerFromServer, e);
			} catch (IOException e) {
				// IOException on network failure only
				APIComException ret_e  = new APIComException("Unable to retrieve image data from "+cmd.getUrl()+" !",
						APIComException.typeEnum.communicationError, e);
				ret_e.setRetryable(true);
				httpRequest.abort();
				result = ret_e;
			} catch (ArithmeticException e) {
				// Raised by the aspect-ratio division when the decoded image has a zero side.
				APIComException ret_e = new APIComException("Unable to decode image, zero size image ("+cmd.getUrl()+") !",
						APIComException.typeEnum.wrongAnswerFromServer);
				ret_e.setRetryable(false);	// Don't retry, something is wrong on the server and won't (probably)
											// be corrected soon
				result = ret_e;
			} catch (IllegalStateException e) {
				// the underlying Http component couldn't manage connections :( may be serious !  
				APIComException ret_e = new APIComException("Unable to retrieve image data from "+cmd.getUrl()+" !",
						APIComException.typeEnum.communicationError, e);
				ret_e.setRetryable(true);
				httpRequest.abort();
				result = ret_e;
			}
			// Consuming the rest of the entity hands the connection back to the pool for reuse; if
			// that fails the request is aborted instead.
			if (response!=null && response.getEntity()!=null) {
				try {
					response.getEntity().consumeContent();
				} catch (IOException e) {
					httpRequest.abort();
				}
			}
		}
	}

	// Used to automatically set new thread's priority to minimum
	private class MinPriorityThreadFactory implements ThreadFactory {

		public Thread newThread(Runnable r) {
			Thread ret = new Thread(r);
			ret.setPriority(Thread.MIN_PRIORITY);
			return ret;
		}
	}
	
	// Checks the cache before executing and stores successful results
	private abstract class CachedProcessor extends Processor {

		protected boolean executeError = false;
		
		public CachedProcessor(Command cmd) {
			super(cmd);
		}
		
		protected void execute() {
			// check cache (only if enabled and if a store key defined)
			if (cache!=null && cmd.cacheKey != null && cmd.fromCache) {
				result = cache.get(cmd.cacheKey, cmd.newerThan, cmd.timeout);
				if (result!=null) return;
			}
			cachedExecute();
			// Errors are never cached, so a failed command is fetched again next time.
			executeError = (result instanceof APIComException);
			// Store in cache IF response AND enabled AND store key defined
			if (cache!=null && cmd.cacheKey != null && !executeError)
				cache.put(cmd.cacheKey, result, cmd.timeout);
		}

		protected abstract void cachedExecute();
	}
	
	// Generic processor (abstract class)
	private abstract class Processor implements Runnable {
		protected Object result;
		protected Command cmd;
		
		public Processor(Command cmd) {
			this.cmd = cmd;
		}
		
		public void run() {
			// A task cancelled while still queued never executes, and one cancelled during
			// execute() sends no result. A null tag counts as pending unless everything was
			// cancelled.
			if ( ! isPendingTask(cmd.getCancelTag()) ) return; 
			execute();
			// Double check if task is still active (task can be cancelled during execute)
			if (isPendingTask(cmd.getCancelTag())) {
				// Removes one occurrence only, so other queued commands with the same tag stay
				// pending.
				removePendingTask(cmd.getCancelTag());
				cmd.sendResult(result);		
			}
		}
		
		/**
		 * Hook to override to achieve the main purpose of the processor
		 */
		protected abstract void execute();
	}
	
	// Handle connections to the f* API with SAX parser
	private class SparProcessor extends CachedProcessor {

		public SparProcessor(Command cmd) {
			super(cmd);
		}

		/**
		 * Prepends "?" unconditionally, so the URL must not already carry a query string. Null
		 * parameters give an empty string.
		 */
		public String getUrlParamString() {
			if (cmd.getHttpParams()!=null) {
				return "?"+URLEncodedUtils.format(cmd.getHttpParams(), "UTF-8");
			}
			return "";
		}
		
		/**
		 * Execute the request and parse returned content with SAX and registered handler
		 * (API Response mainly). 
		 */
		public void cachedExecute() {
			HttpUriRequest httpRequest = null;
			HttpResponse response = null;

			String url = cmd.getUrl() ;
			InputStream in;
			SAXParser sxp = null;
			try {
				// Prepare Http Request with params
				switch (cmd.getHttpRequestType()) {
				case get:
					httpRequest = new HttpGet(url + getUrlParamString());
					break;
				case post:
					HttpPost requestPost = new HttpPost(url);
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.STRICT);
					List<NameValuePair> nvps = cmd.getHttpParams();
					// POST parameters go in a strict multipart body instead of the query string.
					// Any name containing "file" is sent as a JPEG upload read from the path in
					// its value; all others are sent as UTF-8 text.
					for (int i = 0; nvps != null && i < nvps.size(); i++) {
						// Send file
						if (nvps.get(i).getName().contains("file")) {
							entity.addPart(nvps.get(i).getName(), 
									new FileBody(new File(nvps.get(i).getValue()), "image/jpeg"));
						} else {
							// Send other variables
							entity.addPart(nvps.get(i).getName(),
									StringBody.create(nvps.get(i).getValue(), "text/plain", Charset.forName("UTF-8")));
						}
					}
					requestPost.setEntity(entity);
					httpRequest = requestPost;
				break;
				case put:
					httpRequest = new HttpPut(url + getUrlParamString());
					break;
				case delete:
					httpRequest = new HttpDelete(url + getUrlParamString());
					break;
				case head:
					httpRequest = new HttpHead(url + getUrlParamString());
					break;
				}
				// Execute request and measure resp.
				long t1 = SystemClock.elapsedRealtime();
				if (LogLevel.isLoggable(Log.INFO))
					Log.i("SparChef", "Dispatcher - SparProcessor - API request URL:"
						+ httpRequest.getURI().toString());
				response = httpClient.execute(httpRequest);
				cmd.responseTime = SystemClock.elapsedRealtime() - t1;
				if (LogLevel.isLoggable(Log.INFO)) {
					Log.i("SparChef", "Dispatcher - SparProcessor - API responded("
						+ cmd.getCommandType() + ") in "
							+ cmd.responseTime + " ms");
				}
				// Parse response, pay attention that a SAX exception can be
				// rethrow if SAX Parser understood that the stream
				// is compressed (nice SAX !!), see API parser
				t1 = SystemClock.elapsedRealtime();
				in = null;
				if (response.getEntity() != null) {
					in = getResponseStream(response);
					}
				// A parser pool that failed in the constructor is reported as a SAXException,
				// which niceError turns into an "Unknown error".
				if (Dispatcher.this.xmlParserPool == null)
					 throw new SAXException("XML Parser init failed");
				sxp = Dispatcher.this.xmlParserPool.reserve();
				try {
					sxp.reset();
				} catch (Exception e) {}		// unfortunately, not all implementation of SAXParser implements it
			    SparResponseParser sp = new SparResponseParser(sxp);
			    // in is null when the response has no entity; the parser receives it as is.
			    result = sp.parse(response, cmd, in);
			    cmd.parseTime = SystemClock.elapsedRealtime() - t1;
			    
				// Can't measure real execute() fetch time :(
				cmd.fetchTime = -1;
			} catch (ClientProtocolException e) {
				result = niceError(cmd.getCommandType(), e);
				httpRequest.abort();
				return;
			} catch (IOException e) {
				// IOException on network failure only
				result = niceError(cmd.getCommandType(), e);
				httpRequest.abort();
				return;
			} catch (SAXException e) {
				result = niceError(cmd.getCommandType(), e);
			} catch (FactoryConfigurationError e) {
				result = niceError(cmd.getCommandType(), e);
			} catch (APIComException e) {
				// SparResponseParser can throw an APIComException
				result = niceError(cmd.getCommandType(), e);
			} catch (IllegalStateException e) {
				// the underlying Http components couldn't manage connections properly :( Major Pawned !
				result = niceError(cmd.getCommandType(), e);
				httpRequest.abort();
				return;
			} catch (IllegalArgumentException e) {
				// Happen on malformated URL, before any request exists
				result = niceError(cmd.getCommandType(), e);
			} finally {
				// Runs on every path, including the early returns, so a reserved parser is always
				// returned to the pool.
				if (sxp!=null) Dispatcher.this.xmlParserPool.release(sxp);
			}
			// Reached only after success, SAX, factory or API errors. The network failure branches
			// above abort the request and return before this.
			if (response!=null && response.getEntity()!=null) {
				try {
					response.getEntity().consumeContent();
				} catch (IOException e) {
					httpRequest.abort();
				}
			}
		}
	}
	
	private static InputStream getResponseStream(HttpResponse response) throws IOException {
		InputStream in;
		// Manage compressed data
		boolean compressed = false;
		in = response.getEntity().getContent();
		// Only an exact "gzip" Content-Encoding value is unwrapped. The GZIPInputStream
		// constructor reads the gzip header, so a corrupt body fails here with an IOException.
		Header[] headers = response.getHeaders("Content-Encoding");
		for (Header header : headers) {
			if (header.getValue().equals("gzip")) {
				Log.i("SparChef", "Dispatcher - getResponseStream - response is GZIPPED");
				compressed = true;
				break;
			}
		}
		if (compressed) {
			in = new GZIPInputStream(in);
			}
		return in;
	}
	
	private static APIComException niceError(int cmd_type, Throwable e) {
		return niceError("cmd_type:" + String.valueOf(cmd_type), e);
	}
	
	/**
	 * Translate exceptions returned by processors to a valid
	 * communication exception, @see {@link APIComException}
	 */
	private static APIComException niceError(String cmd_type, Throwable e) {
		APIComException ret;
		// Checked before the IOException branch because UnsupportedEncodingException is an
		// IOException; it must stay non-retryable instead of becoming a retryable communication error.
		if (e instanceof UnsupportedEncodingException || e instanceof ParseException) {
			ret = new APIComException("Internal error ("+cmd_type+")", APIComException.typeEnum.wrongAnswerFromServer, e);
		} else if (e instanceof IOException) {
			ret = new APIComException("Internal error ("+cmd_type+")", APIComException.typeEnum.communicationError, e);
			ret.setRetryable(true);
		} else if (e instanceof IllegalArgumentException) {
			ret = new APIComException("Internal error ("+cmd_type+")", APIComException.typeEnum.developerError, e);
		} else if (e instanceof ParserConfigurationException || e instanceof FactoryConfigurationError
							|| e instanceof ClientProtocolException) {
			ret = new APIComException("Internal error ("+cmd_type+")", APIComException.typeEnum.developerError, e);
		}
		else if (e instanceof APIComException) {
			// Exceptions already of this type are passed through unchanged, keeping their type and
			// retry flag.
			ret = (APIComException) e;
		}
		else {
			ret = new APIComException("Unknown error ("+cmd_type+")", APIComException.typeEnum.developerError, e);
		}
		return ret;
	}
	
	/**
	 * Used to configure the <code>Dispatcher</code> resource usage and initialize
	 * all components.
	 * 
	 * @param user_agent
	 *            will be used for every HTTP(S) request sent by any
	 *            <code>Processor</code>'s type.
	 */
	public Dispatcher(String user_agent) {
		// Cache init can be slow, so it is done asynchronously
		new Thread() {
			public void run() {
				// Until this assignment completes, cache is null and commands run without caching.
				cache = new Cache();				
			}
		}.start();
		ThreadFactory tf = new MinPriorityThreadFactory();
		stream_executor = Executors.newFixedThreadPool(STREAM_CONCURRENCY_LEVEL,tf);
		image_executor = Executors.newFixedThreadPool(IMAGE_CONCURRENCY_LEVEL,tf);
		httpClientParams = new BasicHttpParams();
		// Accept gzip-compressed responses
		ArrayList<BasicHeader> default_headers = new ArrayList<BasicHeader>(1);
		default_headers.add(new BasicHeader("Accept-Encoding","gzip"));
		// Every request advertises gzip; getResponseStream() undoes the encoding when the server
		// applies it.
		httpClientParams.setParameter(ClientPNames.DEFAULT_HEADERS, default_headers);
		// Setting UA is important for some web server
		if (user_agent!=null) HttpProtocolParams.setUserAgent(httpClientParams, user_agent);
		HttpConnectionParams.setSoTimeout(httpClientParams, HTTP_CLIENT_SOTIMEOUT);
		HttpConnectionParams.setSocketBufferSize(httpClientParams, HTTP_SOCKET_IO_BUFFER_SIZE);
		HttpConnectionParams.setConnectionTimeout(httpClientParams, HTTP_CLIENT_CTIMEOUT);
		// = = = = = = = = = = = = = = = = = = = = = = = = = = = = 
		// Connection pool handling
		ConnManagerParams.setMaxTotalConnections(httpClientParams, HTTP_TOTAL_CONNECTIONS);
		ConnManagerParams.setMaxConnectionsPerRoute(httpClientParams, new ConnPerRouteBean(HTTP_TOTAL_CONNECTIONS_PER_ROUTE));
		// Wait at maximum HTTP_CONNECTION_REQUEST_TIMEOUT milliseconds for a connection from the pool
		ConnManagerParams.setTimeout(httpClientParams, HTTP_CONNECTION_REQUEST_TIMEOUT);
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		httpConnManager  = new ThreadSafeClientConnManager(httpClientParams, schemeRegistry);
		httpClient = new DefaultHttpClient(httpConnManager, httpClientParams);
		pendingTags = new HashMap<Object, Integer>(5);
		cancelAllPending = false;
		lastConnectionCleanup = SystemClock.elapsedRealtime();
		onGoingConnectionCleanup = false;

		// The API response parser is really heavy to init, subsequent uses are really fast without any re-init 
		xmlParserPool = new SimplePool<SAXParser>(STREAM_CONCURRENCY_LEVEL);
		// Init API's XML Parser 
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// The tag handlers match elements by localName, which only a namespace-aware parser fills.
		spf.setNamespaceAware(true);
		// One parser per stream thread, so each can hold one. Any failure sets the pool to null and
		// SparProcessor then rejects every request.
		for (int i=0; i < STREAM_CONCURRENCY_LEVEL; i++) {
			try {
				xmlParserPool.add(spf.newSAXParser());
			} catch (ParserConfigurationException e) {
				Log.e("SparChef", "Dispatcher - SAXParser init failed:" + e);
				xmlParserPool = null;
			} catch (SAXException e) {
				Log.e("SparChef", "Dispatcher - SAXParser init failed:" + e);
				xmlParserPool = null;
			}
		}
	}
	
	public Dispatcher() {
		this(null);
	}

	/**
	 * Configures the <code>Dispatcher</code> to accept <code>Command</code>s
	 * again once {@link #removeTaskByTag(Object)} was called with a null tag.
	 */
	void allowTasks () {
		// Has no effect on tags already removed; commands still queued from before stay dropped,
		// a connection cleanup among them, so a new one may be scheduled.
		cancelAllPending = false;
		onGoingConnectionCleanup = false;
	}
	
	/**
	 * Remove a pending task by it's cancelTag @see Command#cancelTag 
	 * @param tag to remove. If null remove all task and set flag to
	 * ignore all {@link Command} until {@link #allowTasks()} is called 
	 */
	synchronized void removeTaskByTag(Object tag) {
		Log.v("SparChef", "Dispatcher - removeTaskByTag:" + tag);
			// if cancelTag is null then remove all task and set cancelAllPending flag
			if ( tag==null ) {
				// Clears every counter, so all queued or running tagged commands drop their
				// results.
				pendingTags.clear();
				cancelAllPending = true;
			} else {
				pendingTags.remove(tag);
			}
		}
	
	synchronized void addPendingTask(Object tag) {
		if (tag!=null) {
			// Counts how many commands share a tag, e.g. two submissions give 2; the first to
			// finish drops it to 1 and the tag stays pending.
			int counter = 1;
			if ( pendingTags.containsKey(tag) ) {
				counter = pendingTags.get(tag) + 1;
			}
			pendingTags.put(tag, counter);
		}
	}
	
	private synchronized void removePendingTask(Object tag) {
		if (tag!=null && pendingTags.containsKey(tag)) {
			// Removing the entry at zero keeps isPendingTask() false once every command with this
			// tag has finished.
			int counter = pendingTags.get(tag) - 1;
			if (counter==0) pendingTags.remove(tag);
			else pendingTags.put(tag, counter);
		}
	}

	/**
	 * Use it carefully !! tag Object is supposed to have a valid hashcode() implementation 
	 * @param tag to search for pending Tasks (if poststive counter)
	 * @return true if tasks with this tag are pending, or for a null tag, if tasks are not all cancelled
	 */
	synchronized boolean isPendingTask(Object tag) {
		// A null tag has no counter; its pending state is only the global cancel flag.
		if ( tag==null ) {
			return  ! cancelAllPending;
		} else {
			return (pendingTags.containsKey(tag));
		}
	}
	
	/**
	 * Process the command asynchronously on the executor matching its subsystem.
	 * @param cmd to execute
	 */
	public void process(Command cmd) {
		// Cleanup is triggered as a side effect of new commands, so an idle dispatcher never
		// purges connections.
		long now = SystemClock.elapsedRealtime();
		if ( ! onGoingConnectionCleanup &&
			 (lastConnectionCleanup + HTTP_IDLE_CONNECTION_CLEANUP_CHECK_INTERVAL) < now) {
			// Set before queueing so later calls skip scheduling until the control processor
			// clears it.
			onGoingConnectionCleanup = true;
			new Command().cleanupConnections();
		}
		if ( cmd.isSparSys() || cmd.isControlSys() ) {
			Runnable proc;
			if (cmd.isSparSys()) proc = new SparProcessor(cmd);
			else							proc = new ControlProcessor(cmd);
			if (!stream_executor.isShutdown() && !stream_executor.isTerminated()) {
				// Registration must happen before the task is queued, otherwise run() could find
				// the tag not pending and drop the command. If the executor is shut down, the
				// command is silently ignored and no result is sent.
				addPendingTask(cmd.getCancelTag());
				stream_executor.execute(proc);
			}
		} else if (cmd.isImageSys()) {
			ImageProcessor proc = new ImageProcessor(cmd);
			if (!image_executor.isShutdown() && !image_executor.isTerminated()) {
				addPendingTask(cmd.getCancelTag());
				image_executor.execute(proc);
			}
		} else {
			// Wrong API usage here
			cmd.sendResult(niceError("wrong Command call", new IllegalArgumentException("Unknown org.everyfone.axn.Command"
				+ " subsystem !")));
		}
	}

	/**
	 * Cleanly (and totally) stops the dispatcher.
	 */
	public void shutdown() {
		// Remove pending task and set flag to discard any later calls 
		removeTaskByTag(null);
		// Cancelling all tasks first makes any processor still running discard its result instead
		// of delivering it during teardown.
		xmlParserPool.shutdown();
		if (LogLevel.isLoggable(Log.DEBUG))
			Log.d("SparChef", "Dispatcher - stop - shutdown executors start");
		stream_executor.shutdown();
		// shutdownNow() interrupts running workers and drops queued processors, which never send a
		// result.
		stream_executor.shutdownNow();
		image_executor.shutdown();
		image_executor.shutdownNow();
		httpConnManager.shutdown();
		try {
			// Waits at most 5 s plus 2 s; an interruption ends the wait early and shutdown carries
			// on.
			stream_executor.awaitTermination(5,TimeUnit.SECONDS);
			image_executor.awaitTermination(2,TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			// Not really worried about thread being killed it won't do any (really) damages :)
		}
		if (LogLevel.isLoggable(Log.DEBUG))
			Log.d("SparChef", "Dispatcher - stop - shutdown executors end");
		Command.cleanup();
		// The cache's list order and disk sizes reach the disk only through save().
		if (cache != null)
			cache.save();
		if (LogLevel.isLoggable(Log.DEBUG))
			Log.d("SparChef", "Dispatcher - stop - cache saved");
	}

	
}
