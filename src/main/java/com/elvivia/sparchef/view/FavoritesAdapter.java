/*
 * Backs the favorites list, where each row shows a recipe's name, rating and difficulty, an image
 * loaded on demand and, in delete mode, a checkbox that marks the recipe. Image requests go out
 * through Command with the page's cancel tag and come back in dispatcherResponse. That method
 * rounds the corners, caches the bitmap by recipe id and sets it only if the row's view still
 * shows that recipe. Checkbox changes keep a running count of marked rows and tell the owning page
 * when that count leaves or returns to zero.
 */
package com.elvivia.sparchef.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.util.ImageHelper;
import com.elvivia.util.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoritesAdapter extends BaseAdapter implements DispatcherResponse {

	private ArrayList<Recipe> recipes;
	/**
	 * Rounded bitmaps keyed by recipe id, filled by responses and read when binding rows; nothing
	 * in this class removes entries.
	 */
	private HashMap<Integer, Bitmap> images;
	/**
	 * Number of checkboxes currently checked, kept by onCheckedChanged.
	 */
	private int itemsForDelete;
	private Object cancelTag;
	private FavoritesPage favoritesPage;
	private boolean checkBoxShowing;

	public FavoritesAdapter(Object cancelTag, FavoritesPage favoritesPage) {
		this.cancelTag = cancelTag;
		this.favoritesPage = favoritesPage;
		itemsForDelete = 0;
		checkBoxShowing = false;
		recipes = new ArrayList<Recipe>();
		images = new HashMap<Integer, Bitmap>();
	}

	public void setData(ArrayList<Recipe> recipeList) {
		recipes = recipeList;
		notifyDataSetChanged();
	}
	public ArrayList<Recipe> getData() {
		return recipes;
	}

	public void toggleCheckBox() {
		checkBoxShowing = !checkBoxShowing;
		notifyDataSetInvalidated();
	}

	@Override
	public int getCount() {
		return recipes.size();
	}

	@Override
	public Recipe getItem(int position) {
		return recipes.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The recipe id becomes the row id, which the page's item click passes on to open that
		// recipe.
		return recipes.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final Recipe recipe = recipes.get(position);

		if (convertView == null){
			convertView = Application.inflater.inflate(R.layout.item_checkbox, null);
			holder = new ViewHolder();
			holder.image = (ImageView) convertView.findViewById(R.id.img_dish);
			holder.check = (CheckBox) convertView.findViewById(R.id.check_delete);
			holder.name = (TextView) convertView.findViewById(R.id.name_dish);
			holder.stars = (RatingBar) convertView.findViewById(R.id.rating);
			holder.hats = (RatingBar) convertView.findViewById(R.id.hard);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (checkBoxShowing) {
			holder.check.setVisibility(View.VISIBLE);
			// The listener of the recipe a recycled view last showed goes first, so that setChecked
			// does not change that recipe's mark. The new one is set on every bind so it refers to
			// this row's recipe.
			holder.check.setOnCheckedChangeListener(null);
			holder.check.setChecked( recipe.isMarkedForDelete() );
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					recipe.setMarkedForDelete(isChecked);
					int lastItemsForDelete = itemsForDelete;
					itemsForDelete += isChecked? +1 : -1;
					// && binds tighter than ||, so the page is told on the first mark (0 to 1) and
					// when the last one is cleared (1 to 0). For example, checking a row at count
					// 0 gives 1 and flips the delete button, while checking another gives 2 and
					// does nothing.
					if( lastItemsForDelete == 0 || lastItemsForDelete == 1 && itemsForDelete == 0 )
						favoritesPage.toggleDelete();
				}
			});
		} else {
			holder.check.setVisibility(View.GONE);
		}

		holder.name.setText(recipe.getName());
		holder.stars.setRating(recipe.getRate());
		holder.hats.setRating(recipe.getHardValue());

		// Untagged until a request tags it, so a late response for an earlier recipe of a recycled
		// view no longer matches.
		holder.image.setTag(null);
		if (recipe.getDishImage() != null) {
			int id = recipe.getId();
			// No cached bitmap yet, so a placeholder is shown and the small image is requested;
			// the ImageHolder constructor tags the view with this id.
			if (images.get(id) == null) {
				holder.image.setImageResource(R.drawable.empty_small);
				new Command.Builder()
					.setCaller(this)
					.setHandler(Application.handler)
					.setUserData(new ImageHolder(id, holder.image))
					.setCancelTag(cancelTag)
					.build().getSmallImage(id, recipe.getDishImage());
			} else
				holder.image.setImageBitmap(images.get(id));
		} else
			holder.image.setImageResource(R.drawable.empty_small);

		// Odd positions get the lighter shade, so rows alternate.
		if (position % 2 == 1) {
			convertView.setBackgroundColor(Color.rgb(228, 220, 207));
		} else {
			convertView.setBackgroundColor(Color.rgb(211, 199, 179));
		}

		return convertView;
	}

	@Override
	public void dispatcherResponse(Object result, Command cmd, Object userData) {
		if (result instanceof APIComException) {
			// A retryable failure is resent while the command's try count is below 3; otherwise it
			// is only logged and the placeholder stays.
			if (cmd.getTryCount() < 3 && ((APIComException) result).isRetryable()) {
				cmd.resend();
			} else {
				if (LogLevel.isLoggable(Log.WARN))
					Log.w("SparChef", "FavoritesAdapter - dispatcherResponse - failed with exception:"+result);
			}
		} else if (result instanceof Bitmap
				&& userData instanceof ImageHolder) {
			Bitmap bitmap = ImageHelper.getRoundedCornerBitmap((Bitmap) result, 8);
			images.put(((ImageHolder) userData).id, bitmap);
			// The bitmap is cached either way, but the view is updated only while its tag still
			// holds this id, since a recycled view may have moved on to another recipe.
			if (((ImageHolder) userData).id.equals(((ImageHolder) userData).image.getTag())) {
				((ImageHolder) userData).image.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Holds a row's child views in the row's tag so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		private ImageView image;
		private CheckBox check;
		private TextView name;
		private RatingBar stars;
		private RatingBar hats;
	}


	/**
	 * Request context carried as the command's user data: which recipe the image is for and which
	 * view asked for it.
	 */
	private class ImageHolder {
		private Integer id;
		private ImageView image;

		private ImageHolder(Integer id, ImageView image) {
			this.id = id;
			this.image = image;
			image.setTag(id);
		}
	}

}
