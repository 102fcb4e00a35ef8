package com.elvivia.sparchef.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.Wine;
import com.elvivia.util.ImageHelper;
import com.elvivia.util.LogLevel;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the wine list. Thumbnails are fetched asynchronously and cached by wine id. Tapping
 * a thumbnail requests a large image that is shown in a HugeDialog.
 */
public class WineAdapter extends BaseAdapter implements DispatcherResponse {

	private Object cancelTag;
	private ArrayList<Wine> wines;
	private HashMap<Integer, Bitmap> images;
	/**
	 * Created when a large-image request starts. Dismissed when a Bitmap, or the final failure,
	 * arrives without an ImageHolder.
	 */
	private ProgressDialog progress;
	
	public WineAdapter(Object cancelTag) {
		this.cancelTag = cancelTag;
		wines = new ArrayList<Wine>();
		images = new HashMap<Integer, Bitmap>();
	}
	
	public void setData(ArrayList<Wine> wineList) {
		wines = wineList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return wines.size();
	}

	@Override
	public Wine getItem(int position) {
		return wines.get(position);
	}

	@Override
	public long getItemId(int position) {
		return wines.get(position).getId();
	}
	 
 	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
 		
		final Wine wine = wines.get(position);
 		
 		ViewHolder holder;
		if(convertView == null) {
			convertView = Application.inflater.inflate(R.layout.item_wine, null);
 			holder = new ViewHolder();
			holder.image = (ImageView)convertView.findViewById(R.id.img_wine);		
			holder.name = (TextView)convertView.findViewById(R.id.name_wine);	
			holder.lead = (TextView)convertView.findViewById(R.id.lead_wine);	
			holder.amount = (TextView)convertView.findViewById(R.id.amount_wine);	
			holder.description = (TextView)convertView.findViewById(R.id.txt_wine);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		holder.name.setText(wine.getName());
		holder.lead.setText(wine.getLead());
		holder.amount.setText(wine.getAmount());
		holder.description.setText(wine.getDescription());
		
		// Untagged until a request tags it, so a late response for an earlier wine of a recycled
		// view no longer matches.
		holder.image.setTag(null);
		if(wine.getPic() != null) {
			final int id = wine.getId();
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					progress = new ProgressDialog();
					// The large image is asked for at 75% of the screen height; for example, a
					// 1280 px screen gives 960.
					int height = (int)(Application.resources.getDisplayMetrics().heightPixels * 0.75f);
					new Command.Builder()
					.setUserData(1)
					.setCaller(WineAdapter.this)
					.setHandler(Application.handler)
					.setImportant()
					.setCancelTag(cancelTag)
				.build()
					.getHugeWineImage(id, height);
				}
			});
			// On a cache miss, a placeholder is shown until the thumbnail response stores and sets
			// it.
			if(images.get(id) == null) {
				holder.image.setImageResource(R.drawable.empty_small);
				new Command.Builder()
					.setCaller(this)
					.setHandler(Application.handler)
					.setUserData(new ImageHolder(id, holder.image))
					.setCancelTag(cancelTag)
				.build()
					.getWineImage(id);
			} else {
				holder.image.setImageBitmap(images.get(id));
			}
		} else {
			holder.image.setImageResource(R.drawable.empty_small);
		}

		//Apply alternating colors.
		if(position % 2 == 0) {
			convertView.setBackgroundColor(Color.rgb(228, 220, 207));
		} else {
			convertView.setBackgroundColor(Color.rgb(211, 199, 179));
		}
		return convertView;
	}

 	@Override
	public void dispatcherResponse(Object result, Command cmd, Object userData) {
		if (result instanceof APIComException) { //Check type of returned result.
			// Retryable failures are resent while the try count is below 3. Anything else is only
			// logged; for the large image it also ends the progress dialog.
			if(cmd.getTryCount() < 3 && ((APIComException)result).isRetryable()) {
				cmd.resend();
			} else {
				if(LogLevel.isLoggable(Log.WARN)) Log.w("SparChef", "WineAdapter - dispatcherResponse - failed with exception:" + result); //Checks to see if log level is chosen before writing to console.
				if(!(userData instanceof ImageHolder) && progress != null) {
					progress.dismiss();
				}
			}
		} else if(result instanceof Bitmap) {
			if(userData instanceof ImageHolder) {
				// Rounded with radius 8 before caching, so cached thumbnails are used as they are.
				Bitmap image = ImageHelper.getRoundedCornerBitmap((Bitmap)result, 8);	
				images.put(((ImageHolder)userData).id, image);
				if(((ImageHolder)userData).id.equals(((ImageHolder)userData).image.getTag())) { //Only set the image if the view still belongs to this item.
					((ImageHolder)userData).image.setImageBitmap(image);
				}
			} else {
				// A Bitmap without an ImageHolder is the large image from a thumbnail tap.
				if(progress != null) {
					progress.dismiss();
				}
				new HugeDialog((Bitmap)result);
			}
		}
	}

	private static class ViewHolder {
		private ImageView image;
		private TextView name;
		private TextView lead;
		private TextView amount;
		private TextView description;
	}
	
	/**
	 * Pairs a wine id with the ImageView that asked for it and tags the view with that id. A
	 * recycled view gets a new tag, or none, on its next bind, so a late response can tell whether
	 * the view still shows this wine.
	 */
	private class ImageHolder {
		private Integer id;
		private ImageView image;
		private ImageHolder(Integer wineId, ImageView wineImage) {
			id = wineId;
			image = wineImage;
			image.setTag(id);
		}
	}
	
}
