package com.elvivia.sparchef.view.platespinner;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.Tags;
import com.elvivia.util.LogLevel;

import java.util.Arrays;

/**
 * 
 * This class both draws the {@link PlateSpinnerView} instance and intercepts touch gestures.
 * <p>
 * <code>isLongpressEnabled</code> attribute of the {@link GestureDetector} is set to 
 * <code>false</code> in order to prevent long presses and single taps being both reported.
 * 
 */
class PlateSpinnerView extends View implements GestureDetector.OnGestureListener {

	public final static int NONE=-1;
	
	/*
	 * system and graphics resources
	 */
	PlateSpinnerResources psres;
	private FlingAnimator flingAnimator;
	
	/*
	 * state variables defining what has to be drawn
	 */
	float[] angles;
	private int[] selectedIconIndexes; //one per plate, if -1 => none selected
	boolean[] showTexts;
	private int scrolledPlate;
	
	private String[][] iconsTexts;
	
	/*
	 * other objects
	 */
	private GestureDetector gdetector;
	private PlateSpinnerPage ps;
	
	/*
	 * sound resources
	 */
	private SoundPool soundPool;
	private int[] loadedPlateSoundId;
	private int[] plateStreamId; //one per plate, -1 None
	boolean[] soundPlaying; //one per plate 
	
	/* 
	 * paints
	 */
	private Paint blackStrokeP;
	private Paint plateP;
	private Paint bmpP;
	private Paint iconTextP;
	
	/*
	 * initialization parameter
	 */
	//used to correctly resize icon texts depending on display density
	private float iconTextOrigSize; 
	
	
	public PlateSpinnerView(Context context) {
		super(context);
		
		init(context);
	}

	public PlateSpinnerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray a = 
			context.obtainStyledAttributes(
					attrs, 
					R.styleable.PlateSpinnerView);
		// The text size defaults to 20 px. The TypedArray must be recycled after reading.
		iconTextOrigSize=
			a.getDimensionPixelSize(R.styleable.PlateSpinnerView_textSize, 20);
		a.recycle();
		Log.v("SparChef","PlateSpinnerView - textSize:"+iconTextOrigSize);
		
