/*
 * Navigation stack of StackedPage objects shown through a ViewSwitcher that holds at most two
 * children: the one on screen (viewPage) and the slot the next view is drawn into (drawPage). push
 * hides the current top, shows the new page, and calls switchTo to place its view and flip the
 * switcher. pop destroys the top and re-shows the page below. The page at index 0 is the root; pop
 * never removes it, and truncate destroys everything above it. When animation is on, slide
 * directions are set before each flip, and destruction is deferred until the slide has finished.
 */
package com.elvivia.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.ViewSwitcher;

import com.elvivia.util.container.Stack;

public class PageStack {
  private static final int ANIMATION_DURATION = 300;
  // view switching pair(switcher will always have at maximum 2 children: drawPage and view page)
  private ViewSwitcher switcher = null;
  /**
   * Always 0 and 1 in some order; switchPages swaps them.
   */
  private int drawPage, viewPage; // indexes for switcher children
  // page stack
  private Stack<StackedPage> pages;
  // animation flag
  private boolean isAnimated = false;

  private PageStack(int capacity) {
    pages = new Stack<StackedPage>(capacity);
  }

  /**
   * On an empty stack, the root view replaces switcher child 0 and is shown. Otherwise only stack
   * entry 0 is replaced: the switcher view is left alone and onShow is not called.
   */
  public void setRootPage(StackedPage root_page) {
    if (pages.isEmpty()) {
      if (switcher.getChildAt(0) != null)
        switcher.removeViewAt(0);
      switcher.addView(root_page.getView(), 0);
      pages.push(root_page);
      root_page.onShow();
    } else
      pages.set(0, root_page);
  }

  public void push(StackedPage page) {
    if (page == null)
      return;
    try {
      if (pages.peek().isVisible())
        pages.peek().onHide();
    } catch (ArrayIndexOutOfBoundsException e) {}

    if (isAnimated) {
      switcher.setInAnimation(AnimationCollection.inFromRightAnimation(ANIMATION_DURATION));
      switcher.setOutAnimation(AnimationCollection.outToLeftAnimation(ANIMATION_DURATION));
    }
    pages.push(page);
    if (page.isHidden())
      page.onShow();
    switchTo();
  }

  public StackedPage pop() {
    StackedPage ret = null;
    // With only the root left, nothing happens and null is returned.
    if (pages.size() != 1) {
      ret = pages.pop();
      if (isAnimated) {
        switcher.setInAnimation(AnimationCollection.inFromLeftAnimation(ANIMATION_DURATION));
        switcher.setOutAnimation(AnimationCollection.outToRightAnimation(ANIMATION_DURATION));
        final StackedPage page = ret;
        // Destroying after 350 ms keeps the outgoing view filled while its 300 ms slide runs.
        switcher.postDelayed(new Runnable() {

          @Override
          public void run() {
            page.onDestroy();
          }
        }, ANIMATION_DURATION + 50);
      } else
        ret.onDestroy();
      if (pages.peek().isHidden())
        pages.peek().onShow();
      switchTo();
    }
    return ret;
  }

  public boolean isRootPage() {
    return pages.size() == 1;
  }

  public StackedPage getCurrentPage() {
    return pages.peek();
  }

  public ViewSwitcher getSwitcher() {
    return switcher;
  }

  private void switchPages() {
    int tmp = drawPage;
    drawPage = viewPage;
    viewPage = tmp;
  }

  /**
   * Trace from the start (draw 1, view 0, root at child 0). The first push adds at 1, calls
   * showNext, and swaps to draw 0, view 1. The next push removes child 0, so the old child 1
   * shifts down to index 0. The swap puts draw back at 1 to match, then the view is added at 1 and
   * the indexes swap again.
   */
  private void switchTo() {
    if (switcher.getChildAt(drawPage) != null) {
      switcher.removeViewAt(drawPage);
      // Removing index 0 shifted the remaining child to index 0, so the index roles must follow
      // it.
      if (drawPage == 0)
        switchPages();
    }
    switcher.addView(pages.peek().getView(), drawPage);
    if (drawPage == 1)
      switcher.showNext();
    else
      switcher.showPrevious();
    switchPages();
  }

  public int size() {
    return pages.size();
  }

  /**
   * Removes pages from the top down to index 1, destroying each one immediately or after the
   * animation delay. The root is shown again only when is_active is true.
   */
  public void truncate(boolean is_active) {
    if (pages.size() == 1)
      return;
    for (int i = pages.size() - 1; i > 0; i--) {
      if (isAnimated) {
        final StackedPage page = pages.get(i);
        switcher.postDelayed(new Runnable() {

          @Override
          public void run() {
            page.onDestroy();

          }
        }, ANIMATION_DURATION + 50);
      } else
        pages.get(i).onDestroy();
      pages.remove(i);
    }
    if (isAnimated) {
      switcher.setInAnimation(AnimationCollection.inFromLeftAnimation(ANIMATION_DURATION));
      switcher.setOutAnimation(AnimationCollection.outToRightAnimation(ANIMATION_DURATION));
    }
    if (is_active && (pages.peek().isHidden()))
      pages.peek().onShow();
    switchTo();
    // If the root landed in slot 1, the previous view at 0 is removed so the root shifts to 0. The
    // swap then restores draw 1, view 0.
    if (drawPage == 0) {
      if (switcher.getChildAt(drawPage) != null)
        switcher.removeViewAt(drawPage);
      switchPages();
    }
  }

  public PageStack(int capacity, ViewSwitcher sw) {
    this(capacity);
    drawPage = 1;
    viewPage = 0;
    switcher = sw;
  }

  public PageStack(Context context) {
    // Goes through this(3, null), which sets capacity 3 and draw 1, view 0. A fill-parent switcher
    // is then created.
    this((ViewSwitcher) null);
    switcher = new ViewSwitcher(context);
    switcher.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
  }

  public PageStack(ViewSwitcher sw) {
    this(3, sw);
  }

  public PageStack(int capacity, StackedPage root_page, ViewSwitcher sw) {
    this(capacity, sw);
    setRootPage(root_page);
  }

  public PageStack(StackedPage root_page, ViewSwitcher sw) {
    this(sw);
    setRootPage(root_page);
  }

  /**
   * Destroys every page, including the root, and drops the switcher.
   */
  public void cleanup() {
    switcher.removeAllViews();
    for (StackedPage sp : pages)
      sp.onDestroy();
    pages.clear();
    switcher = null;
  }

  public void disableAnimation() {
    isAnimated = false;

  }

  public void enableAnimation() {
    isAnimated = true;
  }

  public boolean isAnimated() {
    return isAnimated;
  }
}
