/*
 * Describes one request to the recipe API or image server. A caller configures it through Builder
 * and then calls one request method, which sets the command type, URL, HTTP method, body
 * parameters and cache settings and passes the object to the static Dispatcher shared by all
 * commands. sendResult later delivers the outcome to the DispatcherResponse, either directly or
 * posted to a Handler. init must run before any request method, because it supplies the API base
 * URL and that dispatcher. Static cancel, cancelAll and allow forward to the dispatcher.
 */
package com.elvivia.sparchef.apicom;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.elvivia.sparchef.R;
import com.elvivia.util.Cache;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class Command {
	/**
	 * Codes 1 to 7 count as image-server requests in isImageSys and 0 is the cleanup control
	 * command; every other code, including 11 for a bare getImage, counts as API traffic in
	 * isSparSys.
	 */
	static final int COMMAND_TYPE_UNSET=-1;
	static final int COMMAND_TYPE_CONTROLL_CONNECTION_CLEANUP=0;
	static final int COMMAND_TYPE_SMALL_IMAGE=1;
	static final int COMMAND_TYPE_BIG_IMAGE=2;
	static final int COMMAND_TYPE_HUGE_IMAGE=3;
	static final int COMMAND_TYPE_AD_IMAGE=4;
	static final int COMMAND_TYPE_BANNER_IMAGE=5;
	static final int COMMAND_TYPE_WINE_IMAGE=6;
	static final int COMMAND_TYPE_HUGE_WINE_IMAGE=7;
	static final int COMMAND_TYPE_IMAGE=11;
	static final int COMMAND_TYPE_SEARCH=12;
	static final int COMMAND_TYPE_MAIN_PAGE_SEARCH=13;
	static final int COMMAND_TYPE_GET_RECIPE=14;
	static final int COMMAND_TYPE_GET_WINES=15;
	static final int COMMAND_TYPE_GET_TAGS=16;
	static final int COMMAND_TYPE_GET_HELP=17;
	static final int COMMAND_TYPE_GET_PHOTO_POST=18;
	static final int COMMAND_TYPE_GET_SALE_PDF=19;
	static final int COMMAND_TYPE_GET_GPS_COORDS=20;
	static final int COMMAND_TYPE_POST_PHOTO=21;

	/**
	 * Marks a timing value that has not been measured.
	 */
	public static final long NATime=-1L;
	private static final long UNSET_TIMEOUT=-2L;
	/**
	 * Two days in milliseconds, 172,800,000, which still fits in the int arithmetic used here.
	 */
	private static final long DEFAULT_TIMEOUT=2*24*60*60*1000;
	
	DispatcherResponse caller;
	Object userData;

	boolean importantDownload=false;
	
	/**
	 * Absolute wall-clock expiry in ms; it stays UNSET_TIMEOUT unless a cached request sets it to
	 * the current time plus DEFAULT_TIMEOUT.
	 */
	long timeout=UNSET_TIMEOUT;
	long newerThan=0;
	boolean fromCache=false;
	CacheKey cacheKey;
		
	private Handler handler;
	/**
	 * The static cancel matches commands by this object.
	 */
	private Object cancelTag;
	/**
	 * Counter behind nextSequence, reset to 0 by init.
	 */
	private static long uniqueTagSequence;

	private static String APIEntry;
	
	int commandType=COMMAND_TYPE_UNSET;
	httpRequestTypeEnum httpRequestType;

	ArrayList<NameValuePair> httpParams;


	String url;
	int tryCount;
	/**
	 * Requested image width and maximum height; -1 when the caller gave none.
	 */
	int w; int h;

	long responseTime=NATime;
	long fetchTime=NATime;
	long parseTime=NATime;
	
	/**
	 * Holds the elapsed-realtime at construction until sendResult turns it into the duration since
	 * then.
	 */
	long overAllTime=SystemClock.elapsedRealtime();

	Object value;
	
	static Dispatcher dispatcher;

	public httpRequestTypeEnum getHttpRequestType() {
		return httpRequestType;
	}

	public List<NameValuePair> getHttpParams() {
		return httpParams;
	}
		
	/**
	 * Loads the API base URL from resources and stores the dispatcher that every request and
	 * cancel call uses.
	 */
	public static void init(Context context, Dispatcher dispatcher) {
		Command.APIEntry = context.getResources().getText(R.string.APIEntry).toString();
		Command.dispatcher=dispatcher;
		Command.uniqueTagSequence=0;
	}

	public boolean isImageSys() {
		return (commandType == COMMAND_TYPE_SMALL_IMAGE || commandType == COMMAND_TYPE_BIG_IMAGE ||
			commandType == COMMAND_TYPE_HUGE_IMAGE || commandType == COMMAND_TYPE_AD_IMAGE ||
			commandType == COMMAND_TYPE_BANNER_IMAGE ||	commandType == COMMAND_TYPE_HUGE_WINE_IMAGE ||
			commandType == COMMAND_TYPE_WINE_IMAGE);
	}
	
	public boolean isControlSys() {
		return commandType==COMMAND_TYPE_CONTROLL_CONNECTION_CLEANUP;
	}
	
	public boolean isSparSys() {
		return !isImageSys() && !isControlSys();
	}

	public int getCommandType() {
		return commandType;
	}

	/**
	 * Increments tryCount and submits the same command again, with its URL and params unchanged.
	 */
	public void resend() {
		tryCount++;
		dispatcher.process(this);
	}


	/**
	 * With no Handler the callback runs on the calling thread, otherwise it is posted to the
	 * Handler's thread; with no caller, as after cleanupConnections, the result goes nowhere.
	 */
	public void sendResult(final Object result) {
		overAllTime=SystemClock.elapsedRealtime()-overAllTime;
		if (caller!=null) {
			if (handler==null) {
				caller.dispatcherResponse(result, this, userData);
			} else {
				handler.post(new Runnable() {
					public void run() {
						caller.dispatcherResponse(result, Command.this, userData);
					}
				});
			}
		}
			
	}

	public void getImage(int id, String url) {
		getImage(id, url, -1, -1);
	}
	
	public void getImage(int id, String url, int view_width, int max_height) {
		// Keeps a type already set by the specific image methods, so only a bare getImage call
		// gets COMMAND_TYPE_IMAGE.
		if (commandType==COMMAND_TYPE_UNSET) commandType=COMMAND_TYPE_IMAGE;
		tryCount=1;
		this.url=url;
		this.w=view_width;
		this.h=max_height;
		
		// The key includes the command type, so small, big and huge images of the same id are
		// separate cache entries.
		fromCache=true;
		cacheKey=new CacheKey(id, this.commandType, Cache.VALUE_IMAGE);
		timeout=System.currentTimeMillis()+DEFAULT_TIMEOUT;
		dispatcher.process(this);
	}
	
	public void getSmallImage(int id, String serverUri) {
		commandType=COMMAND_TYPE_SMALL_IMAGE;
		getImage(id, "http://api.example/files/mobil/recipes/"+id+"/la_"+serverUri);
	}
	
	public void getBigImage(int id, String serverUri) {
		commandType=COMMAND_TYPE_BIG_IMAGE;		
		getImage(id, "http://api.example/files/mobil/recipes/"+id+"/ma_"+serverUri);
	}
	
	public void getHugeImage(int id, String serverUri, int w) {
		commandType=COMMAND_TYPE_HUGE_IMAGE;
		getImage(id, "http://api.example/files/mobil/recipes/"+id+"/"+serverUri, w, -1);
	}
	
	public void getAdImage(int id, String url) {
		commandType=COMMAND_TYPE_AD_IMAGE;
		getImage(id, url);
	}

	public void getBannerImage(int id, String bannerFileName) {
		commandType=COMMAND_TYPE_BANNER_IMAGE;
		url="http://api.example/static/images/mobilbanners/spar/an_"+bannerFileName;
		getImage(id, url);
	}

	public void getWineImage(int id) {
		commandType=COMMAND_TYPE_WINE_IMAGE;
		url="http://api.example/static/images/wines/android/"+id+"-a.png";
		getImage(id, url);
	}

	public void getHugeWineImage(int id, int h) {
		commandType=COMMAND_TYPE_HUGE_WINE_IMAGE;
		getImage(id, "http://api.example/static/images/wines/android/big_"+id+"-a.png", -1, h);
	}

	/**
	 * filters must not be null; each id becomes a path segment in HashSet iteration order, e.g.
	 * {3, 9} can give search/3/9, and the search text goes in the POST body.
	 */
	public void search(String search_text, HashSet<Integer> filters) {
		commandType=COMMAND_TYPE_SEARCH;
		httpRequestType=httpRequestTypeEnum.post;
		tryCount=1;
		url=APIEntry+"search";
		if (filters.size()>0) {
			for(Integer filter:filters) url+="/"+filter;
		}
		
		initHttpParams(1);
		addHttpParam("searchtext",search_text);

		dispatcher.process(this);		
	}
	
	/**
	 * Writes the string false for any plate given as -1, and for plate1 also for 1, e.g. (1, 22,
	 * -1) gives main_page_search/false/22/false; it reuses the search type so the reply parses as
	 * recipes.
	 */
	public void mainPageSearch(int plate1 , int plate2, int plate3) {
		commandType=COMMAND_TYPE_SEARCH;
		httpRequestType=httpRequestTypeEnum.get;
		tryCount=1;
		url=APIEntry+"main_page_search/"
		+((plate1!=1&&plate1!=-1)?plate1:"false")+"/"
		+(plate2!=-1?plate2:"false")+"/"
		+(plate3!=-1?plate3:"false");
		
		dispatcher.process(this);		
	}

	public void getRecipe(int id) {
		commandType=COMMAND_TYPE_GET_RECIPE;
		httpRequestType=httpRequestTypeEnum.get;
		tryCount=1;
		url=APIEntry+"recipe/"+id;
		
		fromCache=true;
		// Stored as a serialized object rather than an image.
		cacheKey=new CacheKey(id, this.commandType, Cache.VALUE_SERIALIZED);
		// Like images, a recipe stays in the cache for two days.
		timeout=System.currentTimeMillis()+DEFAULT_TIMEOUT;
		
		dispatcher.process(this);
	}
	
	public void getWines(int wineId) {
		commandType=COMMAND_TYPE_GET_WINES;
		httpRequestType=httpRequestTypeEnum.get;
		tryCount=1;
		url=APIEntry+"wines";
		// -1 leaves out the id segment.
		if (wineId!=-1) url+="/"+wineId;
		
		dispatcher.process(this);
	}
	
	public void getTags(int typeId) {
		commandType=COMMAND_TYPE_GET_TAGS;
		httpRequestType=httpRequestTypeEnum.get;
		tryCount=1;
		url=APIEntry+"tag_type/"+typeId;
		
		dispatcher.process(this);
	}
	
	public void getHelp() {
		commandType=COMMAND_TYPE_GET_HELP;
		httpRequestType=httpRequestTypeEnum.get;
		tryCount=1;
		url=APIEntry+"help";
		
		dispatcher.process(this);
	}
	
	public void getSalePdf() {
		commandType=COMMAND_TYPE_GET_SALE_PDF;
		httpRequestType=httpRequestTypeEnum.get;
		tryCount=1;
		url=APIEntry+"sale_pdf_link";
		
		dispatcher.process(this);
	}
	
	public void getGpsCoords() {
		commandType=COMMAND_TYPE_GET_GPS_COORDS;
		httpRequestType=httpRequestTypeEnum.get;
		tryCount=1;
		url=APIEntry+"gps_coords";
		
		dispatcher.process(this);
	}
	
	/**
	 * The photo goes as the string field up-file-real along with name, email and recipe id; a null
	 * name or email is sent as an empty string.
	 */
	public void postPhoto(String imgString, String name, String email, int id) {
		commandType=COMMAND_TYPE_POST_PHOTO;
		httpRequestType=httpRequestTypeEnum.post;
		tryCount=1;
		url="http://api.example/mobil_app/kepfeltoltes";
		
		initHttpParams(4);
		addHttpParam("up-file-real", imgString);
		addHttpParam("name", name);
		addHttpParam("email", email);
		addHttpParam("recipe_id", String.valueOf(id));
		
		dispatcher.process(this);
	}

	/**
	 * Clears caller, so sendResult delivers nothing for this control command.
	 */
	void cleanupConnections() {
		commandType=COMMAND_TYPE_CONTROLL_CONNECTION_CLEANUP;
		caller=null;
		dispatcher.process(this);
	}
	
	/**
	 * Must come before addHttpParam, which needs the list; each call discards earlier params.
	 */
	private void initHttpParams(int size) {
		this.httpParams = new ArrayList<NameValuePair>(size);
	}
	
	private void addHttpParam(String key, String value) {
		this.httpParams.add(new BasicNameValuePair(key, value==null ? "" : value));		
	}
	
	public String getUrl() {
		return url;
	}

	public int getTryCount() {
		return tryCount;
	}

	public int getW() {
		return w;
	}
	
	public int getH() {
		return h;
	}
	
	public long getResponseTime() {
		return responseTime;
	}

	public long getFetchTime() {
		return fetchTime;
	}

	public long getParseTime() {
		return parseTime;
	}

	public long getOverAllTime() {
		return overAllTime;
	}
	
	public void setImportant() {
		this.importantDownload=true;
	}

	public boolean isImportant() {
		return importantDownload;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	
	/**
	 * Synchronized so concurrent callers get distinct values; the long is boxed and can serve as a
	 * cancel tag.
	 */
	public synchronized static Object nextSequence() {
		return uniqueTagSequence++;
	}
	
	public Object getCancelTag() {
		return cancelTag;
	}
	
	public void setCancelTag(Object o) {
		this.cancelTag=o;
	}
	
	/**
	 * A null tag is ignored here, since removeTaskByTag(null) is the call cancelAll makes.
	 */
	public static void cancel(Object anything)	{
		if (anything!=null)
			dispatcher.removeTaskByTag(anything);
	}

	public static void cancelAll() {
		dispatcher.removeTaskByTag(null);
	}
	
	public static void allow() {
		dispatcher.allowTasks();
	}
	
	/**
	 * After this, request methods and the static cancel calls fail until init runs again.
	 */
	static void cleanup() {
		dispatcher=null;
	}
	
	
	/**
	 * Sets callback, user data, Handler, cancel tag and priority on one Command, and build returns
	 * that same instance.
	 */
	public static class Builder {
		private final Command c;
		
		public Builder() {
			c=new Command();
		}
		
		public Command build() {
			return c;
		}
		
		public Builder setCaller(final DispatcherResponse caller) {
			c.caller=caller;
			return this;
		}
		
		public Builder setUserData(final Object userData) {
			c.userData=userData;
			return this;
		}
		
		public Builder setHandler(final Handler handler) {
			c.handler=handler;
			return this;
		}
		
		public Builder setCancelTag(final Object tag) {
			c.cancelTag=tag;
			return this;
		}
		
		public Builder setImportant(final boolean importantDownload) {
			c.importantDownload=importantDownload;
			return this;
		}
		
		public Builder setImportant() {
			c.importantDownload=true;
			return this;
		}
	}
	
	public enum httpRequestTypeEnum {
		get,
		post,
		put,
		delete,
		head,
	}
}
