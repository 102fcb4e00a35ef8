/*
 * Shows the stored favorite recipes sorted by name, opens a recipe page on tap, and lets the user
 * mark and delete favorites. The edit button toggles checkbox mode and the delete bar, and the
 * delete button drops marked recipes and writes the remaining set back to Storage. The adapter's
 * image requests share this page's cancel tag, so hiding or destroying the page cancels them.
 */
package com.elvivia.sparchef.view;

import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.Storage;
import com.elvivia.sparchef.apicom.Command;
import com.elvivia.sparchef.apicom.object.Recipe;
import com.elvivia.util.LogLevel;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

public class FavoritesPage extends StackedPage implements View.OnClickListener {
	private Object cancelTag;
	private FavoritesAdapter adapter;
	
	public FavoritesPage(final PageStack stack) {
		super(stack);
		cancelTag = Command.nextSequence();
		view = (LinearLayout) Application.inflater.inflate(R.layout.favorites_shopping_list, stack.getSwitcher(), false);
		((TextView) view.findViewById(R.id.title)).setText(R.string.header_favorites);
		view.findViewById(R.id.edit).setOnClickListener(this);
		view.findViewById(R.id.delete).setOnClickListener(this);

		ListView list = (ListView) view.findViewById(R.id.list);
		list.setEmptyView(view.findViewById(R.id.empty));
		adapter = new FavoritesAdapter(cancelTag, this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				nextPage(new RecipePage(stack, (int) id));
			}
		});
		
		Object data = Storage.getData(Storage.TYPE_FAVORITES);
		if (LogLevel.isLoggable(Log.INFO))
			Log.i("SparChef", "FavoritesPage - data:"+data);
		// Favorites are stored as a set, which has no order, so each load copies them to a list
		// and sorts it case-insensitively by name.
		if (data != null && data instanceof HashSet) {
			ArrayList<Recipe> recipes = new ArrayList<Recipe>((HashSet<Recipe>) data);
			Collections.sort(recipes, new Comparator<Recipe>() {

				@Override
				public int compare(Recipe lhs, Recipe rhs) {
					return lhs.getName().compareToIgnoreCase(rhs.getName());
				}
			});
			adapter.setData(recipes);
		}
	}

	/**
	 * Flips the enabled state rather than setting it, so it relies on the adapter calling it
	 * exactly once per change between no marked rows and some.
	 */
	public void toggleDelete() {
		View delete = view.findViewById(R.id.delete);
		delete.setEnabled( !delete.isEnabled() );
	}

	public boolean isDeleteLayoutVisible() {
		return view.findViewById(R.id.layout_delete).getVisibility() == View.VISIBLE;
	}

	/**
	 * Hides the delete checkboxes and collapses the delete layout.
	 */
	public void hideDeleteLayout() {
		adapter.toggleCheckBox();
		view.findViewById(R.id.layout_delete).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		View delete = view.findViewById(R.id.layout_delete);
		switch (v.getId()) {
		case R.id.edit :
			adapter.toggleCheckBox();
			delete.setVisibility(delete.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			break;
		case R.id.delete :
			adapter.toggleCheckBox();
			delete.setVisibility(View.GONE);
			delete.setEnabled(false);
			
			ArrayList<Recipe> recipes = adapter.getData();
			// After removing index i, the next element shifts into i, so i-- makes the loop look
			// at it again. For example, with rows 2 and 3 marked, removing 2 steps back so the old
			// row 3 is checked at index 2.
			for (int i = 0; i < recipes.size(); i++) {
				if (recipes.get(i).isMarkedForDelete())
					recipes.remove(i--);
			}

			adapter.setData(recipes);
			
			Storage.putData(Storage.TYPE_FAVORITES, new HashSet<Recipe>(recipes));
			break;
		}
	}

	@Override
	public void onHide() {
		Command.cancel(cancelTag);
		super.onHide();
	}

	@Override
	public void onDestroy() {
		Command.cancel(cancelTag);
		super.onDestroy();
	}
}
