/*
 * Shows a preview of a photo file and collects a name and an email address. On upload it shrinks a
 * large photo file in place, then posts the file together with the recipe id through Command.
 * Responses arrive in dispatcherResponse through Application.handler, which retries retryable
 * failures, closes the progress dialog and reports the outcome. The cancelTag ties every request
 * to this page, so onHide and onDestroy cancel them and release the preview drawable.
 */
package com.elvivia.sparchef.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.PostPhotoResponse;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.util.ImageHelper;
import com.elvivia.util.LogLevel;
import com.elvivia.util.Memory;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoSendPage extends StackedPage implements View.OnClickListener, DispatcherResponse {

	/**
	 * One tag per page instance, shared by all of its requests so they can be cancelled together.
	 */
	private Object cancelTag = Command.nextSequence();
	private String photo;
	private Recipe photoRecipe;
	private ImageView dish;
	private Dialog progress;

	public PhotoSendPage(final PageStack pageStack, String photo, Recipe photoRecipe) {
		super(pageStack);

		this.photo = photo;
		this.photoRecipe = photoRecipe;

		BitmapFactory.Options o = new BitmapFactory.Options();
        // The preview is decoded at 1/8 of each dimension to save memory.
        o.inSampleSize = 8;

		Bitmap b = BitmapFactory.decodeFile(photo, o);

		// The preview is 110dp high, and its width keeps the aspect ratio; for example, a 400x300
		// decode at density 1.5 gives h = 165 and w = 400 * 165 / 300 = 220.
		int h = (int) (110 * Application.resources.getDisplayMetrics().density + 0.5f);
		int w = b.getWidth() * h / b.getHeight();

		view = (LinearLayout) Application.inflater.inflate(R.layout.photo_send, pageStack.getSwitcher(), false);

		dish = (ImageView) view.findViewById(R.id.img_dish);
		dish.setImageBitmap(ImageHelper.getRoundedCornerBitmap(Bitmap.createScaledBitmap(b, w, h, false), 12));

		view.findViewById(R.id.btn_upload).setOnClickListener(this);
		view.findViewById(R.id.check_delete).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		/* UPLOAD */
		case R.id.btn_upload:
			// Both fields must be non-empty to upload; otherwise a toast is shown, and text made
			// only of spaces still passes.
			if(!"".equals(((TextView) view.findViewById(R.id.send_name)).getText().toString())
				&& !"".equals(((TextView) view.findViewById(R.id.send_email)).getText().toString())) {
				/* PROGRESS DIALOG */
				progress = new Dialog(Application.mainapp, android.R.style.Theme_Light_NoTitleBar);
				progress.setContentView(R.layout.progress);
				progress.setCancelable(false);
				progress.show();

				// Resize image to something usable
				BitmapFactory.Options o = new BitmapFactory.Options();
				// A bounds-only decode returns no bitmap; it fills only outWidth and outHeight.
				o.inJustDecodeBounds = true;
				Bitmap b = BitmapFactory.decodeFile(photo, o);
				int scale = 1;
				int size = o.outHeight > o.outWidth ? o.outHeight : o.outWidth;

				// Halves the longer side until it is at most 1628 and doubles the sample size each
				// time; for example, 4000 becomes 2000 and then 1000, giving scale 4, while a 1628
				// px photo keeps scale 1 and the file is left as it is.
				while (size > 1628) {
					size /= 2;
					scale *= 2;
				}
				if (scale > 1) {
					o.inJustDecodeBounds = false;
					o.inSampleSize = scale;
					try {
						b = BitmapFactory.decodeFile(photo, o);
						// Overwrites the original file with the downsampled JPEG at quality 90, so
						// the upload below sends the smaller file.
						FileOutputStream out = new FileOutputStream(photo);
						b.compress(Bitmap.CompressFormat.JPEG, 90, out);
						out.close();
						if (LogLevel.isLoggable(Log.VERBOSE)) {
							if (o != null)
								Log.v("SparChef", "PhotoSendPage - photo " + o.outWidth + "x" + o.outHeight);
						}
					} catch (IOException e) {
						// If writing fails, the upload still goes ahead with whatever file is at
						// the path.
						if (LogLevel.isLoggable(Log.WARN))
							Log.w("SparChef", "PhotoSendPage - decode failed:" + e);
					}
				}

				// Marked important and tagged with cancelTag; the result comes back to this page's
				// dispatcherResponse on Application.handler.
				new Command.Builder().setImportant().setCaller(this).setHandler(Application.handler).setCancelTag(cancelTag)
						.build().postPhoto(photo,
								((TextView) view.findViewById(R.id.send_name)).getText().toString(),
								((TextView) view.findViewById(R.id.send_email)).getText().toString(),
									photoRecipe.getId());

			} else {
				Toast.makeText(Application.context, R.string.error_fill, Toast.LENGTH_LONG).show();
			}
			break;
		/* DELETE */
		case R.id.check_delete:
			// Just returns to the previous page; this code does not touch the file.
			prevPage();
			break;
		}
	}

	@Override
	public void dispatcherResponse(Object result, Command cmd, Object userData) {
		if (result instanceof APIComException) {
			// A retryable exception is resent while getTryCount() is below 3; otherwise the
			// failure is logged and a connection-error alert is shown.
			if (cmd.getTryCount() < 3 && ((APIComException) result).isRetryable())
				cmd.resend();
			else {
				if (LogLevel.isLoggable(Log.WARN))
					Log.w("SparChef", "PhotoSendPage - dispatcherResponse - failed with exception:" + result);

				// progress is null if no upload was started.
				if (progress != null)
					progress.dismiss();

				new AlertDialog.Builder(Application.mainapp)
					.setIcon(R.drawable.icon_alert)
					.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.setTitle(R.string.error_connection)
					.setMessage(R.string.error_connection_txt)
					.show();
			}
		} else {
			// Result types other than an exception or a PostPhotoResponse are ignored.
			if (result instanceof PostPhotoResponse) {
				if (progress != null)
					progress.dismiss();

				// An error code of 0 counts as success: the server message appears in a toast and
				// the page closes; any other code shows the message, rendered as HTML, in an
				// alert.
				if (((PostPhotoResponse) result).getError() == 0) {
					Toast.makeText(Application.context, ((PostPhotoResponse) result).getMessage(), Toast.LENGTH_LONG).show();
					prevPage();
				} else {
					new AlertDialog.Builder(Application.mainapp)
						.setIcon(R.drawable.icon_alert)
						.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setTitle(R.string.error)
						.setMessage(Html.fromHtml(((PostPhotoResponse) result).getMessage()))
						.show();
				}
			}
		}
	}

	@Override
	public void onHide() {
		// Cancelling here means a response still in flight never reaches this page once it is
		// hidden; onDestroy repeats both steps.
		Command.cancel(cancelTag);
		Memory.cleanupDrawable(dish);

		super.onHide();
	}

	@Override
	public void onDestroy() {
		Command.cancel(cancelTag);
		Memory.cleanupDrawable(dish);

		super.onDestroy();
	}
}
