package com.elvivia.sparchef;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Robolectric's own ViewAnimator shadow keeps a child index that never wraps, so a ViewSwitcher
 * that gets its first child at index 0 shows nothing. This shadow implements nothing, so
 * ViewAnimator runs its real Android code, as on a device. robolectric.properties installs it.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
