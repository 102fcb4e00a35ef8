package com.elvivia.sparchef.view.platespinner;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.Tags;

/**
 * Holds the scaled bitmaps and the layout geometry of the three plates. All fields other than
 * those set in the constructor are valid only after preLoad has run. Arrays indexed by plate
 * assume exactly three plates, so Tags.PLATE_ICON_RESOURCES needs at least three rows.
 */
class PlateSpinnerResources {
       
    // assign the canvas
    int orig_w, orig_h;
    int w, h;
    float scale;
    
    // and the center of the transformed circle
    float circleCenterX, circleCenterY;
    
    // rect for plate arc original bottom
    RectF plateArcTargetRect;
    
    // velocity calculations
    float flingVelocityScale;
    
    // px of the plate edge width
    float plateEdgeThickness;
    
    // icon heights added on plateEdgeBottom
    float iconBottomMargin, iconTextBottomMargin;
    
    
    // bitmap vectors
    Bitmap[] edgeB;
    float[] edgeBottom;
    float[][] plateEdgeVector;
    
    Bitmap[] shaderB;
    float[][] shaderVector;
    
    Bitmap[] plateTextB;
    float[][] plateTextVector;
    
    Bitmap[] flareB;
    float[][] flareVector;
    
    RectF[][] iconRect;
    float[][][] iconVector;
    Bitmap[][] icons;
    float[][] iconTextY;
    
    Bitmap[] shadowB;
    Rect[] shadowSourceRect;
    RectF[] shadowTargetRect;

    RectF[] plateEdgeRect;
    
        
    
    /**
     * Fields used while preloading
     */
    private Context context;
    /**
     * Anti-aliasing and bitmap filtering smooth the manual rescaling done in copyScaledBitmap.
     */
    Paint bmpP;
    private BitmapFactory.Options bmfo, bmfo_scale_down;
    
