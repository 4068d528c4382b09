/*
 * A DrawerLayout that handles touches only while the left drawer is visible or during a gesture
 * that starts within a small left-edge band, so content underneath keeps other touches. It also
 * forces exact measurement and tells a DpsDrawerListener when a drawer is opened from code.
 */
package com.elrivik.andersen.patternbook.folioview.view;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;

public class FolioDrawerLayout extends DrawerLayout {
    /**
     * Edge band width in pixels, read once from resources through the application context when the
     * class loads.
     */
    private static final int SWIPE_OPEN_THRESHOLD = Math.round(MainApplication.getAppContext().getResources().getDimension(R.dimen.swipe_open_threshold));
    private DpsDrawerListener _drawerListener = null;
    private boolean _forceConsumeGesture = false;

    public FolioDrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void openDrawer(int gravity) {
        super.openDrawer(gravity);
        // Requires setDrawerListener to have been called first; until then _drawerListener is
        // null.
        _drawerListener.onDrawerOpening(gravity);
    }

    @Override
    public void setDrawerListener(DrawerListener listener) {
        super.setDrawerListener(listener);
        // Any listener passed here must be a DpsDrawerListener, or the cast throws
        // ClassCastException.
        _drawerListener = (DpsDrawerListener) listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getRawX() < SWIPE_OPEN_THRESHOLD) {
            _forceConsumeGesture = true;
        }

        if (_forceConsumeGesture || isDrawerVisible(Gravity.LEFT)) {
            // The flag stays set until UP or CANCEL, so the whole edge-started gesture keeps being
            // consumed.
            _forceConsumeGesture = ev.getAction() != MotionEvent.ACTION_UP && ev.getAction() != MotionEvent.ACTION_CANCEL;
            // super still processes the event, but this branch always reports it as consumed.
            return super.onTouchEvent(ev) || true;
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // A hidden drawer never intercepts, so child views get every touch first.
        if (!isDrawerVisible(Gravity.LEFT)) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // DrawerLayout requires EXACTLY measure specs, so any AT_MOST or UNSPECIFIED mode is
        // replaced while the size is kept.
        int widthSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        int heightSpec = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec), MeasureSpec.EXACTLY);
        super.onMeasure(widthSpec, heightSpec);
    }

    /**
     * Adds a callback that runs when a drawer is opened from code.
     */
    public static abstract class DpsDrawerListener extends SimpleDrawerListener {
        abstract public void onDrawerOpening(int gravity);
    }
}
