/*
 * Shows a photo-source dialog as soon as it is constructed, so callers need not keep a reference.
 * Each of its two buttons hands off to the main app's gallery or camera starter.
 */
package com.elvivia.sparchef.view;

import android.app.Dialog;
import android.view.View;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;

public class PhotoDialog implements View.OnClickListener {

	private Dialog dialog;

	public PhotoDialog() {
		dialog = new Dialog(Application.mainapp, R.style.Dialog);
		dialog.setContentView(R.layout.dialog_photo);
		dialog.show();

		dialog.findViewById(R.id.dialog_choose_from_gallery).setOnClickListener(this);
		dialog.findViewById(R.id.dialog_take_photo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.dialog_choose_from_gallery:
			Application.mainapp.startGallery();
			break;
		case R.id.dialog_take_photo:
			Application.mainapp.startCamera();
			break;
		}
		// Runs for any click, so the dialog closes after either choice.
		dialog.dismiss();
	}

}
