/*
 * Runs the app's main screen. onCreate publishes process-wide statics, registers a connectivity
 * receiver, starts the command dispatcher and builds a page stack rooted at the plate spinner
 * page, with the options menu and a splash dialog laid over it. Key presses are routed to the
 * menu, to page-stack navigation, to the search and photo pages or to the music volume. Camera and
 * gallery results return through onActivityResult, which turns them into a file path and pushes a
 * send page for the recipe held by setPhotoRecipe and persisted through Storage. onDestroy runs
 * cleanup at most once, which stops queued work and commands and clears the statics that other
 * code reads.
 */
package com.elvivia.sparchef;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.google.android.maps.MapActivity;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.Dispatcher;
import com.elvivia.sparchef.apicom.Tags;
import com.elvivia.sparchef.apicom.object.GpsCoord;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.sparchef.view.FavoritesPage;
import com.elvivia.sparchef.view.OptionsMenu;
import com.elvivia.sparchef.view.PhotoPage;
import com.elvivia.sparchef.view.PhotoSendPage;
import com.elvivia.sparchef.view.RecipePage;
import com.elvivia.sparchef.view.SearchPage;
import com.elvivia.sparchef.view.SharedMap;
import com.elvivia.sparchef.view.ShoppingPage;
import com.elvivia.sparchef.view.platespinner.PlateSpinnerPage;
import com.elvivia.util.LogLevel;
import com.elvivia.util.Memory;
import com.elvivia.util.Network;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.io.File;
import java.io.IOException;

public class Application extends MapActivity
{
    public Tags tags;
    /**
     * Set to null in onCreate; nothing in this class fills it.
     */
    public GpsCoord[] sparCoords;
    
    public static final  String DEBUG_TAG = "SparChef";
    public static final   int DEBUG_LEVEL = 5;
    public static final boolean TEST_VERSION = false;
    
    /**
     * The two request codes only need to differ, so onActivityResult can tell a camera result from
     * a gallery one.
     */
    private static final int REQUEST_CODE_CAMERA = 42;
    private static final int REQUEST_CODE_GALLERY= 44;
    /**
     * Milliseconds before the splash dialog is dismissed.
     */
    private static final int SPLASH_DURATION = 2000;
    
    /**
     * These statics are set in onCreate; cleanup clears mainapp, context, resources and handler,
     * so code reading them after destroy gets null.
     */
    public static Application mainapp;
    public static Context context;
    public static Resources resources;
    public static Handler handler;
    public static LayoutInflater inflater;
    public static SharedMap map;
    private Network network;
    private PageStack pageStack;
    private OptionsMenu optionsMenu;
    private Dialog splashDialog;
    private AudioManager audioM;
    /**
     * Kept as a field because the camera writes into it and onActivityResult reads its path
     * afterwards.
     */
    private File photoFile;
    /**
     * Guards cleanup so a second onDestroy does not unregister the receiver or shut the dispatcher
     * down again.
     */
    private boolean cleanedup;
    private Dispatcher dispatcher;
    private Recipe photoRecipe;
        
