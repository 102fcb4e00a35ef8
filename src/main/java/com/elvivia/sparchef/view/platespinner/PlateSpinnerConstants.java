package com.elvivia.sparchef.view.platespinner;

/**
 * Geometry of the original plate artwork in px. PlateSpinnerResources multiplies these by its
 * scale factor when it loads the bitmaps.
 */
public class PlateSpinnerConstants {
    
    /** the original plate circle radius in px */
    static final float ORIG_R = 675.0f;
    /** the original plates bottom margin in px */
    static final float ORIG_BOTTOM_MARGIN = 30.0f;
    /** the original plate text or icon bottom margin is ICON_TEXT_ORIG_BOTTOM_MARGIN or ICON_ORIG_BOTTOM_MARGIN */
    static final float ICON_TEXT_ORIG_BOTTOM_MARGIN = 12.0f, ICON_ORIG_BOTTOM_MARGIN = 6.0f;

    
    static final int PLATE_EDGE_DELTA = 2;                                          /*< the bitmap contains 2px virtual blank on both sides */
    static final float PLATE_EDGE_ORIG_THICKNESS = ORIG_BOTTOM_MARGIN;              /*< [in px] the original plate edge thickness with the blank margins */
    static final float PLATE_EDGE_TEXT_ORIG_DELTA_H = 6.0f;                         /*< [in px] the original distance of the plate text above the plate edge bottom */
    static final float[][] PLATE_FLARE_ORIG_DELTA = {{-253.0f, 247.0f},{-300.0f, 419.0f} ,{-302f, 595f}};                     /*< IN PIXELS, deltas between the flare left/top and the inner/outer plate circle center */
    static final float[][] PLATE_SHADOW_ORIG_DELTA = {{-30, 35}, {-36, 43}, {-47, 50}};                                    /*< IN PIXELS, deltas between the shadow left/top and the inner/outer plate circle center */
    static final float SHADER_SCALE_X = 1.05f;                                                      /*< the shader will be a bit larger than the icon bitmap, this is the scale factor of the shaders */
    
    static final long ANIMATION_DELAY_MS = 50;
    /**
     * PlateSpinnerResources puts the circle centre above the view top at -h * R_DELTA. For
     * example, with h 451 the centre y is -202.95.
     */
    static final float R_DELTA = 0.45f;
    /**
     * One entry per plate, indexed by plate 0..2, like ICON_ANGLES and the delta tables above.
     */
    static final float ICON_SCALE[] = {1.10f, 1.10f, 1.10f};
    static final float ICON_ANGLES[] = {21f, 18.f, 40.0f/3.0f};
    
    /**
     * IEEEremainder rounds the quotient to the nearest integer, so the result may be negative. For
     * example, 90/21 = 4.29 rounds to 4, giving 6; 90/18 = 5, giving 0; 90/(40/3) = 6.75 rounds to
     * 7, giving -3.33.
     */
    static final float ICON_DELTA_2_90_ANGLES[] = {(float) Math.IEEEremainder(90.0, ICON_ANGLES[0]), (float) Math.IEEEremainder(90.0, ICON_ANGLES[1]), (float) Math.IEEEremainder(90.0, ICON_ANGLES[2])};
}
