/*
 * Dialog for one recipe that adds it to favourites or the shopping list, or shares it. The
 * constructor shows the dialog at once and wires the three buttons. Each click does its action and
 * then dismisses the dialog.
 */
package com.elvivia.sparchef.view;

import android.app.Dialog;
import android.view.View;
import android.widget.Toast;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.sparchef.Storage;
import com.elvivia.sparchef.apicom.object.Recipe;

import java.util.HashSet;

public class ShareDialog implements View.OnClickListener {
	private Recipe recipe;
	private Dialog dialog;
	
	public ShareDialog(Recipe recipe) {
		this.recipe = recipe; 
		
		this.dialog = new Dialog(Application.mainapp, R.style.Dialog);
		// The content must be set before findViewById can find the buttons.
		this.dialog.setContentView(R.layout.dialog_share);
		this.dialog.show();
		
		this.dialog.findViewById(R.id.dialog_favorites).setOnClickListener(this);
		this.dialog.findViewById(R.id.dialog_shopping_list).setOnClickListener(this);
		this.dialog.findViewById(R.id.dialog_share).setOnClickListener(this);
	}
	
	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.dialog_favorites:
			@SuppressWarnings("unchecked")
			HashSet<Recipe> favorites = (HashSet<Recipe>)Storage.getData(Storage.TYPE_FAVORITES);
			
			if(favorites == null)
				favorites = new HashSet<Recipe>(1);
			
			favorites.add(recipe);
			
			Storage.putData(Storage.TYPE_FAVORITES, favorites);
			
			Toast.makeText(Application.mainapp, R.string.popup_added_favorites, Toast.LENGTH_SHORT).show();
			break;
		case R.id.dialog_shopping_list:
			@SuppressWarnings("unchecked")
			HashSet<Recipe> shopping_list = (HashSet<Recipe>)Storage.getData(Storage.TYPE_SHOPPING_LIST);
			
			if(shopping_list == null)
				shopping_list = new HashSet<Recipe>(1);
			
			shopping_list.add(recipe);
			
			Storage.putData(Storage.TYPE_SHOPPING_LIST, shopping_list);
			
			Toast.makeText(Application.mainapp, R.string.popup_added_shopping_list, Toast.LENGTH_SHORT).show();
			break;
		case R.id.dialog_share:
			// The shared link is the static base URL string with the recipe id appended.
			Application.mainapp.startSharing(recipe.getName(), Application.resources.getString(R.string.url_static_base) + recipe.getId());
			break;
		}

		// Any click, handled or not, closes the dialog.
		this.dialog.dismiss();
	}
	
}
