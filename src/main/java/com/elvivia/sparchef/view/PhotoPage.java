/*
 * Shows the photo layout inside a PageStack page; its one button opens a PhotoDialog.
 */
package com.elvivia.sparchef.view;

import android.view.View;
import android.widget.LinearLayout;

import com.elvivia.sparchef.Application;
import com.elvivia.sparchef.R;
import com.elvivia.widget.PageStack;
import com.elvivia.widget.StackedPage;

public class PhotoPage extends StackedPage implements View.OnClickListener {

	public PhotoPage(PageStack pageStack) {
		super(pageStack);
		// Inflating against the switcher with attachToRoot false applies the switcher's layout
		// parameters but leaves adding the view to the page stack.
		view = (LinearLayout) Application.inflater.inflate(R.layout.photo, pageStack.getSwitcher(), false);
		view.findViewById(R.id.btn_photo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btn_photo:
			new PhotoDialog();
			break;
		}
	}
}
