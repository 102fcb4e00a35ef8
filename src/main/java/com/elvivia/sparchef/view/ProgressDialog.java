/*
 * Shows a translucent, title-less dialog holding the progress layout as soon as it is constructed;
 * the caller keeps the instance and calls dismiss to close it.
 */
package com.elvivia.sparchef.view;

import android.app.Dialog;
import android.view.View;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;

public class ProgressDialog {

	private Dialog dialog;

	public ProgressDialog() {
		dialog = new Dialog(Application.mainapp, android.R.style.Theme_Translucent_NoTitleBar);

		View v = Application.inflater.inflate(R.layout.progress, null, false);
		dialog.setContentView(v);
		dialog.show();
	}

	public void dismiss() {
		dialog.dismiss();
	}

}
