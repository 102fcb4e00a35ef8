/*
 * A menu page with four buttons: one pushes a map page, two open web addresses taken from string
 * resources, and one asks the server for the current sale PDF address, which dispatcherResponse
 * opens when it arrives. Failed requests are resent while retryable and below three tries, then
 * reported in an error dialog. Hiding or destroying the page cancels the requests that carry its
 * tag.
 */
package com.elvivia.sparchef.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.SalePdfUrl;
import com.elvivia.util.LogLevel;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

/***
 * <p>SparPage.java</p>
 * 
 * <p>From here we can find the nearest store on a map, open the 
 * sale PDF, participate in contests organized by SPAR and join 
 * their Facebook Page</p>
 */
public class SparPage extends StackedPage implements View.OnClickListener, DispatcherResponse {

	/**
	 * Taken from Command.nextSequence and attached to the request this page sends, so onHide and
	 * onDestroy can cancel it.
	 */
	private Object cancelTag = Command.nextSequence();
	
	public SparPage(PageStack container) {
		super(container);
		view = (LinearLayout)Application.inflater.inflate(R.layout.spar, container.getSwitcher(), false);

		view.findViewById(R.id.nearest).setOnClickListener(this);
		view.findViewById(R.id.contest).setOnClickListener(this);
		view.findViewById(R.id.pdf).setOnClickListener(this);
		view.findViewById(R.id.join).setOnClickListener(this);
	}
	
	@Override

	public void onClick(View view) {
		
		switch(view.getId()) {
		
		case R.id.nearest:
			nextPage(new MapPage(Application.mainapp, getPageStack()));
			break;
			
		case R.id.pdf:
			// Marked important, unlike the adapters' image requests; the result arrives later
			// through dispatcherResponse on Application.handler, not here.
			new Command.Builder()
				.setCaller(this)
				.setHandler(Application.handler)
				.setImportant()
				.setCancelTag(cancelTag)
			.build()
				.getSalePdf();
			break;
			
		case R.id.contest:
			Application.mainapp.startView(Application.resources.getString(R.string.url_sparchef_page));
			break;
		case R.id.join:
			Application.mainapp.startView(Application.resources.getString(R.string.url_facebook_page));
			break;
		}
		
	}

	@Override
	public void dispatcherResponse(final Object result, final Command cmd, Object userData) {
		if (result instanceof APIComException) { //Check type of returned result.
			// Only retryable failures are resent, and only while the try count is below 3; any
			// other failure falls through to the dialog.
			if(cmd.getTryCount() < 3 && ((APIComException)result).isRetryable()) {
				cmd.resend();
			} else {
				if(LogLevel.isLoggable(Log.WARN)) Log.w("SparChef", "SparPage - dispatcherResponse - failed with exception:" + result); //Checks to see if log level is chosen before writing to console.
				new AlertDialog.Builder(Application.mainapp)
				.setIcon(R.drawable.icon_alert)
				.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						
					}
				})
				.setTitle(R.string.error_connection)
				.setMessage(R.string.error_connection_txt)
				.show();
			}
		} else if (result instanceof SalePdfUrl) {
			// Opens the returned address through startView, the same call the contest and join
			// buttons use.
			Application.mainapp.startView(((SalePdfUrl)result).getUrl());
		}
	}

	 @Override
	public void onHide() {
		Command.cancel(cancelTag);
		super.onHide();
	}
	
	@Override
	public void onDestroy() {
		Command.cancel(cancelTag);
		super.onDestroy();
	}
	
}
