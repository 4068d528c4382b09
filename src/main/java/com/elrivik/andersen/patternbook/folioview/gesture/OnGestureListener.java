/*
 * Declares the callbacks a gesture consumer receives: press, tap, long-press, fling and cancel
 * events, plus a three-step scroll exchange in which canScroll, allowScroll and doScroll pass
 * integer Vector2D deltas and a ScrollDescriptor between them. SimpleOnGestureListener implements
 * this and the double-tap listener with do-nothing defaults, so subclasses override only what they
 * need.
 */
package com.elrivik.andersen.patternbook.folioview.gesture;

import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;

public interface OnGestureListener
{
	/**
	 * Integer x/y pair that keeps Point's public, mutable fields; the copy constructor makes a
	 * separate instance, so changing one vector does not alter the other.
	 */
	static class Vector2D extends Point
	{
		public Vector2D(int x, int y)
		{
			super(x, y);
		}
		public Vector2D(Vector2D p)
		{
			super(p.x, p.y);
		}
	}
	/**
	 * Each descriptor creates its own delta and consumed vectors, both starting at (0, 0).
	 */
	static class ScrollDescriptor
	{
		public Vector2D delta = new Vector2D(0, 0);
		public Vector2D consumed = new Vector2D(0, 0);
	}
	public boolean onDown(MotionEvent event);

	public void onShowPress(MotionEvent e);

	public boolean onUp(MotionEvent e);

	public boolean onSingleTapUp(MotionEvent e);

	public void onLongPress(MotionEvent e);

	public boolean onFling(MotionEvent e1,
						   MotionEvent e2,
						   float velocityX,
						   float velocityY);
	public ScrollDescriptor canScroll(Vector2D delta);
	public Vector2D allowScroll(Vector2D delta);
	public Vector2D doScroll(Vector2D originalDelta,
							 Vector2D preemptedDelta,
							 ScrollDescriptor descriptor);
	public void onCancel();

	/**
	 * The boolean callbacks return false, meaning not handled; for scrolling, canScroll and
	 * doScroll return null and allowScroll hands back the given delta unchanged.
	 */
	public static class SimpleOnGestureListener implements
			GestureDetector.OnDoubleTapListener,
			OnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent event)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
		}

		@Override
		public boolean onFling(MotionEvent e1,
							   MotionEvent e2,
							   float velocityX,
							   float velocityY)
		{
			return false;
		}

		@Override
		public ScrollDescriptor canScroll(Vector2D delta)
		{
			return null;
		}

		@Override
		public Vector2D allowScroll(Vector2D delta)
		{
			return delta;
		}

		@Override
		public Vector2D doScroll(
				Vector2D originalDelta,
				Vector2D preemptedDelta,
				ScrollDescriptor descriptor)
		{
			return null;
		}

		@Override
		public void onCancel()
		{
		}

		@Override
		public boolean onUp(MotionEvent e)
		{
			return false;
		}
	}

}
