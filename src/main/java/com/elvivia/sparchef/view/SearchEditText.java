/*
 * Search text field that also works as three touch areas: a tap near its right edge runs the
 * search, a tap just left of that clears the text, and any other touch opens the soft keyboard.
 * The keyboard's search action runs the search as well. Searches go to the SearchPage given
 * through setSearchPage.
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

public class SearchEditText extends EditText {
    /**
     * Uptime in milliseconds until which touches are swallowed after a search or clear tap; 0
     * means no block.
     */
    private long clearFilterTouched = 0;

    /**
     * Must be set before a search tap or search key, since both call it.
     */
    private SearchPage searchPage;

    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SearchEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // ===========================================================
    // Getters & Setters
    // ===========================================================

    void setSearchPage(SearchPage searchPage) {
        this.searchPage = searchPage;
    }

    // ===========================================================
    // Methods for/from SuperClass/Interfaces
    // ===========================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float scale = this.getContext().getResources().getDisplayMetrics().density;
        // Converts 33 dp to pixels, rounded: at density 2.0, 33*2+0.5=66.5 gives 66.
        final int LEFT_DP = (int) (33 * scale + 0.5f);

        // For 500 ms after a search or clear tap, every touch event, including the rest of that
        // gesture, is used up here and never reaches the field.
        if(clearFilterTouched > SystemClock.elapsedRealtime())
            return true;
        else if(event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > this.getMeasuredWidth() - LEFT_DP) {
            clearFilterTouched = SystemClock.elapsedRealtime() + 500;

            closeKeyboard();
            this.searchPage.search(this.getText().toString());

            return true;
        } else if(event.getAction() == MotionEvent.ACTION_DOWN && event.getX() > this.getMeasuredWidth() - LEFT_DP*2) {
            clearFilterTouched = SystemClock.elapsedRealtime() + 500;
            this.setText("");

            return true;
        } else {
            // Any other touch asks for the keyboard and then gets the field's normal handling.
            InputMethodManager inputMgr = (InputMethodManager)Application.context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMgr.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT);

            return super.onTouchEvent(event);
        }
    }

    @Override
    public void onEditorAction(int action) {
        // check which action was taken on the keyboard
        if(action == EditorInfo.IME_ACTION_SEARCH) {
            // fire search for the entered text
            closeKeyboard();
            this.searchPage.search(this.getText().toString());
        } else {
            // Other keyboard actions keep the default handling.
            super.onEditorAction(action);
        }
    }

    // ===========================================================
    // Methods
    // ===========================================================

    void closeKeyboard() {
        final InputMethodManager imm = (InputMethodManager)Application.context.getSystemService(Context.INPUT_METHOD_SERVICE);

        // HIDE_NOT_ALWAYS leaves a keyboard that the user opened explicitly on screen.
        imm.hideSoftInputFromWindow(this.getApplicationWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
