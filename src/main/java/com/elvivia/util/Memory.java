package com.elvivia.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Iterator;

public class Memory
{
	/**
	 * Kills this process immediately. No activity lifecycle callbacks run.
	 */
	public static void removeApplication()
    {
		android.os.Process.killProcess(android.os.Process.myPid());
    }

	/**
	 * Detaches the background and image drawables of a view that can host drawables
	 * @param view View to cleanup
	 */
	static public void cleanupDrawable(View view)
    {
		if (view != null)
		{
			if (view.getBackground() != null)
			{
				// The callback is cleared before detaching, so the drawable stops referencing the
				// view.
				view.getBackground().setCallback(null);
				view.setBackgroundDrawable(null);
			}
			
			if (view instanceof ImageView &&
					((ImageView) view).getDrawable() != null)
			{
				((ImageView) view).getDrawable().setCallback(null);
				((ImageView) view).setImageBitmap(null);
			}		
		}
    }
	
	/**
	   <p>Class used to eliminate Bitmap.
	   <p>This class is used to eliminate Bitmap leak. 
	   <p>The cleanup of the Bitmaps only occur when a drawable is not used anymore. We can't rely on Java GC to clean Bitmaps, since they have their own memory management.
	   <p>Contract: you must add a Bitmap to this queue only when it is not in use anymore and if you are sure it will not be used anymore.
	   <p>By using this, you must ensure this queue is removed or reset at a reasonable rate if your application handles big numer of Bitmaps.
	   <p>Your application or Activity should remove All the Bitmaps in this queue at exit.
	   <p>Performance note: This implementation cannot handle very big number of bitmap. Your GUI will freeze when the number is big and depending on the device.
	 
	 * 
	 */
	public static class BitmapRecycleQueue
	{
		/**
		 * Created lazily on the first add, with capacity as its initial size.
		 */
		private ArrayList<Bitmap> queue;
		private int capacity;

		public BitmapRecycleQueue(int capacity)
		{
			super();
			
			this.capacity = capacity;
		}

		
		synchronized public void addBitmap(Bitmap bmp)
		{
			if (this.queue == null)
			{
				this.queue = new ArrayList<Bitmap>(this.capacity);
			}
			
			this.queue.add(bmp);
		}
		
		/**
		 * Recycles every queued bitmap. None of them may be drawn after this call.
		 */
		synchronized public void removeAll()
		{
			if (this.queue != null)
			{
				Iterator<Bitmap> iter = this.queue.iterator();
				while (iter.hasNext())
				{
					Bitmap bmp = iter.next();
					bmp.recycle();
				}
				
				this.queue.clear();
			}
		}

		/**
		 * Unlike removeAll(), this also releases the list, so the next add allocates a new one.
		 */
		synchronized public void cleanup()
		{
			if (this.queue != null)
			{
				removeAll();
				this.queue = null;
			}
		}
	}
}