    /**
     * BITMAP copy helpers
     */
    private static final float BITMAP_COPY_ALLOWANCE = 5;
    
    
    /** 
     * @param context   Is used for getting res for bitmap loading. 
     */
    public PlateSpinnerResources(Context context) {
        
        //create up Bitmap and Paint
        this.context = context;
        bmpP = new Paint();
        bmpP.setAntiAlias(true);
        bmpP.setFilterBitmap(true);
        
        
        
        
        bmfo = new BitmapFactory.Options();
        // Decoded at native pixel size; all scaling is done afterwards by multiplying by scale.
        bmfo.inScaled = false;
        bmfo.inDither = true;                     // OUTCOMMENT THIS ON TESTING
        
        bmfo_scale_down = new BitmapFactory.Options();
        // inDensity 3 with inTargetDensity 1 decodes at one third of the size, so a 300px-wide
        // drawable loads 100px wide. scale is then applied on top of that reduced size.
        bmfo_scale_down.inScaled = true;          /*< scale down the bitmaps while loading */
        bmfo_scale_down.inDensity = 3;
        bmfo_scale_down.inTargetDensity = 1;
        bmfo_scale_down.inDither = true;          // OUTCOMMENT THIS ON TESTING
     
        
        
        edgeB = new Bitmap[3];
        shaderB = new Bitmap[3];
        plateTextB = new Bitmap[3];
        flareB = new Bitmap[3];
        shadowB = new Bitmap[3];        
        icons = new Bitmap[Tags.PLATE_ICON_RESOURCES.length][];
        
        edgeBottom = new float[3];
        shadowSourceRect = new Rect[3];
        shadowTargetRect = new RectF[3];
        flareVector = new float[3][2];
        plateEdgeVector = new float[3][2];
        plateTextVector = new float[3][2];
        plateEdgeRect = new RectF[3];
        shaderVector = new float[3][2];
        iconVector = new float[3][][];
        iconTextY = new float[3][];
        iconRect = new RectF[3][];

        for (int plate_idx = 0; plate_idx < 3; plate_idx++) {
            iconVector[plate_idx] = new float[Tags.PLATE_ICON_RESOURCES[plate_idx].length][2];
            iconTextY[plate_idx] = new float[Tags.PLATE_ICON_RESOURCES[plate_idx].length];
            iconRect[plate_idx] = new RectF[Tags.PLATE_ICON_RESOURCES[plate_idx].length];
        }
    }
    
    
    /**
     * Preloads/creates all needed resource: Bitmaps, vectors, etc...
     * @param p_c Paint for measure text size
     * @param iconTextOrigSize The original size of the icon text without scaling
     */
    public void preLoad(int view_w, int view_h, float iconTextOrigSize, Paint p_c) {
        // The preCalc steps below depend on this order: the arc needs scale, h and circleCenterX;
        // edges, texts and shaders need edgeBottom; shaders and icons need plateEdgeThickness;
        // icons need the icon margins.
        Resources res = context.getResources();
        // assign the canvas
        w = orig_w = view_w;
        // orig_h keeps the view height. h is reduced below by the scaled bottom margin.
        h = orig_h = view_h;
        
        // calc scale
        scale = ((h * 1.45f) / PlateSpinnerConstants.ORIG_R);
        // assign the new height of view (substract white space of circle bottom)
        scale = (h - scale * PlateSpinnerConstants.ORIG_BOTTOM_MARGIN) * 1.45f / PlateSpinnerConstants.ORIG_R;
        // change h once again according to new scale
        h = (int) (h - scale * PlateSpinnerConstants.ORIG_BOTTOM_MARGIN);
        
        // assign the center of the transformed circle
        circleCenterX = w / 2.0f;
        // Example with view_h 480: the first scale is 480*1.45/675 = 1.031; the second is
        // (480-30.9)*1.45/675 = 0.965; h becomes (int)(480-28.9) = 451; this centre y is -451*0.45
        // = -202.95.
        circleCenterY = -h * PlateSpinnerConstants.R_DELTA;
        
        // set plate edge bottoms
        edgeBottom[0] = h / 3.0f;
        // The three plates stack in equal thirds of the reduced h, for example 150.33, 300.67 and
        // 451 for h 451.
        edgeBottom[1] = 2.0f * h / 3.0f;
        edgeBottom[2] = h;

        
        // Must come before the next two lines, because iconBottomMargin reads the text size set
        // here.
        p_c.setTextSize(scale * iconTextOrigSize);
        iconTextBottomMargin = scale * PlateSpinnerConstants.ICON_TEXT_ORIG_BOTTOM_MARGIN;
        iconBottomMargin = scale * PlateSpinnerConstants.ICON_ORIG_BOTTOM_MARGIN + iconTextBottomMargin + p_c.getTextSize();
        
        // set flingVelocity scale
        flingVelocityScale = 2.3999999f / w;
        
        // set plateEdgeThickness 
        plateEdgeThickness = scale * PlateSpinnerConstants.PLATE_EDGE_ORIG_THICKNESS;
        

        // Arc -----------------------------------------------------------------------------------
        // calculate the arc of the original circle (the screen will be this part of the circle)
        preCalcPlateArc();      
        

        
        // Edges ---------------------------------------------------------------------------------
        edgeB[0] = BitmapFactory.decodeResource(res, R.drawable.img_szegely_ido, bmfo_scale_down);
        edgeB[1] = BitmapFactory.decodeResource(res, R.drawable.img_szegely_fogasok, bmfo_scale_down);
        edgeB[2] = BitmapFactory.decodeResource(res, R.drawable.img_szegely_alapanyagok, bmfo_scale_down);
        // calculate the vectors and drawrects of the plate edges and scale the bitmap
        preCalcPlateEdges();
        
        
        
        // Shader --------------------------------------------------------------------------------
        // it needs no special bmfo
        shaderB[0] = BitmapFactory.decodeResource(res, R.drawable.icon_bg_ido_selected, bmfo);
        shaderB[1] = BitmapFactory.decodeResource(res, R.drawable.icon_bg_fogasok_selected, bmfo);
        shaderB[2] = BitmapFactory.decodeResource(res, R.drawable.icon_bg_alapanyagok_selected, bmfo);
        // calculate the vectors of the shaders and scale the bitmap
        preCalcShaders();

        
        
        // Plate Texts ---------------------------------------------------------------------------
        // it needs no special bmfo
        plateTextB[0] = BitmapFactory.decodeResource(res, R.drawable.img_szegely_felirat_ido, bmfo);
        plateTextB[1] = BitmapFactory.decodeResource(res, R.drawable.img_szegely_felirat_fogasok, bmfo);
        plateTextB[2] = BitmapFactory.decodeResource(res, R.drawable.img_szegely_felirat_alapanyagok, bmfo);
        // calculate the vectors of the plate texts and scale the bitmap
        preCalcPlateTexts();
        
        
        
        // Flares --------------------------------------------------------------------------------
        // register Flare bitmaps with scaler bmfo
        flareB[0] = BitmapFactory.decodeResource(res, R.drawable.img_spinner_feny_ido, bmfo_scale_down);
        flareB[1] = BitmapFactory.decodeResource(res, R.drawable.img_spinner_feny_fogasok, bmfo_scale_down);
        flareB[2] = BitmapFactory.decodeResource(res, R.drawable.img_spinner_feny_alapanyagok, bmfo_scale_down);
        // calculate the vectors of the flares and scale the bitmap
        preCalcPlateFlares();
        
        
        
        // Shadows -------------------------------------------------------------------------------
        // register shadow bitmaps
        shadowB[0] = BitmapFactory.decodeResource(res, R.drawable.bg_plate_shadow_ido_kicsi_fele, bmfo);
        shadowB[1] = BitmapFactory.decodeResource(res, R.drawable.bg_plate_shadow_fogasok_kicsi_fele, bmfo);
        shadowB[2] = BitmapFactory.decodeResource(res, R.drawable.bg_plate_shadow_alapanyagok_kicsi_fele, bmfo);
        // calculate the draw rects of the shadows
        preCalcPlateShadows();
        
        

        // Icons ---------------------------------------------------------------------------------
        // register up bitmaps
        for (int plate_idx = 0; plate_idx < Tags.PLATE_ICON_RESOURCES.length; plate_idx++) {
            icons[plate_idx] = new Bitmap[Tags.PLATE_ICON_RESOURCES[plate_idx].length];
            for (int tag_idx = 0; tag_idx < Tags.PLATE_ICON_RESOURCES[plate_idx].length; tag_idx++) {
                icons[plate_idx][tag_idx] = BitmapFactory.decodeResource(res, Tags.PLATE_ICON_RESOURCES[plate_idx][tag_idx], bmfo_scale_down);
            }
        } 
        // calculate the vectors of the icons and scale the bitmaps
        preCalcIcons();
        
    }
    
    
    /**
     * Scale the flare bitmaps in accordance with the resizing rate of the circle
     * and also calculate their starting point vectors.
     */
    private void preCalcPlateFlares() {

        int bw, bh;
        float bws, bhs;

        for (int plate_idx = 0; plate_idx < 3; plate_idx++) {
            bw = flareB[plate_idx].getWidth();
            bh = flareB[plate_idx].getHeight();
            /* RESCALED sizes */
            bws = bw * scale;
            bhs = bh * scale;

            // move vectors to new start point
            flareVector[plate_idx][0] = circleCenterX + PlateSpinnerConstants.PLATE_FLARE_ORIG_DELTA[plate_idx][0] * scale;
            flareVector[plate_idx][1] = circleCenterY + PlateSpinnerConstants.PLATE_FLARE_ORIG_DELTA[plate_idx][1] * scale;

            // and copy bitmaps with new rescaled inside
            flareB[plate_idx] = copyScaledBitmap(flareB[plate_idx], bw, bh, bws, bhs);
        }
    }
    
