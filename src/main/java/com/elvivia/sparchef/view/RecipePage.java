/*
 * Shows a recipe chosen by id. The page starts as a FrameLayout holding a progress loader and
 * requests the recipe through Command. dispatcherResponse routes the Recipe to setData, which
 * swaps in the recipe view and requests the dish and ad images. Bitmap responses are matched to
 * their view by the IMG_TYPE_* value sent as userData. Local ratings are loaded from Storage, and
 * the whole map is written back after each user change. All requests share cancelTag and are
 * cancelled in onHide and onDestroy.
 */
package com.elvivia.sparchef.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.Storage;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.sparchef.apicom.object.RecipeAmount;
import com.elvivia.util.ImageHelper;
import com.elvivia.util.LogLevel;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.util.HashMap;

public class RecipePage extends StackedPage implements View.OnClickListener, DispatcherResponse, RatingBar.OnRatingBarChangeListener {

	/**
	 * userData tags that tell the three bitmap responses apart in dispatcherResponse, so their
	 * values must stay distinct.
	 */
	public static final int IMG_TYPE_AD = 11;
	public static final int IMG_TYPE_DISH = 12;
	public static final int IMG_TYPE_HUGE = 13;

	private ProgressDialog progress;

	/**
	 * Null until setData runs; the handlers that read it belong to views that are shown only after
	 * setData.
	 */
	private Recipe recipe;
	private Object cancelTag = Command.nextSequence();

	private HashMap<Integer, Float> ratings;

	private View innerView;

	private ImageView adView;
	private ImageView dishView;

	@SuppressWarnings("unchecked")
	public RecipePage(PageStack pageStack, int recipe_id) {
		super(pageStack);
		// Local ratings keyed by recipe id. If nothing is stored, an empty map is used.
		ratings = (HashMap<Integer, Float>) Storage.getData(Storage.TYPE_LOCAL_RATINGS);
		if(ratings == null) {
			ratings = new HashMap<Integer, Float>();
		}
		// A FrameLayout first holds only the progress loader; innerView is inflated unattached and
		// replaces the loader in setData.
		view = new FrameLayout(Application.inflater.getContext());

		// give page a progress loader as a start
		Application.inflater.inflate(R.layout.progress, view, true);

		innerView = Application.inflater.inflate(R.layout.recipe, view, false);

		adView = (ImageView) innerView.findViewById(R.id.img_ad);
		dishView = (ImageView) innerView.findViewById(R.id.img_dish);

		// add ONCLICKLISTENERS to ALL buttons
		innerView.findViewById(R.id.share).setOnClickListener(this);
		innerView.findViewById(R.id.btn_photo).setOnClickListener(this);

		// ONCLICK - show local rating feedback
		innerView.findViewById(R.id.rating_arrow).setOnClickListener(this);

		// add ONRATEBAR listener to rating bar
		final RatingBar ratingBar = (RatingBar) innerView.findViewById(R.id.rating_local);

		ratingBar.setOnRatingBarChangeListener(this);

		// Setting a stored rating here reports fromUser as false, so onRatingChanged neither
		// stores it nor reads the still-null recipe.
		final Float rating = ratings.get(recipe_id);
		if(rating != null) {
			ratingBar.setRating(rating);
		}

		// load the recipe
		new Command.Builder()
			.setCaller(this)
			.setHandler(Application.handler)
			.setImportant()
			.setCancelTag(cancelTag)
			.build()
			.getRecipe(recipe_id);

	}

	private void setData(Recipe recipe) {
		this.recipe = recipe;
		Application.mainapp.setPhotoRecipe(recipe);

		// everything has been loaded, change the page
		view.removeAllViews();
		view.addView(innerView);

		if(recipe.getDishImage() != null) {
			// The dish image is clickable only when the recipe has a dish image.
			dishView.setOnClickListener(this);
			new Command.Builder()
				.setUserData(IMG_TYPE_DISH)
				.setCaller(this)
				.setHandler(Application.handler)
				.setImportant()
				.setCancelTag(cancelTag)
				.build()
				.getBigImage(recipe.getId(), recipe.getDishImage());
		}

		if(recipe.getAdImage() != null) {
			// The ad is clickable only when it has a URL; a recipe with no ad image hides the ad
			// view entirely.
			if(recipe.getAdUrl() != null)
				view.findViewById(R.id.img_ad).setOnClickListener(this);
			
			new Command.Builder()
				.setUserData(IMG_TYPE_AD)
				.setCaller(this)
				.setHandler(Application.handler)
				.setImportant()
				.setCancelTag(cancelTag)
				.build()
				.getAdImage(recipe.getId(), recipe.getAdImage());
		} else {
			view.findViewById(R.id.img_ad).setVisibility(View.GONE);
		}

		// With no blogger, the name is made INVISIBLE so it keeps its space, and the divider is
		// shown.
		if(recipe.getBlogger() == null) {
			view.findViewById(R.id.name_blogger).setVisibility(View.INVISIBLE);
			view.findViewById(R.id.div_blogger).setVisibility(View.VISIBLE);
		} else
			((TextView) view.findViewById(R.id.name_blogger)).setText(recipe.getBlogger());

		if((recipe.getLinkName() != null) && (recipe.getLinkUrl() != null)) {
			final TextView vidLink = (TextView) view.findViewById(R.id.txt_videolink);
			SpannableString ss = new SpannableString(recipe.getLinkName());
			ss.setSpan(new UnderlineSpan(), 0, ss.length(), 0);
			vidLink.setText(ss);
			vidLink.setVisibility(View.VISIBLE);
			vidLink.setOnClickListener(this);
		}

		// set the amounts
		if(!recipe.getAmounts().isEmpty()) {
			// Each amount becomes a prefix character, a tab, the amount and two newlines, and the
			// last two newlines are then cut; for example, amounts A and B give
			// "<prefix>\tA\n\n<prefix>\tB". The isEmpty check avoids calling substring on an empty
			// string, and the layout's text is kept in that case.
			String amounts = "";
			for(RecipeAmount am : recipe.getAmounts()) {
				amounts += "\ufffd\t" + am + "\n\n";
			}
			amounts = amounts.substring(0, amounts.length()-2);
			((TextView) view.findViewById(R.id.txt_ingredients)).setText(amounts);
		}

		((TextView) view.findViewById(R.id.name_dish)).setText(recipe.getName());

		((TextView) view.findViewById(R.id.txt_description)).setText(recipe.getIntro());
		((TextView) view.findViewById(R.id.txt_preparation)).setText(recipe.getMakesteps());


		((RatingBar) view.findViewById(R.id.rating)).setRating(recipe.getRate());
		((RatingBar) view.findViewById(R.id.hard)).setRating(recipe.getHardValue());

	}

