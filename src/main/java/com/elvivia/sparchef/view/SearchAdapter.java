/*
 * Shows search-result recipes as list rows and can reorder them by difficulty, rating or name, or
 * restore the order they had before the first sort. getView binds each recycled row through a
 * ViewHolder and requests missing dish and banner images with Command, passing an ImageHolder as
 * user data. dispatcherResponse caches each returned bitmap by id and draws it only if its
 * ImageView is still tagged with that id. Every image request carries the owning page's cancel
 * tag, so that page can cancel them all together.
 */
package com.elvivia.sparchef.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.Banner;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.sparchef.apicom.object.Recipes;
import com.elvivia.util.ImageHelper;
import com.elvivia.util.LogLevel;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Locale;

public class SearchAdapter extends BaseAdapter implements DispatcherResponse {
	/**
	 * Image kinds carried in ImageHolder; they choose which cache a returned bitmap goes into and
	 * whether its corners are rounded.
	 */
	private final static int IMG_TYPE_DISH   = 1;
	private final static int IMG_TYPE_BANNER = 2;
	
	/**
	 * Order of the recipes before the first sort; stays null until a sort method runs, and
	 * sortOriginal restores from it.
	 */
	private ArrayList<Recipe> originalRecipes;
	private ArrayList<Recipe> recipes;
	private ArrayList<Banner> banners;
	
	/**
	 * Bitmaps keyed by recipe id and by banner id; filled only in dispatcherResponse and read in
	 * getView, so a row whose id is cached gets its image without a new request.
	 */
	private HashMap<Integer, Bitmap> dishImages;
	private HashMap<Integer, Bitmap> bannerImages;
	
	/**
	 * Given to every image Command so the owning page can cancel all pending image loads at once.
	 */
	private Object cancelTag;
	
	private SearchResultPage page;
	
	public SearchAdapter(Object cancelTag, SearchResultPage page) {
		this.cancelTag = cancelTag;
		this.page = page;
		recipes = new ArrayList<Recipe>();
		banners = new ArrayList<Banner>();
		dishImages = new HashMap<Integer, Bitmap>();
		bannerImages = new HashMap<Integer, Bitmap>();
	}
	
	/**
	 * Takes both lists from rList as they are and redraws the list.
	 */
	public void setData(Recipes rList) {
		recipes = rList.getRecipes();
		banners = rList.getBanners();
		
		notifyDataSetChanged();
	}
	
	public void sortOriginal() {
		if(originalRecipes != null) {
			// A copy, so that later in-place sorts of recipes leave the snapshot unchanged.
			recipes = new ArrayList<Recipe>(originalRecipes);
			notifyDataSetChanged();
		}
	}
	
	public void sortByHard() {
		// The snapshot is taken only on the first sort, so switching between sorts still restores
		// the order from before any sort.
		if(originalRecipes == null)
			originalRecipes = new ArrayList<Recipe>(recipes);
		
		Collections.sort(recipes, new Comparator<Recipe>() {
			public int compare(Recipe lhs, Recipe rhs) {
				// Sorts ascending by hard value. Equal values keep their current order, as the
				// sort is stable.
				return Float.compare(lhs.getHardValue(), rhs.getHardValue());
			}
		});
		
		notifyDataSetChanged();
	}

	public void sortByRate() {
		if(originalRecipes == null)
			originalRecipes = new ArrayList<Recipe>(recipes);
		
		Collections.sort(recipes, new Comparator<Recipe>() {
			public int compare(Recipe lhs, Recipe rhs) {
				// Arguments are swapped to sort in descending order: rates 3.0, 4.5, 4.0 become
				// 4.5, 4.0, 3.0.
				return Float.compare(rhs.getRate(), lhs.getRate());
			}
		});
		
		notifyDataSetChanged();
	}
	
