/*
 * Shows the stored shopping list sorted by name, lets a tap expand or collapse a recipe's
 * ingredient amounts, and lets the user mark recipes and delete them. The constructor copies the
 * stored set into one ArrayList that the adapter, the item click listener and the delete branch
 * all share, so removals made through adapter.getData() are seen by the listener as well.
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

/***
 * <p>ShoppingPage.java</p>
 * 
 * <p>This handles the Shopping List</p>
 * 
 * <p>The user sees the stored list of recipes, sorted by name, and can 
 * expand each one to see the amounts of its ingredients</p>
 */
public class ShoppingPage extends StackedPage implements View.OnClickListener {
	
	private ShoppingAdapter adapter;
	/**
	 * The same tag is handed to the adapter, so cancelling it here also drops the adapter's
	 * pending thumbnail requests.
	 */
	private Object cancelTag = Command.nextSequence();
	
	public ShoppingPage(PageStack container) {
		super(container);
		view = (LinearLayout)Application.inflater.inflate(R.layout.favorites_shopping_list, container.getSwitcher(), false);
		((TextView)view.findViewById(R.id.title)).setText(R.string.header_shopping_list);
		view.findViewById(R.id.edit).setOnClickListener(this);
		view.findViewById(R.id.delete).setOnClickListener(this);
		
		ListView list = (ListView)view.findViewById(R.id.list);
		list.setEmptyView(view.findViewById(R.id.empty));
		adapter = new ShoppingAdapter(cancelTag, this);
		list.setAdapter(adapter);
		
		Object data = Storage.getData(Storage.TYPE_SHOPPING_LIST);
		if(LogLevel.isLoggable(Log.INFO)) Log.i("SparChef", "ShoppingPage - data:" + data);
		// Null or any other type leaves the adapter empty and sets no click listener, so only the
		// empty view shows.
		if(data != null && data instanceof HashSet<?>) {
			final ArrayList<Recipe> recipes = new ArrayList<Recipe>((HashSet<Recipe>)data);
			Collections.sort(recipes, new Comparator<Recipe>() {
				@Override
				public int compare(Recipe recipe0, Recipe recipe1) {
					return recipe0.getName().compareToIgnoreCase(recipe1.getName());
				}
			});
			adapter.setData(recipes);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View view, int position, long id) {
					if(!recipes.get(position).isShowingAmounts()) {
						recipes.get(position).setShowingAmounts(true);
						// addAmounts appends the amounts layout as the row's last child, which is
						// why the collapse branch removes the child at getChildCount() - 1.
						ShoppingAdapter.addAmounts((LinearLayout)view, recipes.get(position));
					} else {
						recipes.get(position).setShowingAmounts(false);
						((LinearLayout)view).removeViewAt(((LinearLayout)view).getChildCount()-1);
					}
				}
			});
		}
	}
	
	/**
	 * Flips rather than sets the state, so it stays correct only while the adapter calls it once
	 * for each change between zero and one marked recipes.
	 */
	public void toggleDelete() {
		View deleteButton = view.findViewById(R.id.delete);
		deleteButton.setEnabled(!deleteButton.isEnabled());
	}
	
	public boolean isDeleteLayoutVisible() {
		View deleteLayout = view.findViewById(R.id.layout_delete);
		return deleteLayout.getVisibility() == View.VISIBLE;
	}
	
	public void hideDeleteLayout() {
		// toggleCheckBox flips the mode, so this hides the checkboxes only when they were showing,
		// as they are while isDeleteLayoutVisible returns true.
		adapter.toggleCheckBox();
		View deleteLayout = view.findViewById(R.id.layout_delete);
		deleteLayout.setVisibility(View.GONE);
	}
	
	@Override
	public void onClick(View view) {
		View deleteLayout = this.view.findViewById(R.id.layout_delete);
		switch(view.getId()) {

		case R.id.edit:
			adapter.toggleCheckBox();
			deleteLayout.setVisibility(deleteLayout.getVisibility() == View.GONE ? View.VISIBLE : View.GONE);
			break;
			
		case R.id.delete:
			adapter.toggleCheckBox();
			deleteLayout.setVisibility(View.GONE);
			deleteLayout.setEnabled(false);
			ArrayList<Recipe> listRecipes = adapter.getData();
			for(int i = 0; i < listRecipes.size(); i++) {
				if(listRecipes.get(i).isMarkedForDelete()) {
					// Stepping i back rechecks the same index; with recipes at 1 and 2 marked,
					// removing 1 shifts the old 2 into 1, and i returns to 1 to find it.
					listRecipes.remove(i--);
				}
			}
			adapter.setData(listRecipes);
			Storage.putData(Storage.TYPE_SHOPPING_LIST, new HashSet<Recipe>(listRecipes)); //This isn't a deep copy but it should suffice.
			break;
			
		}	
	}

	@Override
	public void onHide() {
		// Drops the requests still pending under this page's tag before the page hides.
		Command.cancel(cancelTag);
		super.onHide();	
	}
	
	
	@Override
	public void onDestroy() {
		Command.cancel(cancelTag);
		super.onDestroy();	
	}

}
