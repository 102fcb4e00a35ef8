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
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.sparchef.apicom.object.RecipeAmount;
import com.elvivia.util.ImageHelper;
import com.elvivia.util.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the shopping list. Rows can show a delete checkbox and an expanded block of
 * ingredient amounts. Dish thumbnails are fetched asynchronously and cached by recipe id.
 */
public class ShoppingAdapter extends BaseAdapter implements DispatcherResponse {

	private Object cancelTag;
	private ArrayList<Recipe> recipes;
	private HashMap<Integer, Bitmap> images;
	private boolean checkBoxShowing;
	private ShoppingPage shoppingPage;
	/**
	 * Number of rows currently checked for delete. Only its moves between 0 and 1 toggle the
	 * page's delete button.
	 */
	private int itemsForDelete;
	
	public ShoppingAdapter(Object cancelTag, ShoppingPage page) {
		this.cancelTag = cancelTag;
		
		shoppingPage = page;
		itemsForDelete = 0;
		
		checkBoxShowing = false;
		recipes = new ArrayList<Recipe>();
		images = new HashMap<Integer, Bitmap>();
	}
	
	public void setData(ArrayList<Recipe> recipeList) {
		// Kept by reference, not copied. ShoppingPage's click handler and its delete step work on
		// this same list.
		recipes = recipeList;
		notifyDataSetChanged();
	}
	
	public ArrayList<Recipe> getData() {
		return recipes;
	}
	
	public void toggleCheckBox() {
		checkBoxShowing = !checkBoxShowing;
		// Entering checkbox mode collapses every expanded row.
		if(checkBoxShowing) {
			for(Recipe r : recipes) {
				r.setShowingAmounts(false);
			}
		}
		this.notifyDataSetInvalidated();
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
		return recipes.get(position).getId();
	}
	 
	/**
	 * Appends a list_shopping block as the row's last child: one text line per amount, each
	 * followed by a divider, then one trailing text line. ShoppingPage collapses a row by removing
	 * its last child, so the block must stay last.
	 */
	public static void addAmounts(LinearLayout view, Recipe recipe) {
		LinearLayout listLayout = (LinearLayout)Application.inflater.inflate(R.layout.list_shopping, view, false);
		for(RecipeAmount amount : recipe.getAmounts()) {
			TextView amountView = (TextView)Application.inflater.inflate(R.layout.txt_shopping, listLayout, false);
			amountView.setText("\ufffd\t" + amount);
			listLayout.addView(amountView);
			Application.inflater.inflate(R.layout.div_shopping, listLayout, true);
		}
		Application.inflater.inflate(R.layout.txt_shopping, listLayout, true);
		view.addView(listLayout);
	}
	 
 	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
 		
 		final Recipe recipe = recipes.get(position);
 		
