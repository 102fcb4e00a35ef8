/*
 * Search screen that collects query text and a set of filter ids and opens a results page. Each
 * filter button adds or removes its own integer id in the filters set and shows the matching
 * active or inactive icon. After every click the filtering button is enabled only if at least one
 * filter is selected. search() creates a SearchResultPage, starts its request with the text and
 * the filters, and pushes it onto the page stack.
 */
package com.elvivia.sparchef.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.util.HashSet;

public class SearchPage extends StackedPage implements View.OnClickListener {
    /**
     * Button that runs the search; its enabled state follows whether any filter is selected.
     */
    private View filtering;

    /**
     * Filter ids selected now. The same set object is handed to each results page, so later
     * toggles also change the set that page holds.
     */
    private HashSet<Integer> filters = new HashSet<Integer>();

    // ===========================================================
    // Constructors
    // ===========================================================

    public SearchPage(PageStack pageStack) {
        super(pageStack);

        // Inflated against the stack's switcher for layout parameters but not attached to it; the
        // page stack shows it.
        view = (LinearLayout)Application.inflater.inflate(R.layout.search, pageStack.getSwitcher(), false);

        SearchEditText searchText = (SearchEditText)view.findViewById(R.id.edit_search);
        // Lets the text field call search() from its search area and search key.
        searchText.setSearchPage(this);

        filtering = view.findViewById(R.id.btn_filtering);
        filtering.setOnClickListener(this);
        view.findViewById(R.id.btn_sugarfree).setOnClickListener(this);
        view.findViewById(R.id.btn_pulp).setOnClickListener(this);
        view.findViewById(R.id.btn_lowfat).setOnClickListener(this);
        view.findViewById(R.id.btn_vega).setOnClickListener(this);
        view.findViewById(R.id.btn_glutenfree).setOnClickListener(this);
        view.findViewById(R.id.btn_lactosefree).setOnClickListener(this);
        view.findViewById(R.id.btn_lowcarb).setOnClickListener(this);
        view.findViewById(R.id.btn_blogger).setOnClickListener(this);
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public void onClick(View view) {
        switch(view.getId()) {
            case R.id.btn_filtering:
                // The filtering button runs the same search as the text field, with the text typed
                // so far.
                SearchEditText searchText = (SearchEditText)this.view.findViewById(R.id.edit_search);

                search(searchText.getText().toString());
                break;
            case R.id.btn_sugarfree:
                final ImageView sugarfree = (ImageView)this.view.findViewById(R.id.filter_sugarfree);

                // Each filter follows one pattern: a second click on the same button removes the
                // id and dims the icon again.
                if(filters.contains(14)) {
                    filters.remove(14);
                    sugarfree.setImageResource(R.drawable.icon_filter_sugarfree_inactive);
                } else {
                    filters.add(14);
                    sugarfree.setImageResource(R.drawable.icon_filter_sugarfree);
                }
                break;
            case R.id.btn_pulp:
                final ImageView pulp = (ImageView)this.view.findViewById(R.id.filter_pulp);

                if(filters.contains(15)) {
                    filters.remove(15);
                    pulp.setImageResource(R.drawable.icon_filter_pulp_inactive);
                } else {
                    filters.add(15);
                    pulp.setImageResource(R.drawable.icon_filter_pulp);
                }
                break;
            case R.id.btn_lowfat:
                final ImageView lowfat = (ImageView)this.view.findViewById(R.id.filter_lowfat);

                if(filters.contains(16)) {
                    filters.remove(16);
                    lowfat.setImageResource(R.drawable.icon_filter_lowfat_inactive);
                } else {
                    filters.add(16);
                    lowfat.setImageResource(R.drawable.icon_filter_lowfat);
                }
                break;
            case R.id.btn_vega:
                final ImageView vega = (ImageView)this.view.findViewById(R.id.filter_vega);

                if(filters.contains(17)) {
                    filters.remove(17);
                    vega.setImageResource(R.drawable.icon_filter_vega_inactive);
                } else {
                    filters.add(17);
                    vega.setImageResource(R.drawable.icon_filter_vega);
                }
                break;
            case R.id.btn_glutenfree:
                final ImageView glutenfree = (ImageView)this.view.findViewById(R.id.filter_glutenfree);

                if(filters.contains(20)) {
                    filters.remove(20);
                    glutenfree.setImageResource(R.drawable.icon_filter_glutenfree_inactive);
                } else {
                    filters.add(20);
                    glutenfree.setImageResource(R.drawable.icon_filter_glutenfree);
                }
                break;
            case R.id.btn_lactosefree:
                final ImageView lactosefree = (ImageView)this.view.findViewById(R.id.filter_lactosefree);

                if(filters.contains(21)) {
                    filters.remove(21);
                    lactosefree.setImageResource(R.drawable.icon_filter_lactosefree_inactive);
                } else {
                    filters.add(21);
                    lactosefree.setImageResource(R.drawable.icon_filter_lactosefree);
                }
                break;
            case R.id.btn_lowcarb:
                final ImageView lowcarb = (ImageView)this.view.findViewById(R.id.filter_lowcarb);

                if(filters.contains(18)) {
                    filters.remove(18);
                    lowcarb.setImageResource(R.drawable.icon_filter_lowcarb_inactive);
                } else {
                    filters.add(18);
                    lowcarb.setImageResource(R.drawable.icon_filter_lowcarb);
                }
                break;
            case R.id.btn_blogger:
                final ImageView blogger = (ImageView)this.view.findViewById(R.id.filter_blogger);

                if(filters.contains(784)) {
                    filters.remove(784);
                    blogger.setImageResource(R.drawable.icon_filter_blogger_inactive);
                } else {
                    filters.add(784);
                    blogger.setImageResource(R.drawable.icon_filter_blogger);
                }
                break;
        }

        // Runs after every click, the filtering button's included.
        if(filters.isEmpty())
            filtering.setEnabled(false);
        else
            filtering.setEnabled(true);
    }

    // ===========================================================
    // Methods
    // ===========================================================

    void search(String query) {
        // A new results page for each search; its request starts before the page is pushed.
        SearchResultPage results = new SearchResultPage(this.getPageStack());
        results.search(query, this.filters);

        this.getPageStack().push(results);
    }

}
