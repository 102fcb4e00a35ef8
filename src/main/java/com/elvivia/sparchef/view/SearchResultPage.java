/*
 * Results page: sends a search or a main-page search, shows the returned recipes through a
 * SearchAdapter, and offers three checkboxes that act as mutually exclusive sort choices.
 * dispatcherResponse retries retryable failures, and otherwise shows an error dialog, a no-hits
 * dialog followed by a return to the previous page, or the list with its hit count. One cancel tag
 * is shared by the search commands and all image loads of the adapter, so hiding or destroying the
 * page cancels everything it started.
 */
package com.elvivia.sparchef.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.apicom.APIComException;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.DispatcherResponse;
import com.elvivia.sparchef.apicom.Tags;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.sparchef.apicom.object.Recipes;
import com.elvivia.util.LogLevel;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.util.ArrayList;
import java.util.HashSet;

public class SearchResultPage extends StackedPage implements CompoundButton.OnCheckedChangeListener, DispatcherResponse {
    /**
     * Tag on the search command and on the adapter's image commands, cancelled as one group in
     * onHide and onDestroy.
     */
    private Object cancelTag = Command.nextSequence();

    private HashSet<Integer> filters;

    private SearchAdapter searchAdapter;

    private CheckBox alphabetical;
    private CheckBox rating;
    private CheckBox hard;

    // ===========================================================
    // Constructors
    // ===========================================================

    public SearchResultPage(PageStack pageStack) {
        super(pageStack);

        view = (LinearLayout)Application.inflater.inflate(R.layout.search_results, pageStack.getSwitcher(), false);

        alphabetical = (CheckBox)view.findViewById(R.id.btn_alphabetical);
        rating = (CheckBox)view.findViewById(R.id.btn_rating);
        hard = (CheckBox)view.findViewById(R.id.btn_hard);

        alphabetical.setOnCheckedChangeListener(this);
        rating.setOnCheckedChangeListener(this);
        hard.setOnCheckedChangeListener(this);

        // The empty view appears while the adapter has no rows.
        ListView results = (ListView)view.findViewById(R.id.list);
        results.setEmptyView(view.findViewById(R.id.empty));

        searchAdapter = new SearchAdapter(this.cancelTag, this);
        results.setAdapter(searchAdapter);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onCheckedChanged(CompoundButton view, boolean checked) {
        // Checking one sort box unchecks the other two before the adapter sorts.
        if(checked) {
            switch(view.getId()) {
                case R.id.btn_alphabetical:
                    // Each setChecked(false) calls back here with checked false, but the box just
                    // checked is still checked, so the original order is not restored in between.
                    rating.setChecked(false);
                    hard.setChecked(false);

                    searchAdapter.sortByAlphabet();
                    break;
                case R.id.btn_rating:
                    alphabetical.setChecked(false);
                    hard.setChecked(false);

                    searchAdapter.sortByRate();
                    break;
                case R.id.btn_hard:
                    rating.setChecked(false);
                    alphabetical.setChecked(false);

                    searchAdapter.sortByHard();
                    break;
            }
        } else {
            // Unchecking the last checked box brings back the order from before the first sort.
            if(!alphabetical.isChecked() && !hard.isChecked() && !rating.isChecked())
                searchAdapter.sortOriginal();
        }
    }

    @Override
    public void onHide() {
        Command.cancel(this.cancelTag);
        super.onHide();
    }

    @Override
    public void onDestroy() {
        Command.cancel(this.cancelTag);
        super.onDestroy();
    }

    // ===========================================================
    // Methods
    // ===========================================================

    void search(String query, HashSet<Integer> filters) {
        // The same set object that the search page keeps changing.
        this.filters = filters;

        new Command.Builder()
        .setImportant()
        .setCaller(this)
        .setHandler(Application.handler)
        .setCancelTag(this.cancelTag)
        .build().search(query, filters);
    }

    /**
     * The three ids fill the header's label and two icons before the request is sent.
     */
    public void mainPageSearch(int plate1, int plate2, int plate3) {
        ((TextView)this.view.findViewById(R.id.txt_hard_any)).setText(Application.mainapp.tags.getIdoNameByApiTagId(plate1));
        ((ImageView)this.view.findViewById(R.id.img_type)).setImageResource(Tags.getIconByApiTagId(plate2));
        ((ImageView)this.view.findViewById(R.id.img_ingredient)).setImageResource(Tags.getIconByApiTagId(plate3));

        new Command.Builder()
        .setImportant()
        .setCaller(this)
        .setHandler(Application.handler)
        .setCancelTag(this.cancelTag)
        .build().mainPageSearch(plate1, plate2, plate3);
    }

    @Override
    public void dispatcherResponse(Object response, final Command cmd, Object userData) {
        if(response instanceof APIComException) {
            // Resent up to a try count of 3 when the failure is retryable; otherwise the user gets
            // a connection error dialog.
            if((cmd.getTryCount() < 3) && ((APIComException)response).isRetryable())
                cmd.resend();
            else {
                if(LogLevel.isLoggable(Log.WARN))
                    Log.w("SparChef", "SearchResultPage - dispatcherResponse - failed with exception:" + response);

                new AlertDialog.Builder(Application.mainapp).setIcon(R.drawable.icon_alert)
                .setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) { }
                    })
                    .setTitle(R.string.error_connection).setMessage(R.string.error_connection_txt).show();

                // Shown so a failed search does not leave a blank page.
                view.findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);
            }
        } else if(response instanceof Recipes) {
            final String zeroResult = ((Recipes) response).getZeroResult();

            // A non-null zero-result text from the server means no hits: it is shown in a dialog
            // and the page goes back.
            if(zeroResult != null) {
                new AlertDialog.Builder(Application.mainapp).setIcon(R.drawable.icon_alert)
                .setNegativeButton(R.string.label_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) { }
                })
                .setTitle(R.string.label_no_hits).setMessage(zeroResult).show();

                this.prevPage();
            } else {
                final ArrayList<Recipe> recipes = ((Recipes) response).getRecipes();

                // An empty list is not handed to the adapter; the empty text is shown instead, and
                // the count below reads 0.
                if(!recipes.isEmpty())
                    searchAdapter.setData((Recipes) response);
                else
                    view.findViewById(R.id.txt_empty).setVisibility(View.VISIBLE);

                ((TextView)this.view.findViewById(R.id.num_hits)).setText(String.valueOf(recipes.size()));
                this.view.findViewById(R.id.txt_hits).setVisibility(View.VISIBLE);
            }
        }
    }

}