	public void sortByAlphabet() {
		if(originalRecipes == null)
			originalRecipes = new ArrayList<Recipe>(recipes);
		
		Collections.sort(recipes, new Comparator<Recipe>() {
			public int compare(Recipe lhs, Recipe rhs) {
				// Compares names with the rules of the default locale instead of raw character
				// codes.
				Collator collator = Collator.getInstance(Locale.getDefault());  
				return collator.compare(lhs.getName(), rhs.getName());
			}
		});
		
		notifyDataSetChanged();		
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
		// The row id is the recipe id.
		return recipes.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Recipe recipe = recipes.get(position);
		ViewHolder holder;
		
		// A new row is inflated only when there is no recycled view; its child views are looked up
		// once and kept in the tag.
		if(convertView == null) {
			convertView = Application.inflater.inflate(R.layout.item, null);
			holder = new ViewHolder();
			holder.itemTop = (RelativeLayout)convertView.findViewById(R.id.item_top);
			holder.image = (ImageView)convertView.findViewById(R.id.img_dish);
			holder.banner = (ImageView)convertView.findViewById(R.id.img_banner);
			holder.name = (TextView)convertView.findViewById(R.id.name_dish);
			holder.stars = (RatingBar)convertView.findViewById(R.id.rating);
			holder.hats = (RatingBar)convertView.findViewById(R.id.hard);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// Set again on every bind so that a click opens the recipe shown now, not the one the
		// recycled row showed before.
		holder.itemTop.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				page.nextPage(new RecipePage(page.getPageStack(), recipe.getId()));
			}
		});
		
		holder.name.setText(recipe.getName());		
		holder.stars.setRating(recipe.getRate());
		holder.hats.setRating(recipe.getHardValue());

		// Untagged until a request tags it, so a late response for an earlier recipe of a recycled
		// view no longer matches.
		holder.image.setTag(null);
		if(recipe.getDishImage() != null) {
			int id = recipe.getId();
			
			// On a cache miss the placeholder is shown while the image loads, and
			// dispatcherResponse fills the cache for later binds.
			if(dishImages.get(id) == null) {
				holder.image.setImageResource(R.drawable.empty_small);
				
				new Command.Builder()
				.setCaller(this)
				.setHandler(Application.handler)
				.setUserData(new ImageHolder(IMG_TYPE_DISH, id, holder.image))
				.setCancelTag(cancelTag)
				.build().getSmallImage(id, recipe.getDishImage());
			} else
				holder.image.setImageBitmap(dishImages.get(id));
		} else
			holder.image.setImageResource(R.drawable.empty_small);
		
		// 	set color for odd even shade
		if(position % 2 == 1) 
			convertView.setBackgroundColor(Color.rgb(228, 220, 207));	
		else
			convertView.setBackgroundColor(Color.rgb(211, 199, 179));
		
		// check if we have banner to place at this position
		if(!banners.isEmpty()) {
			// A banner goes on every fourth row (positions 3, 7, 11, ...), and a list of fewer
			// than five recipes shows one on its last row.
			if(position % 4 == 3 || (recipes.size() < 5 && position == recipes.size()-1)) {
				// Banners are used in turn: with 2 banners, position 3 gives 3/4=0 and banner 0,
				// position 7 gives 1 and banner 1, and position 11 gives 2%2=0 and banner 0 again.
				final int bnum = (position / 4) % banners.size();
				int id = banners.get(bnum).getId();
				
				if(LogLevel.isLoggable(Log.INFO))
					Log.i("SparChef", "SearchAdapter - bnum: " + bnum + " banner: " + banners.get(bnum).getId());
				
				// banner images are cached by banner id
				holder.banner.setTag(null);
				if(bannerImages.get(id) == null) {
					holder.banner.setImageResource(android.R.color.transparent);
					
					new Command.Builder()
					.setCaller(this)
					.setHandler(Application.handler)
					.setUserData(new ImageHolder(IMG_TYPE_BANNER, id, holder.banner))
					.setCancelTag(cancelTag)
					.setImportant()
					.build().getBannerImage(id, banners.get(bnum).getPicName());
				} else
					holder.banner.setImageBitmap(bannerImages.get(id));
				
				holder.banner.setVisibility(View.VISIBLE);
				final String url = banners.get(bnum).getUrl();
				
				Log.i("SparChef", "SearchAdapter - getView - url:" + url + "|");
				
				// Only a banner with a url opens it through ACTION_VIEW; a recycled row drops the
				// listener of the banner it showed before.
				holder.banner.setOnClickListener(null);
				if(url != null) {
					holder.banner.setClickable(true);
					holder.banner.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							Intent viewIntent = new Intent();
							viewIntent.setAction(Intent.ACTION_VIEW);
							viewIntent.setData(Uri.parse(url));
							Application.mainapp.startActivity(viewIntent);
						}
					});
				}
			} else
				holder.banner.setVisibility(View.GONE);
		}

		return convertView;
	}

	@Override
	public void dispatcherResponse(Object response, Command cmd, Object userData) {
		if(response instanceof APIComException) {
			// A retryable failure is sent again while the try count is below 3; any other failure
			// is only logged and the placeholder stays.
			if(cmd.getTryCount() < 3 && ((APIComException)response).isRetryable())
				cmd.resend();
			else if(LogLevel.isLoggable(Log.WARN))
				Log.w("SparChef", "SearchAdapter - dispatcherResponse - failed with exception:" + response);
		} else if(response instanceof Bitmap && userData instanceof ImageHolder) {
			Bitmap bitmap = (Bitmap)response;
			ImageHolder holder = (ImageHolder)userData;

			switch(holder.type) {
			case IMG_TYPE_DISH:
				// Dish images get rounded corners with radius 8 before they are cached; banners
				// are cached as they arrive.
				bitmap = ImageHelper.getRoundedCornerBitmap(bitmap, 8);
				dishImages.put(holder.id, bitmap);
				break;
			case IMG_TYPE_BANNER:
				bannerImages.put(holder.id, bitmap);
				break;
			}
				
			// The bitmap is drawn only if the view still carries this request's id; a view rebound
			// to another row or to a cached image has a different tag or none.
			if(holder.id.equals(holder.image.getTag())) {
				holder.image.setImageBitmap(bitmap);
			}
		}
	}
	
	// UI holder
	private static class ViewHolder {
		private RelativeLayout itemTop;
		private TextView name;
		private ImageView image;
		private ImageView banner;
		private RatingBar stars;
		private RatingBar hats;
	}
	
	/**
	 * Request context for one image; building it tags the ImageView with the id, so it must be
	 * created when the request is sent.
	 */
	private class ImageHolder {
		private Integer type;
		private Integer id;
		private ImageView image;
		
		private ImageHolder(Integer type, Integer id, ImageView image) {
			this.type = type;
			this.id = id;
			this.image = image;
			image.setTag(id);
		}
	}
	
}