		init(context);
	}

	public PlateSpinnerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		TypedArray a = 
			context.obtainStyledAttributes(
					attrs, 
					R.styleable.PlateSpinnerView);
		iconTextOrigSize=
			a.getDimensionPixelSize(R.styleable.PlateSpinnerView_textSize, 20);
		a.recycle();
		Log.v("SparChef","PlateSpinnerView - textSize:"+iconTextOrigSize);
		
		init(context);
	}

	private void init(Context context) {
		//resources
		this.psres=new PlateSpinnerResources(context); 
		
		//sound
		soundPool=new SoundPool(10, AudioManager.STREAM_MUSIC, 0);
		// Every per-plate array has three entries, indexed by plate 0..2.
		loadedPlateSoundId=new int[3];
		loadedPlateSoundId[0]=soundPool.load(context, R.raw.sound_0, 1);
		
		plateStreamId=new int[3];
		Arrays.fill(plateStreamId, -1);
		soundPlaying=new boolean[3];
			
		//graphics
		this.plateP= new Paint();
		plateP.setColor(Color.WHITE);
		blackStrokeP= new Paint();
		blackStrokeP.setColor(Color.BLACK);
		blackStrokeP.setStyle(Paint.Style.STROKE);
		this.bmpP= new Paint();
		bmpP.setAntiAlias(true);
		bmpP.setFilterBitmap(true);
		iconTextP= new Paint();
		iconTextP.setColor(Color.BLACK);
		iconTextP.setTextAlign(Paint.Align.CENTER);
		iconTextP.setTypeface(Typeface.DEFAULT_BOLD);
		iconTextP.setStyle(Paint.Style.FILL);
		iconTextP.setAntiAlias(true);
	
		//sparse vector of texts for icons
		//TODO localization
		Tags t= new Tags(context.getResources());
		this.iconsTexts=t.plateIconsTexts;
		
		//program data
		angles= new float[3];
		selectedIconIndexes= new int[3];
		Arrays.fill(selectedIconIndexes, -1);
		showTexts= new boolean[3];
		Arrays.fill(showTexts,true);

		//other...
		flingAnimator= new FlingAnimator();
		gdetector= new GestureDetector(context, this);
		gdetector.setIsLongpressEnabled(false);
		this.scrolledPlate= NONE;
	}	

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int w= getWidth(), h= getHeight();
		canvas.clipRect(0, 0, w, h);
		
		//eventually do some preprocessing
		if (w!= psres.orig_w || h!= psres.orig_h) {
			psres.preLoad(w,h, this.iconTextOrigSize, this.iconTextP);
		}
			
		//draw base plate arc
		drawPlateArc(canvas);
		//draw icons
		drawIcons(canvas, w, h);
		//draw plate shadows
		drawPlateShadows(canvas);
		//draw plate edges and optional texts
		drawPlateEdges(canvas);
		//draw flares
		drawPlateFlares(canvas);

	}//onDraw()


	private void drawPlateShadows(Canvas canvas) {
		for (int i= 0; i < 3; i++) {
			canvas.drawBitmap(psres.shadowB[i], 
							  psres.shadowSourceRect[i], 
							  psres.shadowTargetRect[i], 
							  bmpP);
		}
	}

	private void drawPlateFlares(Canvas canvas) {
		for (int i= 0; i < 3; i++) {
			canvas.drawBitmap(psres.flareB[i], 
							  psres.flareVector[i][0], 
							  psres.flareVector[i][1], 
							  bmpP);
		}
	}


	/**
	 * Draws an arc resembling plates.
	 * TODO: put in a .png image
	 * 
	 * @param canvas
	 * 			<code>Canvas</code> used to draw the arc
	 */
	private void drawPlateArc(Canvas canvas) {
		canvas.drawArc(psres.plateArcTargetRect, 0, 180, false, plateP);
	}

	/**
	 * For each plate draws the edge bitmap five times, rotated around a base angle
	 * (the remainder of the plate angle by 44 degrees), so that the visible part
	 * of the plate is always covered; then draws the plate text if it has to be shown.
	 * 
	 * @param canvas
	 * 			<code>Canvas</code> used to draw the frames
	 */
	private void drawPlateEdges(Canvas canvas) {
		for (int plate= 0; plate < 3; plate++) {
			// IEEEremainder gives a base within ±22, on the 44-degree spacing of the copies. For
			// example, angle 100 gives 12, with copies at -76, -32, 12, 56 and 100.
			float base_angle=(float)Math.IEEEremainder(angles[plate], 44.0);
			
			//ensure always drawing edges to cover the screen
			drawPlateEdge(canvas, plate, base_angle-88);
			drawPlateEdge(canvas, plate, base_angle-44);
			drawPlateEdge(canvas, plate, base_angle);
			drawPlateEdge(canvas, plate, base_angle+44);
			drawPlateEdge(canvas, plate, base_angle+88);
			
			//texts
			if (this.showTexts[plate]) {
				canvas.drawBitmap(psres.plateTextB[plate], 
								  psres.plateTextVector[plate][0], 
								  psres.plateTextVector[plate][1], 
								  bmpP);
			}
		}
	}
	
	private void drawPlateEdge(Canvas canvas, int plate, float sz_angle) {
		// Each rotation is undone by restore(), so every copy starts from the unrotated matrix.
		canvas.save(Canvas.MATRIX_SAVE_FLAG);
		canvas.rotate(sz_angle, psres.circleCenterX, psres.circleCenterY);
		//skip edges that lie completely outside the clip
		if (!canvas.quickReject(psres.plateEdgeRect[plate], Canvas.EdgeType.AA)) 
			canvas.drawBitmap(psres.edgeB[plate], 
							  psres.plateEdgeVector[plate][0], 
							  psres.plateEdgeVector[plate][1], 
							  bmpP);
		canvas.restore();
	}
	

	/**
	 * For each icon a frame rotation around the circle center is applied and then 
	 * the icon (with its text) is drawn at the top of the plate.
	 *  
	 * @param canvas
	 * 				the <code>Canvas</code> used to draw the frames
	 * @param w
	 * 			screen width
	 * @param h
	 * 			screen height
	 */
	//TODO: ottimizzare
	private void drawIcons(Canvas canvas, int w, int h) {
		for(int plate= 0; plate < 3; plate++) {
			int icon_num;
			int icon_max=Tags.PLATE_ICON_RESOURCES[plate].length;
			
			//apply correction needed to align the first icon in position 90 
			//with the position at which this is at an angle angles[plate].
			icon_num=
				(int)((angles[plate]-PlateSpinnerConstants.ICON_DELTA_2_90_ANGLES[plate])/
					  PlateSpinnerConstants.ICON_ANGLES[plate]);//icon_num could be negative
			float remain=
				(angles[plate]-PlateSpinnerConstants.ICON_DELTA_2_90_ANGLES[plate])-
				(icon_num*PlateSpinnerConstants.ICON_ANGLES[plate]);
			
			// This brings icon_num into [0, icon_max).
			icon_num%=icon_max; //icon_num could still be >= icon_max
			if (icon_num<0)  //icon_num could still be < 0 because of last operation
				icon_num+=icon_max;
			
			float draw_angle=90+remain;
			
			// Icons are drawn stepping draw_angle down by one icon angle through 0, wrapping to
			// 360. The loop ends once draw_angle falls within [90+step, 270-step].
			do {
				if (icon_num >= icon_max)
					icon_num%=icon_max;
				if (draw_angle < 0)
					draw_angle+=360;
				
				canvas.save(Canvas.MATRIX_SAVE_FLAG);
				
				canvas.rotate(draw_angle, psres.circleCenterX, psres.circleCenterY);
				// The selection shader is drawn under the icon and is not subject to the
				// quickReject test.
				if (icon_num==this.selectedIconIndexes[plate])
					canvas.drawBitmap(psres.shaderB[plate], 
									  psres.shaderVector[plate][0], 
									  psres.shaderVector[plate][1], 
									  bmpP);

				// quickReject runs after the rotation, so it tests the icon rect in the rotated
				// frame.
				if (!canvas.quickReject(psres.iconRect[plate][icon_num], Canvas.EdgeType.AA)) {
					
					canvas.drawBitmap(psres.icons[plate][icon_num], 
									  psres.iconVector[plate][icon_num][0], 
									  psres.iconVector[plate][icon_num][1], 
									  bmpP);
					
					//TODO: can be optimized by storing in an array the minimum and maximum distances from bottom at which the text has to be drawn
					canvas.drawText(this.iconsTexts[plate][icon_num], 
									psres.circleCenterX,
									psres.iconTextY[plate][icon_num], 
									this.iconTextP);
				}
				
				canvas.restore();
				
				icon_num++;
				draw_angle-=PlateSpinnerConstants.ICON_ANGLES[plate];
			} 
			while (draw_angle>270-PlateSpinnerConstants.ICON_ANGLES[plate] 
					|| draw_angle<90+PlateSpinnerConstants.ICON_ANGLES[plate]);
		}
	}


	/**
	 * Gets the angle at this point in the screen in the following modality: 
	 * <ul>
	 * <li>0 => below the spinner axis</li>
	 * <li>90 => to the right of spinner axis</li>
	 * <li>180 => above the spinner axis</li>
	 * <li>-90 => to the left of spinner axis</li>
	 * </ul>
	 * @param x screen point x coordinate
	 * @param y screen point y coordinate
	 * @return the angle in degrees, from -180 to 180
	 */
	private float getAngleAtPoint(float x, float y) {
		//note: atan2(Y,X) is used instead of atan(Y/X) because atan2 handles exceptional cases
		//also note that Y is second atan2 argument. This is needed since we have to reverse Y axis whose direction is reversed in canvas drawing respect to mathematics
		return (float)(Math.atan2((x-psres.circleCenterX),(y-psres.circleCenterY))*180/Math.PI);
	}

	/**
	 * Returns the plate under this screen point. 
	 * @param x the screen point
	 * @param y the screen point
	 * @return index of plate under that point, <code>NONE</code> if not on a plate
	 */
	private int getPlateUnderPoint(float x, float y) {
		int target_plate;

		float dx=x-psres.circleCenterX;
		float dy=y-psres.circleCenterY;
		// The raw radius is shifted by circleCenterY before the band test, so edgeBottom holds
		// distances in that shifted scale. For example, with the center at y=-500, a touch 620 px
		// from the center gives 120.
		float distance=FloatMath.sqrt(dx*dx+dy*dy)-(-psres.circleCenterY);

		// The bands must ascend (edgeBottom[0] < [1] < [2]). Plate 0 is the innermost, and
		// anything beyond edgeBottom[2] is NONE.
		if (distance>psres.edgeBottom[2]) 
			target_plate=NONE;
		else if (distance>psres.edgeBottom[1]) 
			target_plate=2;
		else if (distance>psres.edgeBottom[0]) 
			target_plate=1;
		else
			target_plate=0;

		return target_plate;
	}//getPlateUnderPoint()

	/**
	 * -1 clears the selection. The page is notified only once it is set.
	 */
	void setSelectIcon(int index, int selection) {
		selectedIconIndexes[index]= selection;
		if (this.ps != null) {
			ps.onItemSelectionModified(index, selection);
		}
	}

	/**
	 * Called by <code>onSingleTapUp</code>.
	 * <P>
	 * Selects the icon of the plate closest to the screen point (or unselects it
	 * if it was already selected). See <code>getAngleAtPoint</code> for the angle used.
	 * 
	 * @param x the screen point
	 * @param y the screen point
	 * @param index the index of the plate you need to get icon resource index of
	 */
	private void selectIconResourceIndexAtPoint(float x, float y, int index) {
		float screen_angle= getAngleAtPoint(x, y);
		selectIconResourceIndexAtScreenAngle(screen_angle, index);
	}

	/**
	 * Does the work of <code>selectIconResourceIndexAtPoint</code> using <code>screen_angle</code> instead of using screen point coordinates.
	 * 
	 * @param screen_angle the <b>screen</b> angle touched point corresponds to (from -180 to 180 degrees)
	 * @param plate the plate index
	 */
	private void selectIconResourceIndexAtScreenAngle(float screen_angle, int plate) {
		if (plate!= NONE) {
			int icon_num;
			int icon_max=Tags.PLATE_ICON_RESOURCES[plate].length;

			// This is the icon angle for the touched screen angle, rounded to the nearest icon.
			// For example, with angle 0, delta 0 and a step of 30, it gives 90/30 = icon 3.
			float angle= angles[plate] + screen_angle + 90 - PlateSpinnerConstants.ICON_DELTA_2_90_ANGLES[plate];
			icon_num= Math.round(angle/PlateSpinnerConstants.ICON_ANGLES[plate]);
			icon_num=icon_num%icon_max; //icon_num could still be >= icon_max
			if (icon_num<0)  //icon_num could still be < 0 because of last operation
				icon_num+=icon_max;

			// Tapping the selected icon only clears the selection and does not snap.
			if (selectedIconIndexes[plate]==icon_num) this.setSelectIcon(plate, -1);
			else {
				setSelectIcon(plate, icon_num);
				//apart from selecting, snap the plate rotation
				//we check if screen_angle is still in the range of the icon at the top.
				//If true just snap the plate, else make a fast click animation that brings the selected icon to the top
				if (screen_angle > PlateSpinnerConstants.ICON_ANGLES[plate]/2 ||
						screen_angle < -PlateSpinnerConstants.ICON_ANGLES[plate]/2) {
					flingAnimator.clickSnapTo(plate, angles[plate] + screen_angle);
				} else {
					flingAnimator.snap(plate);
				}
			}

			invalidate();
		}
	}//selectIconResourceIndexAtScreenAngle()

	
	/*
	 * GESTURE DETECTION
	 */

	@Override
	public boolean onDown(MotionEvent event) {
		boolean ret=false;
		int plate= getPlateUnderPoint(event.getX(), event.getY());
		if (plate!=NONE) {
			// stop() keeps a snap running (running = snap), so a touch halts only a fling, and it
			// always pauses the sound.
			flingAnimator.stop(plate);
			ret=true;
		}

		// Returning false for a down outside every plate makes the view receive no further events
		// of that gesture.
		return ret;
	}


	public void selectRandomIcons(float[] orientationValues) {

		for (int i= 0; i < 3; i++) {

			selectedIconIndexes[i]= -1;
			
			//remainder of the division by 1 with respect to the nearest integer:
			//gives values between -0.5 and 0.5, which will be multiplied by 50
			//and used as initial velocity of the plate rotation.
			float velo= (float)Math.IEEEremainder(orientationValues[i], 1);
			//need to ensure that the velocity is enough to have a fling like motion
			if (-.1 < velo && velo < .1) velo=.1f*Math.signum(velo);
			
			flingAnimator.fling(50*velo, i);
		}
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		
		//Based on documentation:
		//e1=The first down motion event that started the fling
		//e2=The move motion event that triggered the current onFling
		//velocityX=The velocity of this fling measured in pixels per second along the x axis
		//velocityY=The velocity of this fling measured in pixels per second along the y axis
		
		boolean ret=false;
		int plate= getPlateUnderPoint(e1.getX(), e1.getY());
		
		if (plate != NONE) {
			setSelectIcon(plate, -1);
			this.showTexts[plate]=false;

			//the plate is chosen from the first down event
			flingAnimator.fling(-velocityX*psres.flingVelocityScale, plate);
			if (LogLevel.isLoggable(Log.INFO))
				Log.i("SparChef",
						"PlateSpinnerView - fling on plate["+plate+"] velo:"+(-velocityX*psres.flingVelocityScale));
			ret=true;
		}

		return ret;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		// Don't care
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		boolean ret=false;
		
		//Note:
		//e1=The first down motion event that started the scrolling
		//e2=The move motion event that triggered the current onScroll 
		float sx=e1.getX(), sy=e1.getY();
		
		//find if it's touching a plate
		int plate= getPlateUnderPoint(sx, sy);

		if (plate!=NONE) {
			//get the delta of angle from scrolling start to current scrolling event
			float current_angle= getAngleAtPoint(sx+distanceX, sy+distanceY);
			//subtract point after scrolling to point on the plate which scrolling started from
			float delta_angle= current_angle - getAngleAtPoint(sx,sy);
			
			// This is remembered so that ACTION_UP can snap the plate being scrolled.
			this.scrolledPlate=plate;
			
			//need to unselect the current selected item in the plate
			setSelectIcon(plate,-1);
			
			//change plate rotation angle
			this.angles[plate]+=delta_angle;
			
			// The sound plays only while the plate turns more than half a degree per event.
			if (delta_angle > 0.5f || delta_angle < -0.5f) {
				startSound(plate, 0.8f);
			} else {
				//TODO: may use an interpolator and interpolate delta angle to a rate ranging from say a SCROLL_MIN_RATE (not PITCH_MIN or MIN)
				//to SCROLL_NORMAL_RATE (when the delta angle is MAX_SCROLL_DELTA)
				stopSound(plate);
			}
			
			showTexts[plate]=false;
			invalidate();
			
			ret=true;
		}
		return ret;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		//Don't care
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		int plate= getPlateUnderPoint(e.getX(), e.getY());
		boolean ret=false;
		
		if (plate != NONE) {
			selectIconResourceIndexAtPoint(e.getX(), e.getY(), plate);
			ret=true;
		}
		return ret;
	}//onSingleTapUp()

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret= false;
		// After cleanup() the detector is null and every touch is ignored.
		if (gdetector==null) return ret;
		
		//before all other events check if touch is being released,
		//if so snap the plate that was being scrolled.
		if (event.getAction()==MotionEvent.ACTION_UP) {
			if (this.scrolledPlate!=NONE) {
				this.flingAnimator.snap(this.scrolledPlate);
				invalidate(); //needed because icon textes were not redrawn
			}
			this.scrolledPlate=NONE;
		}
		
		ret= gdetector.onTouchEvent(event);
		return ret;
	}//onTouchEvent()
	
	void setPlateSpinnerPage(PlateSpinnerPage ps) {
		this.ps=ps;
	}
	
	/**
	 * Called for instance when a plate is scrolled. 
	 * Starts the looping sound of the plate, or, if the plate already has a stream,
	 * sets its rate and resumes it if paused.
	 * @param plate the plate the sound is played for
	 * @param rate the playback rate
	 */
	void startSound(int plate, float rate) {
		// -1 means the plate has no stream. play() returns 0 on failure, and the id is then reset
		// to -1.
		if (plateStreamId[plate] == -1) {
			// A loop of -1 repeats forever. The stream is later paused and resumed rather than
			// replayed, and every plate uses sound index 0.
			plateStreamId[plate] = 
				this.soundPool.play(loadedPlateSoundId[0], 
									1.0f, 
									1.0f, 
									0, 
									-1, 
									rate);
			if (plateStreamId[plate] == 0) {
				plateStreamId[plate] = -1;
			}
			else {
				soundPlaying[plate]= true;
			}
		} 
		else {
			//resume and set frequency still could be optimized...
			soundPool.setRate(plateStreamId[plate], rate);
			if (!soundPlaying[plate]) {
				soundPool.resume(plateStreamId[plate]);
				soundPlaying[plate]=true;
			}
		}
	} 

	/**
	 * Stops the sound that are playing on the plate if there are any (i.e. pause the sound)
	 * 
	 * @param plate the plate under which we need to stop sound
	 */
	void stopSound(int plate) {
		// The stream id is kept after pausing, so startSound() resumes the same stream.
		if (plateStreamId[plate] != -1) {
			if (soundPlaying[plate])
				soundPool.pause(plateStreamId[plate]);
			soundPlaying[plate]=false;
		}
	}

	/**
	 * Changes the sound rate if there are sounds playing on the plate
	 * 
	 * @param plate the plate under which we need to change sound rate
	 * @param rate the new rate for the sound played under the plate
	 */
	void setSoundRate(int plate, float rate) {
		if (plateStreamId[plate] != -1) {
			soundPool.setRate(plateStreamId[plate], rate);
		}
	}

	public void cleanup() {
		gdetector= null;
		this.flingAnimator.stopAll();

		if (soundPool != null) {
			for (int i= 0; i < 3; i++) {
				soundPool.stop(plateStreamId[i]);
			}
			soundPool.release();
			soundPool= null;
		}
	}
	
	private class FlingAnimator {
		static final int MESSAGE_ANIMATE=1;
		static final float SNAP_SPEED=2.0f;
		/**
		 * These are click-snap steps in degrees per tick, one per plate.
		 */
		final float[] CLICK_SNAP_SPEED={8.0f,6.0f,5.0f};
		static final float SPEED_DEC=0.5f;
		private Handler handler= new Handler(){
			@Override
			public void handleMessage(Message msg) {
				boolean relayout=false;
				for (int i= 0; i < 3; i++) {
					if (!running[i]) continue;
					if (!snap[i]) {//RUNNING FLING...
						// A fling moves the angle by the velocity every tick and decays it by
						// SPEED_DEC. For example, 10 deg/tick takes 20 ticks (about 1 s at 50 ms)
						// and turns 105 degrees before snapping.
						if (-0.25f<=velocityOrSnapTo[i] && velocityOrSnapTo[i]<=0.25f) {//STOP IT...	
								// running is cleared before snap(i), so moveTo() sees the plate as
								// idle and can start it again toward the snap target.
								running[i]= false;
								snap(i);
						} else {//DO THE FLING...(just scroll simulation)
							relayout=true;
							angles[i]+=velocityOrSnapTo[i];
							if (velocityOrSnapTo[i]<0 )	velocityOrSnapTo[i]+=SPEED_DEC;
							else velocityOrSnapTo[i]-=SPEED_DEC;
						}//END STOP/DO FLING
					} else	{//SNAPPING NOW...
						float speed_value= 
							clickSnap[i] ? CLICK_SNAP_SPEED[i] : SNAP_SPEED;
						float delta=velocityOrSnapTo[i]-angles[i];
						// A snap steps by speed_value until it is within half a step, then lands
						// exactly. For example, SNAP_SPEED 2 from 23 to 30 goes 25, 27, 29, then
						// sets 30.
						if (-speed_value/2 <= delta && 
							delta <= speed_value/2) {//STOP IT...
								running[i]= false;
								snap[i]= false;
								angles[i]= velocityOrSnapTo[i]; 
								stopSound(i);
								
								//TODO: do an animation?
								showTexts[i]=true;
								
								//need to select the icon that is facing 90 degrees
								if (selectedIconIndexes[i]==NONE)
									selectIconResourceIndexAtScreenAngle(
										0,
										i);
								
								relayout=true; //needed because... it's the last time it's deaccelerating...
						} else {//DO THE SNAP (just scroll simulation)...
							relayout=true;
							if (velocityOrSnapTo[i]<angles[i]) {
								angles[i]-=speed_value;
							} else {
								angles[i]+=speed_value;
							}//END SNAP SIGN 
						}//END STOP/DO SNAP
					}//END IF-ELSE FLING-SNAP
				}//END FOR EVERY PLATE
				
				
				if (relayout) invalidate();
				//neccessary to start, continue and redraw even if last flinging iteration was executed
				//(so that layout is redrawn to see leveling of the plate).   
				boolean run= isRunning();
				// One delayed message is the single tick chain, and it is rearmed only while some
				// plate still runs and no tick was posted meanwhile, as moveTo does for a snap.
				if (run && !hasMessages(MESSAGE_ANIMATE)) sendEmptyMessageDelayed(MESSAGE_ANIMATE, PlateSpinnerConstants.ANIMATION_DELAY_MS);	
			}
		};

		/**
		 * This holds a velocity in deg/tick while snap[i] is false, and a target angle while
		 * snap[i] is true.
		 */
		float[] velocityOrSnapTo= new float[3];
		boolean[] running= new boolean[3];
		boolean[] snap= new boolean[3];
		boolean[] clickSnap=new boolean[3]; 
		
		public FlingAnimator() {
		}
		
		public void snap(int plate) {
			clickSnap[plate]=false;
			// The target is the nearest multiple of ICON_ANGLES. For example, with 30, angle 50
			// has remainder -10 and snaps to 60.
			moveTo(
				plate, 
				(float)(angles[plate]-Math.IEEEremainder(angles[plate], PlateSpinnerConstants.ICON_ANGLES[plate])));
		}//snap()
		
		public void clickSnapTo(int plate, float angle) {
			//final angle is reached with a faster click animation
			clickSnap[plate]=true;
			double remain= Math.IEEEremainder(angle, PlateSpinnerConstants.ICON_ANGLES[plate]);
			moveTo(
				plate, 
				(float)(angle - remain));
		}
		
		private void moveTo(int plate, float angle_to) {
			if (angle_to!=angles[plate]) {
				velocityOrSnapTo[plate]=angle_to;
				snap[plate]=true;
				startSound(plate, 1.0f);
				// The first tick is posted only when no plate was running, because otherwise a
				// chain already exists. running[plate] is set after the check so the check sees
				// the earlier state.
				if (!isRunning()) handler.sendEmptyMessage(MESSAGE_ANIMATE);
				running[plate] = true;
			} else stop(plate);
		}

		public void fling(float velo, int plate) {
			velocityOrSnapTo[plate] = velo;
			snap[plate] = false;
			startSound(plate, 1.2f);
			if (!isRunning()) {
				handler.sendEmptyMessage(MESSAGE_ANIMATE);
			}
			running[plate] = true;
		}//fling()

		public void stop(int plate) {
			stopSound(plate);
			running[plate] = snap[plate];
			if (!isRunning()) {
				handler.removeMessages(MESSAGE_ANIMATE);
			}
		}
		
		public void stopAll() {
			running[0]=running[1]=running[2]=false;
			handler.removeMessages(MESSAGE_ANIMATE);
		}

		public boolean isRunning() {
			return running[0] || running[1] || running[2];
		}
	}//class FlingAnimator
}