	public void showWinePage() {
		nextPage(new WinePage(getPageStack(), recipe));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.img_dish:
			// The dialog is dismissed when the huge bitmap arrives or when the request finally
			// fails.
			progress = new ProgressDialog();
			// Asks for an image 75% of the screen width; for example, a 1080 px wide screen gives
			// 810.
			int width = (int) (0.75f * Application.resources.getDisplayMetrics().widthPixels);
			new Command.Builder()
				.setUserData(IMG_TYPE_HUGE)
				.setCaller(this)
				.setHandler(Application.handler)
				.setImportant()
				.setCancelTag(cancelTag)
				.build()
				.getHugeImage(recipe.getId(), recipe.getDishImage(), width);
			break;
		case R.id.btn_photo:
			nextPage(new PhotoPage(getPageStack()));
			break;
		case R.id.share:
			new ShareDialog(recipe);
			break;
		case R.id.txt_videolink:
			Application.mainapp.startView(recipe.getLinkUrl());
			break;
		case R.id.img_ad:
			Application.mainapp.startView(recipe.getAdUrl());
			break;
		case R.id.rating_arrow:
			// The feedback depends only on whether a local rating is stored for this recipe.
			if(ratings.get(recipe.getId()) == null)
				Toast.makeText(Application.mainapp, R.string.error_not_rated, Toast.LENGTH_SHORT).show();
			else
				Toast.makeText(Application.mainapp, R.string.txt_rating_succesful, Toast.LENGTH_SHORT).show();
			break;
		}
	}

	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// Only changes made by the user are saved, and the whole map is written back each time.
		if(fromUser) {
			ratings.put(recipe.getId(), rating);
			Storage.putData(Storage.TYPE_LOCAL_RATINGS, ratings);
		}
	}

	@Override
	public void dispatcherResponse(Object result, Command cmd, Object userData) {
		if (result instanceof APIComException) {
			// Same retry rule as the other pages: retryable errors are resent while getTryCount()
			// is below 3; after that an alert is shown and any progress dialog is closed.
			if (cmd.getTryCount() < 3 && ((APIComException) result).isRetryable())
				cmd.resend();
			else {
				if (LogLevel.isLoggable(Log.WARN))
					Log.w("SparChef", "RecipePage - dispatcherResponse - failed with exception:" + result);

				if (progress != null)
					progress.dismiss();

				new AlertDialog.Builder(Application.mainapp)
					.setIcon(R.drawable.icon_alert)
					.setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}
					})
					.setTitle(R.string.error_connection)
					.setMessage(R.string.error_connection_txt)
					.show();
			}
		} else if (result instanceof Recipe) {
			setData((Recipe) result);
		} else if (result instanceof Bitmap) {
			// Bitmaps always come from the image requests, which set an IMG_TYPE_* userData; the
			// Recipe result is handled earlier.
			switch((Integer) userData) {
			case IMG_TYPE_AD:
				adView.setImageBitmap((Bitmap) result);
				break;
			case IMG_TYPE_DISH:
				// Corners are rounded with radius 16, and the magnifier appears only once the dish
				// image has loaded.
				dishView.setImageBitmap(ImageHelper.getRoundedCornerBitmap((Bitmap) result, 16));
				view.findViewById(R.id.img_magnifier).setVisibility(View.VISIBLE);
				break;
			case IMG_TYPE_HUGE:
				if(progress != null) {
					progress.dismiss();
				}
				new HugeDialog((Bitmap) result);
				break;
			}
		}
	}

	@Override
	public void onHide() {
		// cancel pending api connections
		Command.cancel(cancelTag);

		super.onHide();
	}

	@Override
	public void onDestroy() {
		// cancel pending api connections
		Command.cancel(cancelTag);

		super.onDestroy();
	}

}