    public interface StackedViewController
    {}
    
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        LogLevel.LOG_LEVEL = DEBUG_LEVEL;
        mainapp = this;
        context = getApplicationContext();
        inflater = getLayoutInflater();
        resources = getResources();
        // Bound to the main looper, so anything posted through it runs on the UI thread.
        handler = new Handler(context.getMainLooper());
        cleanedup = false;
        map = null;
        sparCoords = null;
        audioM = (AudioManager) getSystemService(AUDIO_SERVICE);
        tags = new Tags(getResources());
        network = new Network(context);
        context.registerReceiver(network,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        // The dispatcher must exist before Command.init receives it.
        dispatcher = new Dispatcher();
        Command.init(this, dispatcher);
        setContentView(R.layout.main);
        // findViewById only works after setContentView has inflated the main layout.
        pageStack = new PageStack((ViewSwitcher) findViewById(R.id.main));
        pageStack.enableAnimation();
        pageStack.setRootPage(new PlateSpinnerPage(this, pageStack));
        optionsMenu = new OptionsMenu(pageStack);
        // addContentView places the menu view on top of the page stack's layout instead of
        // replacing it.
        addContentView(optionsMenu.getView(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        View contentView = getLayoutInflater().inflate(R.layout.splash, null,
                false);
        splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        splashDialog.setContentView(contentView);
        // Not cancelable, so Back cannot close the splash; only the delayed dismiss or cleanup
        // does.
        splashDialog.setCancelable(false);
        splashDialog.show();
        // The root page is up, so the splash only stays for a short while.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                splashDialog.dismiss();
            }
        }, SPLASH_DURATION);
        // Tapping the splash image opens a store listing in a new task and finishes this activity.
        contentView
                .findViewById(R.id.img_redirect)
                .setOnClickListener(
                        new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                                marketIntent.setData(Uri.parse("market://details?id=hu.mobilab.android.spar"));
                                marketIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION
                                                | Intent.FLAG_ACTIVITY_NEW_TASK
                                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(marketIntent);
                                finish();
                            }
                        });
    }
    
    /**
     * Returns 1 on the root page, 3 on a recipe page and 2 on any other page; OptionsMenu.toggle
     * receives the number. The 3 in the initializer is always overwritten.
     */
    private int getMenuType()
    {
        int menuType = 3;
        if (pageStack.isRootPage()) // Recipes
            menuType = 1;
        else 
        {
            StackedPage page = pageStack.getCurrentPage();
            if (page instanceof RecipePage)
                menuType = 3;
            else
                menuType = 2;
        }
        return menuType;
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        boolean handled = false;
        // Back while the menu is showing goes to toggle rather than to navigation, so it never
        // pops the page behind the menu.
        if (keyCode == KeyEvent.KEYCODE_MENU
                || (keyCode == KeyEvent.KEYCODE_BACK && optionsMenu.isShowing()))
        {
            // Toggle Menu
            optionsMenu.toggle(getMenuType());
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_BACK && !pageStack.isRootPage())
        {
            // Navigate back
            StackedPage page = pageStack.getCurrentPage();
            // A visible delete layout on the favorites or shopping page is closed first, and only
            // the next Back press pops the page.
            if (page instanceof FavoritesPage && ((FavoritesPage)page).isDeleteLayoutVisible())
                ((FavoritesPage)page).hideDeleteLayout();
            else if (page instanceof ShoppingPage && ((ShoppingPage)page).isDeleteLayoutVisible())
                ((ShoppingPage)page).hideDeleteLayout();
            else
                pageStack.pop();
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_SEARCH)
        {
            // Open Search
            if (!(pageStack.getCurrentPage() instanceof SearchPage))
                pageStack.push(new SearchPage(pageStack));
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_CAMERA)
        {
            // Open photo page
            if (getPhotoRecipe() != null)
            {
                if (!(pageStack.getCurrentPage() instanceof PhotoPage))
                    pageStack.push(new PhotoPage(pageStack));
            }
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
        {
            // Volume keys always change the music stream, whatever stream the device would pick by
            // default, and show the system volume UI.
            audioM.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
            handled = true;
        }
        else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
        {
            audioM.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
            handled = true;
        }
        else
            handled = super.onKeyDown(keyCode, event);
        return handled;
    }
    
    public void startCamera()
    {
        Intent imageIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The same path is reused for every shot, so each new photo overwrites the last.
        photoFile = new File(Environment
                .getExternalStorageDirectory().getAbsolutePath() + "/tmp/sparchef.jpg");
        try {
            if (!photoFile.exists()) {
                photoFile.getParentFile().mkdirs();
                photoFile.createNewFile();
            }
        } catch (IOException e) {
            // A failure to create the file is only logged; the camera is still started with this
            // path.
            Log.e(DEBUG_TAG, "Application - startCamera - Could not create file.", e);
        }
        imageIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile( photoFile ));       

        startActivityForResult(imageIntent, REQUEST_CODE_CAMERA);
    }
    
    public void startGallery()
    {
        Intent imageIntent = new Intent();
        imageIntent.setType("image/*");
        imageIntent.setAction(Intent.ACTION_GET_CONTENT);

        startActivityForResult(Intent.createChooser(imageIntent, Application.resources.getString(R.string.chose_picture)),
                REQUEST_CODE_GALLERY);
    }
    
    /**
     * A photo from the camera or the gallery goes to the send page, for the photo recipe.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // Any request code other than the camera one is treated as a gallery pick, whose
            // content URI is resolved to a path; a null path pushes no page.
            String photo = requestCode == REQUEST_CODE_CAMERA ? photoFile.getAbsolutePath()
                    : getRealPathFromURI(data.getData());
            if (photo != null)
                pageStack.push(new PhotoSendPage(pageStack, photo, getPhotoRecipe()));
        }
    }
    
    public void startSharing(String title, String text)
    {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        share.putExtra(Intent.EXTRA_SUBJECT, title);
        startActivity(Intent.createChooser(share,
                resources.getString(R.string.dialog_sharing)));
    }
    
    public void startView(String url)
    {
        Intent viewIntent = new Intent();
        viewIntent.setAction(android.content.Intent.ACTION_VIEW);
        viewIntent.setData(Uri.parse(url));
        startActivity(viewIntent);
    }

    /**
     * Resolves a content URI to a file path through the media store DATA column, reading the first
     * row only. Returns null when the provider gives no row.
     */
    public String getRealPathFromURI(Uri contentUri)
    {
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery lets the activity manage the cursor's lifecycle, so it is not closed here.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        if (cursor == null || !cursor.moveToFirst())
            return null;
        // Throws if the provider's result lacks the DATA column.
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        return cursor.getString(column_index);
    }
    
    public Network getNetwork()
    {
        return network;
    }

    /**
     * Destructor, cleans after. 
     */
    @Override
    public void onDestroy()
    {
        // Cleanup happens before super.onDestroy, while the receiver and dispatcher are still
        // live.
        if (!cleanedup)
            cleanup();
        super.onDestroy();
        
        Memory.removeApplication();
    }
    
    private void cleanup()
    {
        cleanedup = true;
        // Removing the queued work drops the splash's delayed dismiss too, so it is dismissed here.
        splashDialog.dismiss();
        handler.removeCallbacksAndMessages(null);
        // Pending commands are cancelled before the dispatcher they run on is shut down.
        Command.cancelAll();
        dispatcher.shutdown();
        dispatcher = null;
        // The receiver is unregistered before its own cleanup, so it gets no broadcast afterwards.
        context.unregisterReceiver(network);
        network.cleanup();
        context = null;
        mainapp = null;
        resources = null;
        handler = null;
    }

    @Override
    protected boolean isRouteDisplayed()
    {
        // MapActivity requires this; no route is ever reported as shown.
        return false;
    }

    public void setPhotoRecipe(Recipe photoRecipe)
    {
        // Storage.putData ignores null, so passing null clears only this field and getPhotoRecipe
        // later reloads the stored recipe.
        this.photoRecipe = photoRecipe;
        Storage.putData(Storage.TYPE_PHOTO_RECIPE, photoRecipe);
    }

    public Recipe getPhotoRecipe()
    {
        // Falls back to the stored copy and caches it; returns null when nothing could be read.
        if (photoRecipe == null) // if application restart
            photoRecipe = (Recipe) Storage.getData(Storage.TYPE_PHOTO_RECIPE);
        return photoRecipe;
    }
}
