/*
 * Shows a bitmap enlarged in a full-screen translucent dialog as soon as it is constructed, with a
 * close button that dismisses it; when the dialog stops, the image view is handed to
 * Memory.cleanupDrawable.
 */
package com.elvivia.sparchef.view;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.util.Memory;

public class HugeDialog {
	
	public HugeDialog(Bitmap bitmap) {
		View innerView = Application.inflater.inflate(R.layout.dialog_huge, null, false);
		ImageView image = (ImageView) innerView.findViewById(R.id.img_huge);
		image.setImageBitmap(bitmap);
		
		final Dialog dialog = new Dialog(Application.mainapp, android.R.style.Theme_Translucent_NoTitleBar) {

			@Override
			protected void onStop() {
				Memory.cleanupDrawable(image);
				super.onStop();
			}
		};
		innerView.findViewById(R.id.btn_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setContentView(innerView);
		dialog.show();
	}
}