		ViewHolder holder;
		if(convertView == null) {
			convertView = Application.inflater.inflate(R.layout.item_checkbox, null);
			holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.img_dish);
			holder.check = (CheckBox)convertView.findViewById(R.id.check_delete);
			holder.name = (TextView)convertView.findViewById(R.id.name_dish);
			holder.stars = (RatingBar)convertView.findViewById(R.id.rating);
			holder.hats = (RatingBar)convertView.findViewById(R.id.hard);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		if(checkBoxShowing) {
			holder.check.setVisibility(View.VISIBLE);
			// Without the listener of the recipe a recycled view last showed, setChecked leaves
			// that recipe's mark alone.
			holder.check.setOnCheckedChangeListener(null);
			holder.check.setChecked(recipe.isMarkedForDelete());
			holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					recipe.setMarkedForDelete(isChecked);
					int lastItemsForDelete = itemsForDelete;
					// For example, checking the first row goes 0 to 1 and enables the button.
					// Further checks leave it alone. Unchecking back from 1 to 0 disables it
					// again.
					itemsForDelete += (isChecked ? 1 : -1);
					if(lastItemsForDelete == 0 || (lastItemsForDelete == 1 && itemsForDelete == 0)) { //Check if from 0-1 or 1-0 items to be deleted, then show/hide delete button.
						shoppingPage.toggleDelete();
					}
				}
			});
		} else {
			holder.check.setVisibility(View.GONE);
		}

		// Rows are recycled, so an amounts block left by a previous recipe is removed before
		// deciding whether this recipe needs one.
		View amounts = convertView.findViewById(R.id.list_shopping); //Find existing list_shopping elements and remove them.
		if(amounts != null) {
			((LinearLayout)convertView).removeView(amounts);
		}
		if(recipe.isShowingAmounts()) {
			addAmounts((LinearLayout)convertView, recipe);
		}
		holder.name.setText(recipe.getName());
		holder.stars.setRating(recipe.getRate());
		holder.hats.setRating(recipe.getHardValue());
		// Untagged until a request tags it, so a late response for an earlier recipe of a recycled
		// view no longer matches.
		holder.image.setTag(null);
		if(recipe.getDishImage() != null) {
			int id = recipe.getId();
			// On a cache miss, a placeholder is shown until dispatcherResponse stores and sets the
			// fetched bitmap.
			if(images.get(id) == null) {
				holder.image.setImageResource(R.drawable.empty_small);
				new Command.Builder()
					.setCaller(this)
					.setHandler(Application.handler)
					.setUserData(new ImageHolder(id, holder.image))
					.setCancelTag(cancelTag)
				.build()
					.getSmallImage(id, recipe.getDishImage());
			} else {
				holder.image.setImageBitmap(images.get(id));
			}
		} else {
			holder.image.setImageResource(R.drawable.empty_small);
		}

		//Apply alternating colors.
		if(position % 2 == 1) {
			convertView.setBackgroundColor(Color.rgb(228, 220, 207));
		} else {
			convertView.setBackgroundColor(Color.rgb(211, 199, 179));
		}
		return convertView;
	}

 	@Override
 	//The handler that gets values set to view components belonging to the result that comes from the Dispatcher (Server/Backend).
 	//Note that this only happens AFTER getView() sets the default images.
 	//If a retryable request fails, it is resent up to a limited number of tries.
	public void dispatcherResponse(Object result, Command cmd, Object userData) {
		if (result instanceof APIComException) { //Check type of returned result.
			// Retryable failures are resent while the try count is below 3. Anything else is only
			// logged, and the placeholder image stays.
			if(cmd.getTryCount() < 3 && ((APIComException)result).isRetryable()) {
				cmd.resend();
			} else {
				if(LogLevel.isLoggable(Log.WARN)) Log.w("SparChef", "ShoppingAdapter - dispatcherResponse - failed with exception:" + result); //Checks to see if log level is chosen before writing to console.
			}
		} else if(result instanceof Bitmap && userData instanceof ImageHolder) {
			// Corners are rounded with radius 8 before caching, so cached bitmaps are used as they
			// are.
			Bitmap image = ImageHelper.getRoundedCornerBitmap((Bitmap)result, 8);	
			// Cached even if the view has since moved to another row, so the next bind of this id
			// needs no request.
			images.put(((ImageHolder)userData).id, image);
			if(((ImageHolder)userData).id.equals(((ImageHolder)userData).image.getTag())) { //Only set the image if the view still belongs to this item.
				((ImageHolder)userData).image.setImageBitmap(image);
			}
		}
	}

	private static class ViewHolder {
		private ImageView image;
		private TextView name;
		private RatingBar stars;
		private CheckBox check;
		private RatingBar hats;
	}
	
	/**
	 * Pairs an item id with the ImageView that asked for it and tags the view with that id. A
	 * recycled view gets a new tag, or none, on its next bind, which is how a late response tells
	 * whether the view still shows this item.
	 */
	private class ImageHolder {
		private Integer id;
		private ImageView image;
		private ImageHolder(Integer recipeId, ImageView recipeImage) {
			id = recipeId;
			image = recipeImage;
			image.setTag(id);
		}
	}
	
}
