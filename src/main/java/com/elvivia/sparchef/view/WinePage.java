package com.elvivia.sparchef.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.sparchef.apicom.object.Wine;
import com.elvivia.sparchef.apicom.object.Wines;
import com.elvivia.util.ImageHelper;
import com.elvivia.util.LogLevel;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.util.ArrayList;

/**
 * A page regarding the specific wines of a dish.
 *
 */
public class WinePage extends StackedPage implements DispatcherResponse  {
    
    /** unique id to safely cancel pending messages to the dispatcher */
    private Object cancelTag = Command.nextSequence();

    /** the ids of the wines to display */
    private ArrayList<Integer> wineIds;
    
    /** imageview to display the dish image */
    private ImageView dishView;

    /** adapter for the wines' data */
    private WineAdapter wineAdapter;

    /**
     * Create and initialize the wine page
     *
     * @param stack    This item represents where this page will reside on a stack
     * @param recipe   The recipe whose wines are shown
     */
    public WinePage(PageStack stack, Recipe recipe) {
        // Both requests below share cancelTag, so a single Command.cancel(cancelTag) drops the
        // wine list and the image request together.
        super(stack);
        // These values are used as positions in the full wine list returned by getWines(-1), not
        // matched against any field of a Wine; each must be a valid index into that list.
        wineIds = recipe.getWines();
        
        view = new FrameLayout(Application.inflater.getContext());
        Application.inflater.inflate(R.layout.wines, view, true);
        dishView = (ImageView) view.findViewById(R.id.img_dish);
        ListView list = (ListView) view.findViewById(R.id.list);
        list.setEmptyView(view.findViewById(R.id.empty));
        wineAdapter = new WineAdapter(cancelTag);
        list.setAdapter(wineAdapter);
        
        // fill in dish title
        ((TextView) view.findViewById(R.id.name_dish)).setText(recipe.getName());
        // fill in rating
        ((RatingBar) view.findViewById(R.id.rating)).setRating(recipe.getRate());
        // fill in hardness
        ((RatingBar) view.findViewById(R.id.hard)).setRating(recipe.getHardValue());

        // read all wines
        new Command.Builder()
                .setCaller(this)
                .setHandler(Application.handler)
                .setImportant()
                .setCancelTag(cancelTag)
                .build().getWines(-1);
        
        // fill image
        new Command.Builder()
            .setCaller(this)
            .setHandler(Application.handler)
            .setCancelTag(cancelTag)
            .build().getBigImage(recipe.getId(), recipe.getDishImage());
    }
    
    
    /**
     * Handles replies to both commands sent from the constructor. They may arrive in either order,
     * so each reply is told apart only by the type of result.
     */
    public void dispatcherResponse(Object result, Command cmd, Object userData) {
        
        if (result instanceof APIComException) {
            // A retryable failure is resent while fewer than three tries have been made; returning
            // here keeps the error dialog from showing on an attempt that is being retried.
            if(cmd.getTryCount() < 3 && ((APIComException) result).isRetryable()){
                cmd.resend();
                return;
            }
            
            if(LogLevel.isLoggable(Log.WARN)) Log.w("SparChef", "WinePage - dispatcherResponse - failed with exception:" + result);
            
            // there was an error
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                // Empty on purpose: the OK button only has to dismiss the dialog.
                public void onClick(DialogInterface dialog, int which) {}
            };
            
            new AlertDialog.Builder(Application.mainapp)
            .setIcon(R.drawable.icon_alert)
            .setNegativeButton(R.string.label_ok, click)
            .setTitle(R.string.error_connection)
            .setMessage(R.string.error_connection_txt).show();
            return;
        }
        
        if (result instanceof Wines) {
            // here we have loaded wine list
            // so pick the ones belonging to this dish
            
            ArrayList<Wine> allWines = ((Wines) result).getWines();
            ArrayList<Wine> currentWines = new ArrayList<Wine>();
            // An id outside the bounds of allWines throws IndexOutOfBoundsException here, and the
            // list is left unset.
            for (int i : wineIds) {
                currentWines.add(allWines.get(i));
            }
            wineAdapter.setData(currentWines);
            
            return;
        }
        
        if (result instanceof Bitmap) {
            // The dish image is shown with corners rounded by a radius of 16.
            dishView.setImageBitmap(ImageHelper.getRoundedCornerBitmap((Bitmap) result, 16));
            return;
        }
        
    }

    @Override
    public void onHide() {
        // Pending requests are cancelled as soon as the page is hidden, so a late reply never
        // updates or opens a dialog over a page that is no longer shown.
        Command.cancel(cancelTag);
        super.onHide();
    }
    
    @Override
    public void onDestroy() {        
        Command.cancel(cancelTag); // clear any outstanding requests so they don't get sent a dead handler message later
        super.onDestroy();
    }
    
}
