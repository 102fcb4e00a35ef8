package com.elvivia.sparchef.view.platespinner;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.FloatMath;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.Tags;
import com.elvivia.sparchef.view.SearchResultPage;
import com.elvivia.util.LogLevel;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.util.Arrays;

/**
 * 'Search with the plates' spinner page functionality is defined here.
 * The heart of the spinner page is a custom view, as PlateSpinnerView, inflated on spinner_page.xml.
 * There also are some help functions to get in touch with the SearchResultPage.
 * 
 */
public class PlateSpinnerPage extends StackedPage implements View.OnClickListener, SensorEventListener {
    
    /** button to cause SearchResultPage */ 
    private Button receptekB;

    /** PlateSpinnerView 'minicontroler' */
    private PlateSpinnerView spinner;
    
    /** the loaded bell sound id and the stream id of its last playback */
    private int bellSoundId, bellStreamId;

    /**
     * Built with a single stream, so a new bell playback takes the place of any one still
     * sounding.
     */
    private SoundPool soundPool;
    
    /**
     * Must stay non-null while the page can be shown or hidden, because turnOnAccelero and
     * turnOffAccelero dereference it.
     */
    private SensorManager accSensor;
    
    /**
     * Containing the selected tag for all plates in right order. -1 means empty choice.
     */
    private int[] selectedTagOnPlate;

    /**
     * Create and initialize the spinner_page
     * @param context The current running application
     * @param pageStack The struture this page will sit on
     */
    public PlateSpinnerPage(Application context, PageStack pageStack) {
        super(pageStack);
        view = (ViewGroup) context.getLayoutInflater().inflate(R.layout.spinner_page, null);
        
        // fill receptekB button
        receptekB = (Button) view.findViewById(R.id.btn_receptek);
        receptekB.setOnClickListener(this);
        
        // fill spinner inside spinner_view 
        spinner = (PlateSpinnerView) view.findViewById(R.id.spinner_view);
        spinner.setPlateSpinnerPage(this);
        // One slot per plate. -1 means nothing is chosen on that plate; otherwise the slot holds
        // the API tag id, not the icon index.
        selectedTagOnPlate = new int[3];
        Arrays.fill(selectedTagOnPlate, -1);
        
        // init sound pool
        soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 1);
        bellSoundId = soundPool.load(context, R.raw.reception_bell_low, 0);
                
        accSensor = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }
    
    public void onItemSelectionModified(int plateIdx, int tagIdx) {
        
        // The button state is recomputed only when the "anything selected" answer changes between
        // before and after this update.
        boolean have_selected_before = !(selectedTagOnPlate[0] == -1 && selectedTagOnPlate[1] == -1 && selectedTagOnPlate[2] == -1);
        
        if (tagIdx == -1) {
            selectedTagOnPlate[plateIdx] = -1;
        } else {
            // plateIdx must be 0..2 and tagIdx must be a valid index for that plate's row in the
            // mapping table.
            selectedTagOnPlate[plateIdx] = Tags.PLATE_TAG_IDS_2_API_IDS[plateIdx][tagIdx];
        }
        
        boolean has_selected_now = !(selectedTagOnPlate[0] == -1 && selectedTagOnPlate[1] == -1 && selectedTagOnPlate[2] == -1);

        if (has_selected_now != have_selected_before) receptekB.setEnabled(has_selected_now);
    }

    /**
     * Click Handler
     * @param v View the click was receieved
     */
    public void onClick(View v) {
        // The stream id is kept so onDestroy can stop the bell if it is still playing.
        bellStreamId = soundPool.play(bellSoundId, 1, 1, 1, 0, 1.f);
        
        SearchResultPage srp = new SearchResultPage(getPageStack());
        // Any of the three values may be -1 when that plate has no choice; they are passed on
        // unchanged.
        if(LogLevel.isLoggable(Log.VERBOSE)) Log.v("SparChef", "PlateSpinnerPage - search[" + selectedTagOnPlate[0] + "][" + selectedTagOnPlate[1] + "][" + selectedTagOnPlate[2] + "]");
        srp.mainPageSearch(selectedTagOnPlate[0], selectedTagOnPlate[1], selectedTagOnPlate[2]);
        
        nextPage(srp);
    }



    @Override
    public void onDestroy() {
        // Must run before accSensor is nulled, since turnOffAccelero calls through it.
        turnOffAccelero();
        accSensor = null;
        
        if (soundPool != null) { 
            soundPool.stop(bellStreamId);
            soundPool.release();
            soundPool = null;
        }
        
        if (spinner != null) spinner.cleanup();        
        super.onDestroy();
    }



    @Override
    public void onShow() {
        // The accelerometer is registered only while the page is shown, and it is unregistered in
        // onHide and onDestroy.
        turnOnAccelero();
        super.onShow();
    }

    @Override
    public void onHide() {
        super.onHide();
        turnOffAccelero();
    }
    
    /* ***********************************************************************************************
     * ACCELEROMETER / ACCELERO   ACCELEROMETER / ACCELERO   ACCELEROMETER / ACCELERO   ACCELEROMETER / 
     */
    
    private void turnOnAccelero() {
        Log.v("SparChef", "PlateSpinnerPage - turn on accelero");
        accSensor.registerListener(this, accSensor.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
    }
    
    private void turnOffAccelero() {
        accSensor.unregisterListener(this);
    }

    public void onAccuracyChanged(Sensor sensor, int accuracy) {}

    /**
     * Twice standard gravity (2 × 9.80665 m/s²). MIN_ACCELERO is a quarter of this, 4.903 m/s².
     */
    private static final float MAX_ACCELERO = 19.6133f;
    private static final float MIN_ACCELERO = 0.25f * MAX_ACCELERO;

    public void onSensorChanged(SensorEvent event) {

        // Magnitude of the acceleration vector. A device at rest reads about 9.81, which lies
        // inside (4.90, 19.61), so it never triggers a spin.
        float accelero = FloatMath.sqrt(event.values[0] * event.values[0] + event.values[1] * event.values[1] + event.values[2] * event.values[2]);
        
        // a shake outside the calm range spins the plates randomly
        if (!(MIN_ACCELERO < accelero && accelero < MAX_ACCELERO)) {
            // Fires for every sensor event outside the range, so a sustained shake or a drop can
            // trigger it repeatedly.
            spinner.selectRandomIcons(event.values);
        }
    }

}
