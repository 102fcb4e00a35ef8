package com.elvivia.sparchef.view;

import android.util.Log;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.elvivia.sparchef.Application;
import com.elvivia.util.LogLevel;

/**
 * Holds one MapView with its MyLocationOverlay; overlays go through addOverlay so the same overlay
 * is never added twice.
 */
public class SharedMap {

	public final MapView mapView;
	public final MyLocationOverlay locationOverlay;
	
	/**
	 * Registered with runOnFirstFix on every onShow, so onFirstLocationFix can run again after
	 * each hide and show cycle. The map add-on may run it on a thread of its own, so the overlays
	 * and the controller change on the UI thread.
	 */
	private Runnable haveLocationRunnable = new Runnable() {
		public void run() {
			Application.mainapp.runOnUiThread(new Runnable() { public void run() { onFirstLocationFix(); } });
		}
	};
	public boolean locationFixed = false;
	
	private static final String GOOGLE_MAP_API_TEST_KEY = "YOUR_MAPS_API_TEST_KEY";
	private static final String GOOGLE_MAP_API_RELEASE_KEY = "YOUR_MAPS_API_RELEASE_KEY";
	
	public SharedMap(Application application) {
		mapView = new MapView(application, GOOGLE_MAP_API_RELEASE_KEY);
		mapView.setClickable(true);
		mapView.setBuiltInZoomControls(true);
		mapView.setSatellite(false);
		
		locationOverlay = new MyLocationOverlay(application, mapView);
	}
	
	/***
	 * This is a method called by a runnable when location is first obtained.
	 */
	protected void onFirstLocationFix() {
		if(LogLevel.isLoggable(Log.VERBOSE)) Log.v("SparChef", "SharedMap - onFirstLocationFix - locationFixed:" + locationFixed);

		GeoPoint loc = locationOverlay.getMyLocation();
		// Goes through addOverlay, whose contains check keeps repeated first fixes from stacking
		// copies of the location overlay.
		addOverlay(locationOverlay);
		mapView.getController().animateTo(loc);
		mapView.getController().setZoom(13);
		locationFixed = true;
	}
	
	public void onShow() {
		if(LogLevel.isLoggable(Log.VERBOSE)) Log.v("aegon", "SharedMap - onShow");
		
		locationOverlay.enableCompass();
		locationOverlay.enableMyLocation();
		// Location updates are enabled before the first-fix callback is registered; onHide and
		// onDestroy turn them off again.
		locationOverlay.runOnFirstFix(haveLocationRunnable);
	}
	
	public void onHide() {
		if(LogLevel.isLoggable(Log.VERBOSE)) Log.v("aegon", "SharedMap - onHide");
		
		locationOverlay.disableCompass();
		locationOverlay.disableMyLocation();
	}
	
	public void onDestroy() {
		if(LogLevel.isLoggable(Log.VERBOSE)) Log.v("aegon", "SharedMap - onDestroy");
		
		locationOverlay.disableCompass();
		locationOverlay.disableMyLocation();
	}
	
	public void addOverlay(Overlay overlay) {
		if(LogLevel.isLoggable(Log.VERBOSE)) Log.v("aegon", "SharedMap - addOverlay:" + overlay);
		if(!mapView.getOverlays().contains(overlay)) {
			mapView.getOverlays().add(overlay);
		}
	}
}
