/*
 * Base for pages held by a PageStack. Each page starts hidden, and onShow and onHide flip that
 * flag. It holds a content view and an optional header, and nextPage and prevPage forward to the
 * stack's push and pop. onDestroy empties both view groups and drops all references, so afterwards
 * getView, getHeader and getPageStack return null.
 */
package com.elvivia.widget;

import android.view.View;
import android.view.ViewGroup;

public abstract class StackedPage {
  private PageStack pageStack;
  protected ViewGroup view;
  protected View header;
  private boolean hidden = true;

  public StackedPage(PageStack stack) {
    pageStack = stack;
  }

  public void onShow() {
    this.hidden = false;
  }

  public void onHide() {
   this.hidden = true;
  }

  public void onDestroy() {
    if (view != null)
      view.removeAllViews();
    // Only a header that is a ViewGroup has children to remove.
    if (header != null && header instanceof ViewGroup)
      ((ViewGroup) header).removeAllViews();
    pageStack = null;
    view = null;
    header = null;
  }

  public View getHeader() {
    return header;
  }

  public ViewGroup getView() {
    return view;
  }

  public StackedPage prevPage() {
    return pageStack.pop();
  }

  public void nextPage(StackedPage page) {
    pageStack.push(page);
  }

  public PageStack getPageStack() {
    return pageStack;
  }

  public boolean isHidden() {
    return hidden;
  }

  public boolean isVisible() {
    return !hidden;
  }
}
