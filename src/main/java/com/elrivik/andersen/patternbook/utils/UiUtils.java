/*
 * Static view helpers: pixel conversion, invalidation and visibility changes that work on any API
 * level or thread, and rectangle hit testing and clipping.
 */
package com.elrivik.andersen.patternbook.utils;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.os.Build;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

public final class UiUtils {
	
	public static int dpToPx(DisplayMetrics metrics, float dp) {
		
	    // Rounds to the nearest pixel: density 1.5 and 10.5dp give 15.75, which becomes 16.
	    return Math.round(metrics.density * dp);
	}
	
	public static int spToPx(DisplayMetrics metrics, float sp) {
		
		// scaledDensity includes the user's font scale, so the same sp value can map to more
		// pixels than the same dp value.
		return Math.round(metrics.scaledDensity * sp);
	}
	
	/**
	 * Invokes {@link View#postInvalidateOnAnimation()} when available, falling back to
	 * {@link View#postInvalidate()} otherwise.
	 *
	 * @param view The view to invalidate.
	 */
	@SuppressLint("NewApi")
	public static void postInvalidateWithCompatibility(View view) {
		
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}
	
	public static void postVisibility(final View view, final int visibility) {
		
		// Views may only be changed on the main thread, so calls from other threads queue the
		// change on the view's message queue.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			
			view.setVisibility(visibility);
		} else {
			
			view.post(new Runnable() {
				        @Override
				        public void run() {
				            view.setVisibility(visibility);
				        }
				    });
		}
	}

	public static boolean childViewHitTest(View child, float x, float y) {
		
		Rect r = new Rect();
		final int[] coordinates = new int[2];
		// Bounds are in screen coordinates, so x and y must also be screen coordinates.
		child.getLocationOnScreen(coordinates);
		r.set(coordinates[0], coordinates[1], coordinates[0] + child.getWidth(), coordinates[1] + child.getHeight());

		return r.contains((int) x, (int) y);
	}
	
	public static void setChildViewportRectRelativeToParentViewportRect(Rect parentRect, Rect clipRect, Rect childRect) {

		if (childRect == null) {
			
			throw new IllegalArgumentException("Child Viewport should not be null");
		}

		if (clipRect == null) {
			
			childRect.set(0, 0, 0, 0);
		} else if (childRect.setIntersect(clipRect, parentRect)) {
			
			// The clipped area is shifted into the parent's local space. Parent (100,100,300,300)
			// and clip (150,50,400,200) intersect at (150,100,300,200), which becomes
			// (50,0,200,100); with no intersection, childRect is zeroed.
			childRect.offset(-parentRect.left, -parentRect.top);
		} else {
			
			childRect.set(0, 0, 0, 0);
		}
	}
}
