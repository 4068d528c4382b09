// Stand-in for the support library's DrawerLayout (not in the support-v4 r6 jar): a FrameLayout whose left/right-gravity children are drawers, shown without animation; the left one can be dragged open.
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class DrawerLayout extends FrameLayout
{
    public static final int STATE_IDLE = 0;
    /**
     * The library also has STATE_SETTLING for its open and close animation; this stub never
     * animates, so a listener only ever sees IDLE and DRAGGING, and only around a drag.
     */
    public static final int STATE_DRAGGING = 1;

    /**
     * Unlike the library's DrawerListener, this one has no onDrawerSlide, so no slide offsets
     * reach a listener while a drawer moves.
     */
    public interface DrawerListener
    {
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);

        void onDrawerStateChanged(int newState);
    }

    public static abstract class SimpleDrawerListener implements DrawerListener
    {
        @Override
        public void onDrawerOpened(View drawerView)
        {
        }

        @Override
        public void onDrawerClosed(View drawerView)
        {
        }

        @Override
        public void onDrawerStateChanged(int newState)
        {
        }
    }

    private final int _touchSlop;
    private DrawerListener _listener = null;
    private View _openDrawer = null;
    private boolean _dragging = false;
    private float _downX;

    public DrawerLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        setChildrenDrawingOrderEnabled(true);
    }

    public void setDrawerListener(DrawerListener listener)
    {
        _listener = listener;
    }

    public void openDrawer(int gravity)
    {
        View drawer = findDrawer(gravity);
        // A gravity with no matching drawer is silently ignored here, whereas the library's
        // openDrawer and closeDrawer throw IllegalArgumentException for it.
        if (drawer == null || drawer == _openDrawer)
            return;
        closeDrawers();
        drawer.setTranslationX(0);
        drawer.setVisibility(VISIBLE);
        _openDrawer = drawer;
        if (_listener != null)
            _listener.onDrawerOpened(drawer);
    }

    public void closeDrawer(int gravity)
    {
        View drawer = findDrawer(gravity);
        if (drawer == null)
            return;
        drawer.setVisibility(INVISIBLE);
        drawer.setTranslationX(0);
        if (drawer == _openDrawer)
        {
            _openDrawer = null;
            if (_listener != null)
                _listener.onDrawerClosed(drawer);
        }
    }

    public void closeDrawers()
    {
        if (_openDrawer != null)
            closeDrawer(((LayoutParams) _openDrawer.getLayoutParams()).gravity);
    }

    public boolean isDrawerOpen(int gravity)
    {
        return _openDrawer != null && _openDrawer == findDrawer(gravity);
    }

    /** True while any part of the drawer shows, i.e. while it is open or being dragged. */
    public boolean isDrawerVisible(int gravity)
    {
        View drawer = findDrawer(gravity);
        return drawer != null && drawer.getVisibility() == VISIBLE;
    }

    @Override
    public void onViewAdded(View child)
    {
        super.onViewAdded(child);
        if (isDrawer(child))
            child.setVisibility(INVISIBLE);
    }

    /** A touch going down outside the open drawer is taken from the content: it closes the drawer. */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return _openDrawer != null && ev.getActionMasked() == MotionEvent.ACTION_DOWN && !isOver(_openDrawer, ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev)
    {
        View drawer = findDrawer(Gravity.LEFT);
        switch (ev.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                _downX = ev.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag may start anywhere in the layout, not only at the edge as in the library,
                // only the left drawer can be dragged, and an open drawer cannot be dragged shut.
                if (!_dragging && drawer != null && _openDrawer == null && ev.getX() - _downX > _touchSlop)
                {
                    _dragging = true;
                    if (_listener != null)
                        _listener.onDrawerStateChanged(STATE_DRAGGING);
                    drawer.setVisibility(VISIBLE);
                }
                if (_dragging)
                    drawer.setTranslationX(Math.min(0, ev.getX() - _downX - drawer.getWidth()));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (_dragging)
                {
                    _dragging = false;
                    if (_listener != null)
                        _listener.onDrawerStateChanged(STATE_IDLE);
                    if (ev.getActionMasked() == MotionEvent.ACTION_UP && ev.getX() - _downX > drawer.getWidth() / 2)
                        openDrawer(Gravity.LEFT);
                    else
                        closeDrawer(Gravity.LEFT);
                }
                else if (_openDrawer != null && !isOver(_openDrawer, ev))
                {
                    closeDrawers();
                }
                break;
        }
        return true;
    }

    /** Content children first, then the drawers, so the drawers draw (and take touches) on top. */
    @Override
    protected int getChildDrawingOrder(int childCount, int drawingPosition)
    {
        int position = 0;
        for (int pass = 0; pass < 2; pass++)
            for (int i = 0; i < childCount; i++)
                if (isDrawer(getChildAt(i)) == (pass == 1) && position++ == drawingPosition)
                    return i;
        return drawingPosition;
    }

    private View findDrawer(int gravity)
    {
        int side = horizontalGravity(gravity);
        for (int i = 0; i < getChildCount(); i++)
        {
            View child = getChildAt(i);
            if (isDrawer(child) && horizontalGravity(((LayoutParams) child.getLayoutParams()).gravity) == side)
                return child;
        }
        return null;
    }

    private boolean isDrawer(View child)
    {
        int side = horizontalGravity(((LayoutParams) child.getLayoutParams()).gravity);
        return side == Gravity.LEFT || side == Gravity.RIGHT;
    }

    private int horizontalGravity(int gravity)
    {
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private static boolean isOver(View view, MotionEvent ev)
    {
        return ev.getX() >= view.getLeft() && ev.getX() < view.getRight();
    }
}