    /**
     * Calculate the target rect of the scaled plate circle.
     */
    private void preCalcPlateArc() {
        float r = scale * PlateSpinnerConstants.ORIG_R;
        // The rect's width is twice the scaled radius (r = 0.965*675 = 651.2 for the example
        // above), and its bottom edge sits 2px above h.
        plateArcTargetRect = new RectF(circleCenterX - r, h - 2 * r, circleCenterX + r, h - 2);
        
    }

    /**
     * Scale the edge bitmaps in accordance with the resizing rate of the circle
     * and also calculate their starting point vectors.
     */
    private void preCalcPlateEdges() {
        int bw, bh;
        float orig_x, orig_y, bws, bhs;
        for (int plate_idx = 0; plate_idx < 3; plate_idx++) {
            /* ORIGINAL sizes */
            bw = edgeB[plate_idx].getWidth();
            bh = edgeB[plate_idx].getHeight();
            /* RESCALED sizes */
            bws = bw * scale;
            bhs = bh * scale;
            /* RESCLAED alignment */
            orig_x =  circleCenterX - bws / 2.0f;
            // Each edge bitmap is centred horizontally, with its bottom resting on that plate's
            // edgeBottom.
            orig_y = edgeBottom[plate_idx] - bhs;
            
            plateEdgeVector[plate_idx][0] = orig_x;
            plateEdgeVector[plate_idx][1] = orig_y;
            plateEdgeRect[plate_idx] = new RectF(orig_x, orig_y, orig_x + bws, orig_y + bhs);
            
            // copyScaledBitmap recycles the old bitmap, so the array slot must be reassigned to
            // the copy.
            edgeB[plate_idx] = copyScaledBitmap(edgeB[plate_idx], bw, bh, bws, bhs);
        }
    }    
    
    
    /**
     * Scale the text bitmaps in accordance with the resizing rate of the circle
     * and also calculate their starting point vectors.
     */
    private void preCalcPlateTexts() {
        int bw, bh;
        float orig_x, orig_y, bws, bhs;
        for (int plate_idx = 0; plate_idx < 3; plate_idx++) {
            /* ORIGINAL sizes */
            bw = plateTextB[plate_idx].getWidth();
            bh = plateTextB[plate_idx].getHeight();
            /* RESCALED sizes */
            bws = bw * scale;
            bhs = bh * scale;
            /* RESCLAED alignment */
            orig_x =  circleCenterX - bws / 2.0f;
            // Each text bitmap's bottom sits 6 original px (scaled) above the plate's edge bottom.
            orig_y = edgeBottom[plate_idx] - PlateSpinnerConstants.PLATE_EDGE_TEXT_ORIG_DELTA_H * scale - bhs;
            
            plateTextVector[plate_idx][0] = orig_x;
            plateTextVector[plate_idx][1] = orig_y;
            
            plateTextB[plate_idx] = copyScaledBitmap(plateTextB[plate_idx], bw, bh, bws, bhs);
        }
    }
    

