/*
 * Shows help content in a web view: the constructor sends an important request for the help URL,
 * and the response loads that URL. A failed request is resent while its try count is below 3 and
 * the error is retryable. After that, the failure is logged and a connection error dialog is
 * shown. Leaving or destroying the page cancels the pending request by its tag.
 */
package com.elvivia.sparchef.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.HelpUrl;
import com.elvivia.util.LogLevel;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

public class HelpPage extends StackedPage implements View.OnClickListener, DispatcherResponse {

	private Object cancelTag;

	public HelpPage(PageStack stack) {
		super(stack);
		view = (LinearLayout) Application.inflater.inflate(R.layout.help, stack.getSwitcher(), false);
		cancelTag = Command.nextSequence();
		new Command.Builder()
			.setHandler(Application.handler)
			.setCaller(this)
			.setCancelTag(cancelTag)
			.setImportant()
			.build()
			.getHelp();
	}

	@Override
	public void onClick(View v) {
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

	@Override
	public void dispatcherResponse(Object result, Command cmd, Object userData) {
		if (result instanceof APIComException) {
			if (cmd.getTryCount() < 3 && ((APIComException) result).isRetryable()) {
				cmd.resend();
			} else {
				if (LogLevel.isLoggable(Log.WARN))
					Log.w("SparChef", "HelpPage - dispatcherResponse - failed with exception:"+result);
				// The OK button's listener does nothing, so pressing it only closes the dialog.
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
		} else if (result instanceof HelpUrl) {
			String helpUrl = ((HelpUrl) result).getUrl();
			// A response without a URL leaves the web view blank.
			if (helpUrl != null) {
				WebView ww = (WebView) view.findViewById(R.id.web_help);
				ww.loadUrl(helpUrl);
			}
		}
	}
}
