/*
 * Builds horizontal TranslateAnimations measured in fractions of the parent's width. Each public
 * factory picks a start and end x and passes them to one helper, which also sets the duration.
 */
package com.elvivia.widget;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations for PageStack: a page comes in from one side while the other slides out to the
 * opposite side, each over the given duration in ms.
 */
public class AnimationCollection {

  public static Animation inFromRightAnimation(int duration) {
    return slide(1.0f, 0.0f, duration);
  }

  public static Animation outToLeftAnimation(int duration) {
    return slide(0.0f, -1.0f, duration);
  }

  public static Animation inFromLeftAnimation(int duration) {
    return slide(-1.0f, 0.0f, duration);
  }

  public static Animation outToRightAnimation(int duration) {
    return slide(0.0f, 1.0f, duration);
  }

  // Moves horizontally between fractions of the parent's width.
  private static Animation slide(float from_x, float to_x, int duration) {
    // With RELATIVE_TO_PARENT, 1.0 is one full parent width: inFromRight goes from 1.0 to 0.0, so
    // the page starts just past the right edge and ends in place. The y values are both 0, so
    // there is no vertical movement.
    Animation animation = new TranslateAnimation(
        Animation.RELATIVE_TO_PARENT, from_x, Animation.RELATIVE_TO_PARENT, to_x,
        Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
    animation.setDuration(duration);
    return animation;
  }
}