    /**
     * Scale the icon background shader bitmaps in accordance with the resizing rate of the circle
     * and also calculate their starting point vectors.
     */
    private void preCalcShaders() {
        int bw, bh;
        float orig_x, orig_y, bws, bhs;
        for (int plate_idx = 0; plate_idx < 3; plate_idx++) {
            /* ORIGINAL sizes */
            bw = shaderB[plate_idx].getWidth();
            bh = shaderB[plate_idx].getHeight();
            /* RESCALED sizes */
            bws = bw * scale * PlateSpinnerConstants.ICON_SCALE[plate_idx] * PlateSpinnerConstants.SHADER_SCALE_X;
            // The height ignores the bitmap and spans the band from the previous plate's bottom to
            // this one. Plate 0 starts at -10, so with h 451 it is 160.33 tall while plate 1 is
            // 150.33.
            bhs = edgeBottom[plate_idx] - (plate_idx == 0 ? -10.0f : edgeBottom[plate_idx - 1]);
            /* RESCLAED alignment */
            orig_x =  circleCenterX - bws / 2.0f;
            // Shifted up by half the edge thickness, so the band ends in the middle of the plate
            // edge.
            orig_y = edgeBottom[plate_idx] - plateEdgeThickness / 2f - bhs;
            
            shaderVector[plate_idx][0] = orig_x;
            shaderVector[plate_idx][1] = orig_y;
            
            shaderB[plate_idx] = copyScaledBitmap(shaderB[plate_idx], bw, bh, bws, bhs);
        }        
    }
    
    /**
     * Scale the tag bitmaps in accordance with the resizing rate of the circle
     * and also calculate their starting point vectors.
     */
    private void preCalcIcons() {
        int bw, bh;
        float orig_x, orig_y, bws, bhs;
        for (int plate_idx = 0; plate_idx < 3; plate_idx++) {
            for (int tag_idx = 0; tag_idx < Tags.PLATE_ICON_RESOURCES[plate_idx].length; tag_idx++) {
                /* ORIGINAL sizes */
                bw = icons[plate_idx][tag_idx].getWidth();
                bh = icons[plate_idx][tag_idx].getHeight();
                /* RESCALED sizes */
                bws = bw * scale * PlateSpinnerConstants.ICON_SCALE[plate_idx];
                bhs = bh * scale * PlateSpinnerConstants.ICON_SCALE[plate_idx];
                /* RESCLAED alignment */
                orig_x =  circleCenterX - bws / 2.0f;
                // The icon's bottom sits above the plate edge and the icon margin, which already
                // includes room for the text line.
                orig_y = edgeBottom[plate_idx] - plateEdgeThickness - iconBottomMargin - bhs;
                
                iconVector[plate_idx][tag_idx][0] = orig_x;
                iconVector[plate_idx][tag_idx][1] = orig_y;
                
                iconRect[plate_idx][tag_idx] = new RectF(orig_x, orig_y, orig_x + bws, orig_y + bhs);
                
                // The icon text is placed lower than the icon, just above the plate edge by the
                // text margin.
                iconTextY[plate_idx][tag_idx] = edgeBottom[plate_idx] - plateEdgeThickness - iconTextBottomMargin;

                icons[plate_idx][tag_idx] = copyScaledBitmap(icons[plate_idx][tag_idx], bw, bh, bws, bhs);
            }
        }        
    }

