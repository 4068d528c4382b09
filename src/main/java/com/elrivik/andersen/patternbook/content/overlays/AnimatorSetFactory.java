/*
 * Creates a fresh, unshared android AnimatorSet on each call, with no setup or caching.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.animation.AnimatorSet;

public class AnimatorSetFactory {
    public AnimatorSetFactory() {
    }

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
