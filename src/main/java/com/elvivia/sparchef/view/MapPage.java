/*
 * Shows the shared map with markers for the locations nearest the user. Coordinates come from a
 * cache on the Application or, when that is absent, from a request whose response fills the cache,
 * while a dimmed progress view covers the page. Once the location overlay has a first fix, the
 * coordinates are sorted by distance and the closest few become markers. Tapping a marker opens a
 * detail panel with its address, name and comment. The single SharedMap is moved into this page on
 * show and taken back out on hide.
 */
package com.elvivia.sparchef.view;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.GpsCoord;
import com.elvivia.sparchef.apicom.object.GpsCoords;
import com.elvivia.util.LogLevel;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class MapPage extends StackedPage
implements View.OnClickListener, DispatcherResponse
{
    private static final int MAX_POINT_IN_OVERLAY = 3;

    /**
     * Stays null unless the constructor sends a fetch, so onDestroy cancels only then.
     */
    private Object cancelTag;
    private Application context;
    private GpsCoord[] datas;
    private View detail;
    private TextView detailAddress, detailName, comment;
    private CoordComparator comparator;
    private SharedMap sharedMap;
    private View progressView;
    private SparOverlay overlay;

    public MapPage(Application context, PageStack vstack)
    {
        super(vstack);
        this.context = context;
        cancelTag = null;
        view = new RelativeLayout(context);
        detail = context.getLayoutInflater().inflate(R.layout.map_detail, view, false);
        detail.setOnClickListener(this);

        detailAddress = (TextView)detail.findViewById(R.id.address);
        detailName = (TextView)detail.findViewById(R.id.name);
        comment = (TextView)detail.findViewById(R.id.comment);

        datas = null;
        comparator = null;
    	progressView = null;

    	// One SharedMap is kept on Application and reused by every MapPage, so each page must add
    	// and remove its own views and overlay.
    	if (Application.map == null) {
        	Application.map = new SharedMap(context);
        }
        sharedMap = Application.map;
        overlay = new SparOverlay(context.getResources().getDrawable(R.drawable.gombostu));

        comparator = new CoordComparator();
        if (context.sparCoords != null)
        	datas = context.sparCoords;
        else {
        	// No cached coordinates, so the progress view covers the page and a fetch is sent;
        	// dispatcherResponse takes it from there.
        	showProgressView(context);
        	cancelTag = new Object();
        	new Command.Builder().setCaller(this)
        						 .setHandler(Application.handler)
        						 .setCancelTag(cancelTag)
        						 .build().getGpsCoords();
        }
    }
	private void showProgressView(Application context) {
		if (progressView == null) {
			Log.i("SparChef", "MapPage - SHOWPROGRESSVIEW");
			progressView = Application.inflater.inflate(R.layout.progress, view, false);
	        progressView.setBackgroundColor(Color.argb(128, 0, 0, 0));
			progressView.findViewById(R.id.progress_text);
        	view.addView(progressView);
		}
	}
	private void hideProgressView() {
		if (progressView != null) {
			Log.i("SparChef", "MapPage - HIDEPROGRESSVIEW");
			view.removeView(progressView);
			progressView = null;
		}
	}	

    @Override
    public void onShow() {
        // Marker placement waits for the first location fix, which this page schedules again each
        // time it is shown.
        sharedMap.locationOverlay.runOnFirstFix(haveLocationRunnable);
        sharedMap.onShow();
        view.addView(sharedMap.mapView);
        // The map view was just added on top, so the progress view is brought back to the front or
        // the map would cover it.
        if (progressView != null)
        	view.bringChildToFront(progressView);
        super.onShow();
    }

    @Override
    public void onHide()
    {
        sharedMap.onHide();
        hideProgressView();
        // Everything this page put into the shared map is taken back out, so the next page that
        // shows it starts without these markers.
        view.removeAllViews();
        sharedMap.mapView.getOverlays().remove(overlay);
        super.onHide();
    }

    @Override
    public void onDestroy()
    {
        if (cancelTag != null) {
            Command.cancel(cancelTag);
        }

        view.removeAllViews();
        sharedMap.mapView.getOverlays().remove(overlay);
        sharedMap.onHide();
        super.onDestroy();
    }

    private void onFirstLocationFix()
    {
    	// Runs only once coordinates exist; if they arrive later, dispatcherResponse calls this
    	// itself when the location is already fixed.
    	if (datas != null) {
    		if (LogLevel.isLoggable(Log.VERBOSE))
    			Log.v("SparChef", "MapPage - onFirstLocationFix - datas:"+datas);
    		GeoPoint location = sharedMap.locationOverlay.getMyLocation();
    		// E6 values are micro-degrees: 47500000 / 1E6 gives 47.5 degrees.
    		comparator.locLat = location.getLatitudeE6() / 1E6;
    		comparator.locLon = location.getLongitudeE6() / 1E6;
    		// Sorts in place, and datas may be the same array cached on the Application, so the
    		// cache also ends up ordered by distance from this fix.
    		Arrays.sort(datas, comparator);
    		overlay.setItems(datas);
    		sharedMap.addOverlay(overlay);
    	}
    }

    static float calcDistance(double a_lat, double a_long, float b_x, float b_y)
    {
        float[] v = new float[1];
        // Location.distanceBetween writes the distance in meters into v[0].
        Location.distanceBetween(a_lat, a_long, b_x, b_y, v);
        return v[0];
    }
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.detail)
            view.removeView(detail);
    }

    private class CoordComparator
    implements Comparator<GpsCoord>
    {
        public double locLat, locLon;

        public CoordComparator(){}

        @Override
        public int compare(GpsCoord object1, GpsCoord object2)
        {
            // Null entries sort after all non-null ones; for non-null ones, y is passed as
            // latitude and x as longitude, matching how setItems builds its GeoPoints.
            if (object1 == object2)
                return 0;
            else if (object1 == null && object2 != null)
                return 1;
            else if (object1 != null && object2 == null)
                return -1;
            else {
                float d1 = calcDistance(locLat, locLon, object1.getY(), object1.getX());
                float d2 = calcDistance(locLat, locLon, object2.getY(), object2.getX());
                return Float.compare(d1, d2);
            }
        }

    }

    private class SparOverlay
    extends ItemizedOverlay<OverlayItem>
    {
    	ArrayList<OverlayItem> items = null;
    	ArrayList<GpsCoord> topCoord = null;

    	public SparOverlay(Drawable defaultMarker)
        {
            super(defaultMarker);
            boundCenterBottom(defaultMarker);
        }
    	public void setItems(GpsCoord[] data)
    	{
            // This is min(3, length): 10 coordinates give 3 and 2 give 2, so entries past that are
            // never shown.
            int estimated_size = MAX_POINT_IN_OVERLAY < data.length ? MAX_POINT_IN_OVERLAY : data.length;
            items = new ArrayList<OverlayItem>(estimated_size);
            topCoord = new ArrayList<GpsCoord>(estimated_size);
            for (int i = 0; i < estimated_size; i++) {
                // Null or NaN entries are skipped, so fewer than three markers may appear;
                // topCoord grows in step with items, so an item index also indexes topCoord.
                if (data[i] == null || Float.isNaN(data[i].getX()) || Float.isNaN(data[i].getY()))
                    continue;
                topCoord.add(data[i]);
            	if (LogLevel.isLoggable(Log.VERBOSE))
            		Log.v("SparChef", "MapPage - setItems - data[]:"+data[i].getX()+" | "+data[i].getY());
                // Degrees become micro-degrees, e.g. 19.04 becomes 19040000, and the int cast
                // truncates toward zero.
                items.add(new OverlayItem(new GeoPoint((int)(data[i].getY() * 1e6),
                             (int)(data[i].getX() * 1e6)), "", ""));

            }
            // populate makes the overlay read size and createItem again, so it must follow each
            // change to items.
            populate();
    	}
        @Override
        public boolean onTap(GeoPoint p, MapView mapView)
        {
            boolean handle = super.onTap(p, mapView);
            if (!handle) {
                view.removeView(detail);
            }
            return handle;
        }

        @Override
        protected boolean onTap(int index)
        {
        	GpsCoord selected = topCoord.get(index);
        	if (selected != null) {
	        	// Only non-null fields are written, so a field missing for this location keeps the
	        	// text of the one shown before.
	        	if (selected.getAddress() != null)
	        		detailAddress.setText(selected.getAddress());
	            if (selected.getName() != null)
	                detailName.setText(selected.getName());
	            if (selected.getComment() != null)
	                comment.setText(selected.getComment());
        	}
            // The panel is added only when not already shown, because adding a view that still has
            // a parent throws.
            if (detail.getParent() != view)
                view.addView(detail);

            return true;
        }

        @Override
        protected OverlayItem createItem(int i)
        {
            return items != null && i >= 0 && i < items.size() ? items.get(i) : null;
        }

        public int size()
        {
            return items == null ? 0 : items.size();
        }
    }

    /** The map add-on may run it on a thread of its own, so the overlays change on the UI thread. */
    private Runnable haveLocationRunnable = new Runnable()
    {
        @Override
        public void run() {
        	context.runOnUiThread(new Runnable() { public void run() { MapPage.this.onFirstLocationFix(); } });
        }
    };
	/**
	 * Returns null when either the response or its list is null; onFirstLocationFix then places
	 * nothing.
	 */
	private GpsCoord[] getGPSArray(GpsCoords coords) {
		GpsCoord[] array = null;
		if( coords != null ){
			ArrayList<GpsCoord> list = coords.getCoords();
			if( list != null ){
				array = list.toArray(new GpsCoord[list.size()]);
			}
		}
		return array;
	}
	@Override
	public void dispatcherResponse(Object result, Command cmd, Object userData) {
		if (LogLevel.isLoggable(Log.VERBOSE))
			Log.v("SparChef", "MapPage - dispatcherResponse - result:"+result);
    	if (result instanceof APIComException) {
    		// Any failure is resent while the try count is below 3, without checking whether it is
    		// retryable; after that the progress view goes and a toast reports no network.
    		if (cmd.getTryCount() < 3)
    			cmd.resend();
    		else {
    			hideProgressView();
    			Toast.makeText(context, context.getString(R.string.map_error_no_net), Toast.LENGTH_LONG).show();
    		}
    	} else if (result instanceof GpsCoords) {
    		GpsCoord[] coords = getGPSArray((GpsCoords)result);
    		// Cached even when hidden, so the next MapPage skips the fetch; kept for this page too,
    		// whose next first fix marks them.
    		context.sparCoords = coords;
    		datas = coords;
            // Not hiding the progress view and displaying the new data if the page is no longer visible
            if (isVisible()) {
            	hideProgressView();
            	// If the fix came before the data, the first-fix callback found nothing to place,
            	// so the markers are placed here instead.
            	if (sharedMap.locationFixed)
            		onFirstLocationFix();
            }
    	}
	}
}