    /**
     * Calculate the source and target rects of the plate shadow bitmaps
     * in accordance with the resizing rate of the circle.
     */
    private void preCalcPlateShadows() {
        int bw, bh;
        float bws, bhs;
        float orig_x, orig_y;

        for (int plate_idx = 0; plate_idx < 3; plate_idx++) {
            bw = shadowB[plate_idx].getWidth();
            bh = shadowB[plate_idx].getHeight();

            /* RESCALED sizes */
            bws = bw * scale;
            bhs = bh * scale;

            // Shadows are not copied. Their full-size bitmap is kept, and scaling happens when it
            // is drawn from the source rect into the target rect.
            orig_x = circleCenterX - bws / 2f
                    + PlateSpinnerConstants.PLATE_SHADOW_ORIG_DELTA[plate_idx][0] * scale;
            orig_y = circleCenterY + PlateSpinnerConstants.PLATE_SHADOW_ORIG_DELTA[plate_idx][1] * scale;

            shadowSourceRect[plate_idx] = new Rect(0, 0, bw, bh);
            shadowTargetRect[plate_idx] = new RectF(orig_x, orig_y, orig_x + bws, orig_y + bhs);
        }
    }
        
    
    /**
     * Scale a bitmap in accordance with the given resizing rates
     * 
     * @param orig
     *            Bitmap to copy and resize
     * @param target
     *            Bitmap to draw on
     * @param src_w
     *            Width of bitmap to copy from
     * @param src_h
     *            Height of bitmap to copy from
     * @param dest_w
     *            Width to scale to
     * @param dest_h
     *            Height to scale to
     * @param begin_x
     *            Draw point left
     * @param begin_y
     *            Draw point top
     * @param recycle_orig
     *            Should the original bitmap bre removed
     */
    private void copyScaledBitmap(Bitmap orig, Bitmap target, int src_w, int src_h, float dest_w, float dest_h, float begin_x, float begin_y, boolean recycle_orig) {
        // Draws orig scaled into dst on target. When recycle_orig is true, orig must not be used
        // after this call.
        Canvas c = new Canvas(target);
        Rect src = new Rect(0, 0, src_w, src_h);
        RectF dst = new RectF(begin_x, begin_y, begin_x + dest_w, begin_y + dest_h);
        c.drawBitmap(orig, src, dst, bmpP);
        if (recycle_orig) orig.recycle();
    }

    /**
     * Scale a bitmap in accordance with the given resizing rates
     * 
     * @param orig
     *            Bitmap to copy and resize, it is recycled
     * @param src_w
     *            Width of bitmap to copy from
     * @param src_h
     *            Height of bitmap to copy from
     * @param dest_w
     *            Width to scale to
     * @param dest_h
     *            Height to scale to
     * @return the new scaled bitmap
     */
    private Bitmap copyScaledBitmap(Bitmap orig, int src_w, int src_h, float dest_w, float dest_h) {
        Bitmap ret;
        Bitmap.Config conf = orig.getConfig();

        // getConfig returns null for bitmaps whose internal format is not a public Config, so
        // ARGB_8888 is used instead.
        if(conf == null) conf = Bitmap.Config.ARGB_8888;
        // The 5px allowance keeps the integer-sized bitmap at least as large as the float area
        // drawn into it. For example, a dest_w of 99.7 gives a 104px-wide bitmap.
        ret = Bitmap.createBitmap((int) (dest_w + BITMAP_COPY_ALLOWANCE), (int) (dest_h + BITMAP_COPY_ALLOWANCE), conf);
        // The original is recycled here; the caller has to replace every reference to it with the
        // returned bitmap.
        copyScaledBitmap(orig, ret, src_w, src_h, dest_w, dest_h, 0f, 0f, true);

        return ret;
    }

    
}
