/*
 * Builds a hidden overlay from the options_menu layout that holds three alternative button groups,
 * and shows at most one of them each time it opens. The caller attaches getView() to its own
 * layout and calls toggle with a group number to open or close the overlay. Every button reports
 * to onClick, which pushes a page onto the shared PageStack or pops the top page. onClick then
 * calls toggle with the last stored type, so a click on the open menu also closes it.
 */
package com.elvivia.sparchef.view;

import android.view.View;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.widget.PageStack;

public class OptionsMenu implements View.OnClickListener {

	private View view;

	private View menu1;
	private View menu2;
	private View menu3;

	private  PageStack pageStack;
	private boolean showing;
	/**
	 * The type most recently passed to toggle or setType, defaulting to 1; onClick reuses it when
	 * it closes the menu.
	 */
	private int mType;

	/* INITIALIZE OPTIONS MENU */
	public OptionsMenu(PageStack pageStack) {
		this.pageStack = pageStack;
		showing = false;
		mType = 1;

		// Inflated with no parent, so it appears only once the caller adds getView() to a layout;
		// it starts GONE until the first toggle.
		view = Application.inflater.inflate(R.layout.options_menu, null, false);
		view.setVisibility(View.GONE);

		menu1 = view.findViewById(R.id.menu1);
		menu2 = view.findViewById(R.id.menu2);
		menu3 = view.findViewById(R.id.menu3);

		// The top view has no case in onClick, so a click on it only runs toggle(mType), which
		// closes the menu while it is showing.
		view.findViewById(R.id.top).setOnClickListener(this);

		/* ALL BUTTONS */
		view.findViewById(R.id.menu).setOnClickListener(this);
		view.findViewById(R.id.favorites).setOnClickListener(this);
		view.findViewById(R.id.favorites2).setOnClickListener(this);
		view.findViewById(R.id.shopping_list).setOnClickListener(this);
		view.findViewById(R.id.shopping_list2).setOnClickListener(this);
		view.findViewById(R.id.shopping_list3).setOnClickListener(this);
		view.findViewById(R.id.search).setOnClickListener(this);
		view.findViewById(R.id.search2).setOnClickListener(this);
		view.findViewById(R.id.spar).setOnClickListener(this);
		view.findViewById(R.id.spar2).setOnClickListener(this);
		view.findViewById(R.id.spar3).setOnClickListener(this);
		view.findViewById(R.id.help).setOnClickListener(this);
		view.findViewById(R.id.help2).setOnClickListener(this);
		view.findViewById(R.id.back).setOnClickListener(this);
		view.findViewById(R.id.back3).setOnClickListener(this);
		view.findViewById(R.id.wine).setOnClickListener(this);
		view.findViewById(R.id.photo).setOnClickListener(this);
	}

	/* TOGGLE OPTIONS MENU */
	public void toggle(int type) {
		mType = type;

		// All three groups are hidden first so that at most one is visible; a type other than 1, 2
		// or 3 shows the overlay with no group in it.
		menu1.setVisibility(View.GONE);
		menu2.setVisibility(View.GONE);
		menu3.setVisibility(View.GONE);

		if (!showing) {
			showing = true;
			switch (type) {
			case 1:
				menu1.setVisibility(View.VISIBLE);
				break;
			case 2:
				menu2.setVisibility(View.VISIBLE);
				break;
			case 3:
				menu3.setVisibility(View.VISIBLE);
			}
			view.setVisibility(View.VISIBLE);
		} else {
			showing = false;
			view.setVisibility(View.GONE);
		}
	}

	/* CHECK IF OPTIONS MENU IS SHOWING */
	public boolean isShowing() {
		return showing;
	}

	/* RETURN OPTIONS MENU */
	public View getView() {
		return view;
	}

	/* SET MENU TYPE */
	public void setType(int type) {
		// Only changes which group a later toggle from onClick would show; visibility stays as it
		// is.
		mType = type;
	}

/*
 * BUTTONS
 */
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		/* FAVORITES */
		case R.id.favorites:
		case R.id.favorites2:
			pageStack.push(new FavoritesPage(pageStack));
			break;
		/* SHOPPING_LIST */
		case R.id.shopping_list:
		case R.id.shopping_list2:
		case R.id.shopping_list3:
			pageStack.push(new ShoppingPage(pageStack));
			break;
		/* SEARCH */
		case R.id.search:
		case R.id.search2:
			pageStack.push(new SearchPage(pageStack));
			break;
		/* SPAR */
		case R.id.spar:
		case R.id.spar2:
		case R.id.spar3:
			pageStack.push(new SparPage(pageStack));
			break;
		/* HELP */
		case R.id.help:
		case R.id.help2:
			pageStack.push(new HelpPage(pageStack));
			break;
		/* BACK */
		case R.id.back:
		case R.id.back3:
			pageStack.pop();
			break;
		/* WINE */
		case R.id.wine:
			// Acts only when the top page is a RecipePage; on any other page this click just
			// closes the menu.
			if (pageStack.getCurrentPage() instanceof RecipePage)
				((RecipePage) pageStack.getCurrentPage()).showWinePage();
			break;
		/* PHOTO */
		case R.id.photo:
			pageStack.push(new PhotoPage(pageStack));
			break;
		}
		// Runs after every click, including ids with no case, and flips the showing state; since
		// the buttons sit inside the open overlay, this normally closes it.
		toggle(mType);
	}
}
