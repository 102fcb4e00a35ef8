/*
 * Provides a search text field that sends the keyboard's search action to the attached SearchPage
 * and clears its text when a press lands near the right edge. setSearchPage must be called before
 * the search action fires, because onEditorAction calls sp directly. Any other touch requests the
 * soft keyboard before default EditText handling runs.
 */
package com.elvivia.sparchef.view;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.elvivia.sparchef.Application;

public class PhotoEditText extends EditText {

	private SearchPage sp;
	/**
	 * An elapsedRealtime time in milliseconds; touches are swallowed while it lies in the future,
	 * and the initial value of 0 never does.
	 */
	private long clearFilterTouched;

	public PhotoEditText(Context context) {
		super(context);
		clearFilterTouched = 0;
	}

	public PhotoEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		clearFilterTouched = 0;
	}

	public PhotoEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		clearFilterTouched = 0;
	}

	void setSearchPage(SearchPage sp) {
		this.sp = sp;
	}

	void closeKeyboard() {
		InputMethodManager imm = (InputMethodManager) Application.context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	@Override
    public void onEditorAction(int actionCode) {
        // Only the search action is handled here: the keyboard is closed first, then the current
        // text is passed on; every other action gets default handling.
        if (actionCode == EditorInfo.IME_ACTION_SEARCH) {
        	closeKeyboard();
        	sp.search(getText().toString());
        } else {
            super.onEditorAction(actionCode);
        }
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean editTextConsumedTouch;
	    float density = getContext().getResources().getDisplayMetrics().density;
	    // A 33dp strip converted to pixels and rounded; for example, density 2.0 gives 33 * 2 +
	    // 0.5 = 66.5, which becomes 66 px.
	    int clearFilterPressThreshold = (int) (33 * density + 0.5f);

	    if (clearFilterTouched > SystemClock.elapsedRealtime())
	        editTextConsumedTouch = true; /* pretend we handled this so we don't get an invalid button click feedback */
	    else if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > getMeasuredWidth() - clearFilterPressThreshold) {
	        // a touch on the right edge clears the text
	        setText("");
	        editTextConsumedTouch = true;
	    } else {
	    	
	    	// Ordinary touches ask for the soft keyboard implicitly before the default EditText
	    	// handling.
	    	InputMethodManager imm = (InputMethodManager) Application.context.getSystemService(Context.INPUT_METHOD_SERVICE);
	    	imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

	        editTextConsumedTouch = super.onTouchEvent(event);
	    }
	    return editTextConsumedTouch;
	}
}
