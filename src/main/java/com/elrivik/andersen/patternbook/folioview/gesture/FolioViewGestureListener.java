/*
 * Routes gesture callbacks from a GestureDetector and a ScaleGestureDetector through a hierarchy
 * of views. onDown searches under the root for the topmost visible child that is hit and whose
 * listener accepts the down event, and records it as _target. It also records the ViewGroups above
 * that child in _targetAncestors, innermost first. Later callbacks offer the event to _target and
 * then to each ancestor in that order, until one accepts. Tap callbacks can fall back to an
 * optional unhandled double-tap listener. Flags kept across calls track which tap of a double tap
 * was consumed and whether scaling has taken over from scrolling, and events are ignored until
 * setRoot receives a non-null view.
 */
package com.elrivik.andersen.patternbook.folioview.gesture;

import android.content.Context;
import android.graphics.PointF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class FolioViewGestureListener
    implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
    ScaleGestureDetector.OnScaleGestureListener {

  /**
   * Which detector owns the current gesture: onDown resets it to NORMAL, and the first accepted
   * onScaleBegin switches it to SCALE.
   */
  public enum GestureDetectorType {
    NORMAL,
    SCALE
  }

  /**
   * Top of the hierarchy searched on each down event.
   */
  private View _root;
  /**
   * View that accepted the current gesture's down event; while it is null, most callbacks return
   * early.
   */
  private View _target = null;
  /**
   * ViewGroups between _target and the root, innermost first and root last. The list is rebuilt on
   * each accepted down event and does not contain _target itself.
   */
  private List<ViewGroup> _targetAncestors = null;
  /**
   * While this is SCALE, scroll, fling, long-press, show-press and tap callbacks are refused.
   */
  private GestureDetectorType _activeDetector = GestureDetectorType.NORMAL;
  private boolean _gesturesEnabled = false;
  /**
   * Per-axis sum of absolute scroll distances since the last down event, checked against the
   * handoff threshold in onScaleBegin.
   */
  private PointF _gestureMagnitude = new PointF();
  private float _gestureHandoffThreshold;
  /**
   * True when onSingleTapUp was accepted before a double tap was recognised, so the confirm and
   * double-tap callbacks are not delivered again.
   */
  private boolean _firstTapConsumed = false;
  /**
   * True once the second tap of a double tap was accepted; while it is set, onDown and
   * onDoubleTapEvent refuse events.
   */
  private boolean _secondTapConsumed = false;
  /**
   * Set by onDoubleTap and cleared by resetTapFlags; while it is set, scroll, fling and scale
   * callbacks are refused.
   */
  private boolean _firstTapCompleted = false;
  /**
   * Fallback that receives tap callbacks when there is no target or no view in the chain accepts
   * them.
   */
  private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener;

  /**
   * getDimension returns the threshold in pixels, the same unit as the scroll distances summed
   * into _gestureMagnitude.
   */
  @Inject
  public FolioViewGestureListener(Context context) {
    // Dimension resource holding the scroll distance after which a scale gesture may no longer take over.
    _gestureHandoffThreshold = context.getResources().getDimension(R.dimen.gesture_handoff_threshold);
  }

  /**
   * A non-null root turns gestures on for good. Passing null later leaves them enabled, but onDown
   * then finds nothing to target.
   */
  public void setRoot(View root) {
    _root = root;
    if (_root != null) {
      _gesturesEnabled = true;
    }
  }

  public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener onDoubleTapListener) {
    _unhandledOnDoubleTapListener = onDoubleTapListener;
  }

  @Override
  public boolean onDown(MotionEvent event) {

    DpsLog.d(DpsLogCategory.GESTURE, "onDown");

    if(!_gesturesEnabled) {
      return false;
    }

    // A consumed second tap blocks new gestures until the flags are reset, and because this
    // returns before the reset below, _target keeps its previous value.
    if(_secondTapConsumed) {
      return false;
    }

    // New gestures always start normal.
    _target = null;
    _activeDetector = GestureDetectorType.NORMAL;
    _gestureMagnitude.set(0, 0);
    // A fresh list, so ancestors of the previous gesture never leak into this one.
    _targetAncestors = new ArrayList<ViewGroup>();

    // First find a single descendant WILLING to accept the event. If we have a candidate, then do
    // onDown for all the ancestors of the descendant, but no further. Once onDown has been called on
    // an ancestor it will be known as a parent of the affected view and hence be included in
    // onScrolls etc. If no one accepts the onDown, then the descendant won't get any subsequent
    // messages either.
    if(_root instanceof ViewGroup) {
      // The root goes in first so that deeper groups, inserted at the front, end up before it.
      _targetAncestors.add(0, (ViewGroup)_root);
      // Example: root R holds group G, which holds button B, and B accepts. The list becomes [G,
      // R] with _target B, and callOnDowns then notifies G and then R.
      if(recursiveOnDownTargetFinder(event, (ViewGroup)_root)) {
        // found the target (or at least an ancestor of it).
        callOnDowns(event);
        return true;
      } else {
        // Cleared so that the root, if it takes the event below, is not also listed as its own
        // ancestor.
        _targetAncestors.clear();
      }
    }

    // Let root handle the event if no descendant does.
    if(_root instanceof OnGestureListener) {
      if(((OnGestureListener)_root).onDown(event)) {
        _target = _root;
        return true;
      }
    } else if(_root instanceof HasOnGestureListener) {
      if(((HasOnGestureListener)_root).getOnGestureListener().onDown(event)) {
        _target = _root;
        return true;
      }
    }

    return false;
  }

  /**
   * Calls onDown on each recorded ancestor, innermost first, and ignores their results. These
   * calls come after the target's own onDown, which already ran inside the search.
   */
  private void callOnDowns(MotionEvent event) {
    for(ViewGroup view : _targetAncestors) {
      if(view instanceof OnGestureListener) {
        ((OnGestureListener)view).onDown(event);
      } else if(view instanceof HasOnGestureListener) {
        ((HasOnGestureListener)view).getOnGestureListener().onDown(event);
      }
    }
  }

  /**
   * Depth-first search from the last child down to the first, so children later in the list, which
   * draw on top, are tried first. Returns true at the first acceptance and leaves _target and the
   * ancestor chain set. Returns false if no child accepts.
   */
  private boolean recursiveOnDownTargetFinder(MotionEvent event, ViewGroup viewGroup) {

    final int nChildren = viewGroup.getChildCount();
    for(int i = nChildren - 1; i >= 0; --i) {
      final View child = viewGroup.getChildAt(i);

      if(!childViewVisibilityTest(child)) { // VisibilityOverrider members may still count as visible
        continue;
      }

      // Raw screen coordinates are passed, not the view-relative getX and getY.
      if(UiUtils.childViewHitTest(child, event.getRawX(), event.getRawY())) {

        if(child instanceof ViewGroup) {
          // The group is pushed before recursing, so a target found inside it sees it as an
          // ancestor.
          _targetAncestors.add(0, (ViewGroup)child);

          if(recursiveOnDownTargetFinder(event, (ViewGroup)child)) {
            return true;
          } else {
            // Undoes the push above, since this group is still at the front of the list.
            _targetAncestors.remove(0);
          }
        }

        // A ViewGroup that none of its descendants accepted may still take the event itself; it
        // then becomes _target without appearing in _targetAncestors.
        if(child instanceof OnGestureListener) {
          if(((OnGestureListener)child).onDown(event)) {
            _target = child;
            return true;
          }
        } else if(child instanceof HasOnGestureListener) {
          if(((HasOnGestureListener)child).getOnGestureListener().onDown(event)) {
            _target = child;
            return true;
          }
        }
      }
    }

    return false;
  }

  /**
   * No platform detector delivers this callback, so it runs only when called directly on the up
   * event. A completed double tap resets the tap flags here before the enabled check, so the reset
   * happens even while gestures are disabled.
   */
  public boolean onUp(MotionEvent event) { // Not part of any interface

    DpsLog.d(DpsLogCategory.GESTURE, "onUp");
    if(_firstTapCompleted) {
      resetTapFlags();
    }

    if(!_gesturesEnabled) {
      return false;
    }

    if(_target == null) {
      return false;
    }

    boolean capturedOnUp = true;

    // onUp comes only to views which have already captured onDown, either as the _target
    // or as an ancestor. First offer it to the _target, then to the ancestors until someone
    // accepts it.
    View onUpAcceptor = _target;
    // Offers the event to _target and then to the ancestors innermost first, stopping at the first
    // that accepts or when the list runs out.
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onUpAcceptor instanceof OnGestureListener) {
        if(((OnGestureListener)onUpAcceptor).onUp(event)) {
          break;
        }
      } else if(onUpAcceptor instanceof HasOnGestureListener) {
        if(((HasOnGestureListener)onUpAcceptor).getOnGestureListener().onUp(event)) {
          break;
        }
      }
      onUpAcceptor = iterator.hasNext() ? iterator.next() : null;
      if(onUpAcceptor == null) { // In case noone accepts it.
        capturedOnUp = false;
        break;
      }
    }

    // Let all the other OnGestureListeners know about the up event too.
    for(View view : _targetAncestors) {
      // Each ancestor is told about the up event whatever the result above; only the view that
      // accepted it is skipped.
      if(capturedOnUp && view == onUpAcceptor) {
        // Already received it above.
      } else if(view instanceof OnGestureListener) {
        ((OnGestureListener)view).onUp(event);
      } else if(view instanceof HasOnGestureListener) {
        ((HasOnGestureListener)view).getOnGestureListener().onUp(event);
      }
    }

    return capturedOnUp;
  }

  /**
   * Refused after scaling has taken over, when there is no target, or while a double tap is in
   * progress. Otherwise the magnitude is accumulated and the scroll is shared out along the chain.
   */
  @Override
  public boolean onScroll(MotionEvent firstMotionEvent, MotionEvent secondMotionEvent, float distanceX,
      float distanceY) {

    DpsLog.d(DpsLogCategory.GESTURE, "onScroll");

    if(_activeDetector != GestureDetectorType.NORMAL) {
      return false;
    }

    if(!_gesturesEnabled) {
      return false;
    }

    if(_target == null) {
      return false;
    }

    if(_firstTapCompleted) {
      return false;
    }

    updateGestureMagnitude(distanceX, distanceY);

    // Rounding drops fractions: distances of 0.4 and 2.6 give 0 and 3.
    OnGestureListener.Vector2D gesture = new OnGestureListener.Vector2D(Math.round(distanceX), Math.round(distanceY));
    boolean capturedScroll = false;

    // The scroll is offered first to the _target, then to its ancestors, until the whole gesture
    // has been consumed or no listener is left.
    ListIterator<ViewGroup> iterator = _targetAncestors.listIterator();
    // The first view to be offered this scroll. Always starts as the _target...
    View nextView = _target;

    // Both exits below set capturedScroll to true, so once onScroll passes the early checks it
    // returns true.
    while(true) {
      do {

        if(nextView instanceof OnGestureListener) {

          OnGestureListener.Vector2D finalScroll = handleScroll((OnGestureListener)nextView, gesture, iterator);
          if(finalScroll != null) {
            // What the listener actually scrolled is taken from the remainder. For example, with a
            // gesture of (10, 0) where the target scrolls 4, the remaining (6, 0) is offered
            // again, starting from _target.
            gesture.x -= finalScroll.x;
            gesture.y -= finalScroll.y;
            // handleScroll has rewound the shared iterator to its start, so restarting at _target
            // also restarts the ancestor walk.
            nextView = _target;
            continue;
          }

        } else if(nextView instanceof HasOnGestureListener) {

          OnGestureListener.Vector2D finalScroll =
              handleScroll(((HasOnGestureListener)nextView).getOnGestureListener(), gesture, iterator);
          if(finalScroll != null) {
            gesture.x -= finalScroll.x;
            gesture.y -= finalScroll.y;
            nextView = _target;
            continue;
          }
        }

        // The view declined or has no listener, so the next ancestor is tried.
        nextView = iterator.hasNext() ? iterator.next() : null;

      } while(nextView != null && !gesture.equals(0, 0));

      if(gesture.equals(0, 0)) {
        // The gesture was eaten up. No need to consider onScroll for any more views.
        capturedScroll = true;
        break;
      } else if(nextView == null) {
        // The gesture wasn't eaten up, but we've run out of OnGestureListeners.
        capturedScroll = true;
        break;
      }

    }

    return capturedScroll;
  }

  /**
   * Returns null when canScroll declines. Otherwise the descriptor's delta is the proposal, which
   * ancestors already passed and then _target may each reduce through allowScroll. doScroll then
   * performs the scroll and returns the amount actually scrolled.
   */
  private OnGestureListener.Vector2D handleScroll(OnGestureListener onGestureListener, OnGestureListener.Vector2D gesture,
      ListIterator<ViewGroup> iterator) {

    OnGestureListener.Vector2D proposedScroll;
    OnGestureListener.ScrollDescriptor scrollDescriptor = onGestureListener.canScroll(gesture);
    if(scrollDescriptor != null) {
      proposedScroll = scrollDescriptor.delta;
    } else {
      return null;
    }

    // Back up through all the ancestors already passed and let each of them limit the proposed scroll.
    while(iterator.hasPrevious()) {

      // Walking backwards also leaves the iterator at its start, which onScroll relies on when it
      // restarts.
      View ancestor = iterator.previous();

      if(ancestor == onGestureListener) {
        continue; // skip the listener that is scrolling
      }

      if(ancestor instanceof OnGestureListener) {
        proposedScroll = ((OnGestureListener)ancestor).allowScroll(proposedScroll);
      } else if(ancestor instanceof HasOnGestureListener) {
        proposedScroll = ((HasOnGestureListener)ancestor).getOnGestureListener()
            .allowScroll(proposedScroll);
      }
    }

    // When an ancestor scrolls, the original _target gets to limit the scroll as well.
    if(onGestureListener != _target) {
      // Only a _target that implements OnGestureListener itself is consulted here; a target that
      // supplies its listener through HasOnGestureListener is not.
      if(_target instanceof OnGestureListener) {
        proposedScroll = ((OnGestureListener)_target).allowScroll(proposedScroll);
      }
    }

    // Finally make it happen.
    OnGestureListener.Vector2D finalScroll = onGestureListener.doScroll(proposedScroll, gesture, scrollDescriptor);

    return finalScroll;
  }

  /**
   * Absolute values make back-and-forth movement add up instead of cancelling: moving 5 and then
   * -5 on x gives a total of 10.
   */
  private void updateGestureMagnitude(float distanceX, float distanceY) {

    _gestureMagnitude.x += Math.abs(distanceX);
    _gestureMagnitude.y += Math.abs(distanceY);
  }

  /**
   * Same guards as onScroll; the first view in the chain that accepts the fling ends the walk.
   */
  @Override
  public boolean onFling(MotionEvent firstMotionEvent, MotionEvent secondMotionEvent, float velocityX,
      float velocityY) {

    DpsLog.d(DpsLogCategory.GESTURE, "onFling");

    if(_firstTapCompleted) {
      return false;
    }

    if(_activeDetector != GestureDetectorType.NORMAL) {
      return false;
    }

    if(!_gesturesEnabled) {
      return false;
    }

    if(_target == null) {
      return false;
    }

    // Offer the fling to the target first, then to its ancestors, until one accepts it.
    View onFlingAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onFlingAcceptor instanceof OnGestureListener) {
        if(((OnGestureListener)onFlingAcceptor).onFling(firstMotionEvent, secondMotionEvent, velocityX,
            velocityY)) {
          return true;
        }
      } else if(onFlingAcceptor instanceof HasOnGestureListener) {
        if(((HasOnGestureListener)onFlingAcceptor)
            .getOnGestureListener()
            .onFling(firstMotionEvent, secondMotionEvent, velocityX, velocityY)) {
          return true;
        }
      }
      onFlingAcceptor = iterator.hasNext() ? iterator.next() : null;
      if(onFlingAcceptor == null) { // In case noone accepts it.
        return false;
      }
    }
  }

  /**
   * The callback returns void, so the first view in the chain that has a gesture listener at all
   * receives the event, and the walk stops there.
   */
  @Override
  public void onLongPress(MotionEvent motionEvent) {

    DpsLog.d(DpsLogCategory.GESTURE, "onLongPress");

    if(_activeDetector != GestureDetectorType.NORMAL) {
      return;
    }

    if(!_gesturesEnabled) {
      return;
    }

    if(_target == null) {
      return;
    }

    View onLongPressAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onLongPressAcceptor instanceof OnGestureListener) {
        ((OnGestureListener)onLongPressAcceptor).onLongPress(motionEvent);
        return;
      } else if(onLongPressAcceptor instanceof HasOnGestureListener) {
        ((HasOnGestureListener)onLongPressAcceptor).getOnGestureListener().onLongPress(motionEvent);
        return;
      }

      onLongPressAcceptor = iterator.hasNext() ? iterator.next() : null;
      if(onLongPressAcceptor == null) { // In case noone accepts it.
        return;
      }
    }
  }

  /**
   * Delivered like onLongPress, to the first view in the chain that has a listener.
   */
  @Override
  public void onShowPress(MotionEvent motionEvent) {

    DpsLog.d(DpsLogCategory.GESTURE, "onShowPress");

    if(_activeDetector != GestureDetectorType.NORMAL) {
      return;
    }

    if(!_gesturesEnabled) {
      return;
    }

    if(_target == null) {
      return;
    }

    View onShowPressAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onShowPressAcceptor instanceof OnGestureListener) {
        ((OnGestureListener)onShowPressAcceptor).onShowPress(motionEvent);
        return;
      } else if(onShowPressAcceptor instanceof HasOnGestureListener) {
        ((HasOnGestureListener)onShowPressAcceptor).getOnGestureListener().onShowPress(motionEvent);
        return;
      }
      onShowPressAcceptor = iterator.hasNext() ? iterator.next() : null;
      if(onShowPressAcceptor == null) { // If noone accepts it.
        return;
      }
    }
  }

  /**
   * Also called from onDoubleTapEvent for the up event of the second tap. _firstTapCompleted, set
   * by onDoubleTap, decides whether acceptance marks the first or the second tap as consumed.
   */
  @Override
  public boolean onSingleTapUp(MotionEvent motionEvent) {

    DpsLog.d(DpsLogCategory.GESTURE, "onSingleTapUp");

    if(_activeDetector != GestureDetectorType.NORMAL) {
      return false;
    }

    if(!_gesturesEnabled) {
      return false;
    }

    if(_target == null) {
      return false;
    }

    View onTapAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onTapAcceptor instanceof OnGestureListener) {
        if(((OnGestureListener)onTapAcceptor).onSingleTapUp(motionEvent)) {

          // Remember which tap of a possible double tap was consumed.
          if(!_firstTapCompleted) {
            _firstTapConsumed = true;
          } else {
            _secondTapConsumed = true;
          }

          return true;
        }

      } else if(onTapAcceptor instanceof HasOnGestureListener) {

        if(((HasOnGestureListener)onTapAcceptor).getOnGestureListener().onSingleTapUp(motionEvent)) {
          if(!_firstTapCompleted) {
            _firstTapConsumed = true;
          } else {
            _secondTapConsumed = true;
          }

          return true;
        }
      }
      onTapAcceptor = iterator.hasNext() ? iterator.next() : null;

      if(onTapAcceptor == null) {
        // Nobody was interested in the tap up.
        return false;
      }
    }
  }

  /**
   * Confirmation ends the tap sequence, so every path clears the tap flags before any listener
   * runs. A first tap already accepted by onSingleTapUp is not delivered again.
   */
  @Override
  public boolean onSingleTapConfirmed(MotionEvent motionEvent) {

    DpsLog.d(DpsLogCategory.GESTURE, "onSingleTapConfirmed");

    if(_activeDetector != GestureDetectorType.NORMAL) {
      resetTapFlags();
      return false;
    }

    if(!_gesturesEnabled) {
      resetTapFlags();
      return false;
    }

    if(_firstTapConsumed) { // already handled by onSingleTapUp
      resetTapFlags();
      return false;
    }
    // Reached only when the first tap was not consumed; the flags are cleared here as on the other
    // paths.
    resetTapFlags();

    if(_target == null) {
      // Without a target, the fallback listener decides the result.
      return _unhandledOnDoubleTapListener != null ? _unhandledOnDoubleTapListener.onSingleTapConfirmed(motionEvent) : false;
    }

    View onTapConfirmAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onTapConfirmAcceptor instanceof GestureDetector.OnDoubleTapListener) {
        if(((GestureDetector.OnDoubleTapListener)onTapConfirmAcceptor).onSingleTapConfirmed(motionEvent)) {
          return true;
        }
      } else if(onTapConfirmAcceptor instanceof HasOnDoubleTapListener) {
        if(((HasOnDoubleTapListener)onTapConfirmAcceptor).getOnDoubleTapListener().onSingleTapConfirmed(motionEvent)) {
          return true;
        }
      }
      onTapConfirmAcceptor = iterator.hasNext() ? iterator.next() : null;

      if(onTapConfirmAcceptor == null) { // In case noone accepts it.
        break;
      }
    }

    return _unhandledOnDoubleTapListener != null ? _unhandledOnDoubleTapListener.onSingleTapConfirmed(motionEvent) : false;
  }

  /**
   * _firstTapCompleted is set before any check, so scroll, fling and scale stay refused until onUp
   * or a confirmation resets it. Acceptance marks both taps consumed, which blocks onDown and
   * onDoubleTapEvent until the reset.
   */
  @Override
  public boolean onDoubleTap(MotionEvent motionEvent) {

    DpsLog.d(DpsLogCategory.GESTURE, "onDoubleTap");
    _firstTapCompleted = true;

    if(_activeDetector != GestureDetectorType.NORMAL) {
      resetTapFlags();
      return false;
    }

    if(!_gesturesEnabled) {
      resetTapFlags();
      return false;
    }

    // The flags are left set here, so the next onUp clears them.
    if(_firstTapConsumed) { // already handled by onSingleTapUp
      return false;
    }

    if(_target == null) {
      return _unhandledOnDoubleTapListener != null ? _unhandledOnDoubleTapListener.onDoubleTap(motionEvent) : false;
    }

    View onTapConfirmAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onTapConfirmAcceptor instanceof GestureDetector.OnDoubleTapListener) {
        if(((GestureDetector.OnDoubleTapListener)onTapConfirmAcceptor).onDoubleTap(motionEvent)) {
          _firstTapConsumed = true;
          _secondTapConsumed = true;
          return true;
        }
      } else if(onTapConfirmAcceptor instanceof HasOnDoubleTapListener) {
        if(((HasOnDoubleTapListener)onTapConfirmAcceptor).getOnDoubleTapListener().onDoubleTap(motionEvent)) {
          _firstTapConsumed = true;
          _secondTapConsumed = true;
          return true;
        }
      }
      onTapConfirmAcceptor = iterator.hasNext() ? iterator.next() : null;

      if(onTapConfirmAcceptor == null) { // In case noone accepts it.
        break;
      }
    }
    return _unhandledOnDoubleTapListener != null ? _unhandledOnDoubleTapListener.onDoubleTap(motionEvent) : false;
  }

  /**
   * The detector delivers the events of the second tap here. The up event is routed to
   * onSingleTapUp, while other actions go along the chain and then to the fallback listener.
   */
  @Override
  public boolean onDoubleTapEvent(MotionEvent motionEvent) {

    DpsLog.d(DpsLogCategory.GESTURE, "onDoubleTapEvent");

    if(_activeDetector != GestureDetectorType.NORMAL) {
      return false;
    }

    if(!_gesturesEnabled) {
      return false;
    }

    // With no target, events go to the fallback listener before the consumed-tap check is made.
    if(_target == null) {
      if(_unhandledOnDoubleTapListener != null) {
        return _unhandledOnDoubleTapListener.onDoubleTapEvent(motionEvent);
      } else {
        return false;
      }
    }

    if(_secondTapConsumed) {
      return false;
    }

    // Because _firstTapCompleted is true at this point, onSingleTapUp treats this as the second
    // tap. The method still returns false below, whatever onSingleTapUp returned.
    if(motionEvent.getActionMasked() == MotionEvent.ACTION_UP) {
      // Route the second tap's up event to onSingleTapUp() so that single tap listeners get it.
      _secondTapConsumed = onSingleTapUp(motionEvent);
    } else {

      if(_firstTapConsumed) {
        return false;
      }

      View onTapModeAcceptor = _target;
      for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
        if(onTapModeAcceptor instanceof GestureDetector.OnDoubleTapListener) {
          if(((GestureDetector.OnDoubleTapListener)onTapModeAcceptor).onDoubleTapEvent(motionEvent)) {
            _secondTapConsumed = true;
            return true;
          }
        } else if(onTapModeAcceptor instanceof HasOnDoubleTapListener) {
          if(((HasOnDoubleTapListener)onTapModeAcceptor).getOnDoubleTapListener()
              .onDoubleTapEvent(motionEvent)) {
            _secondTapConsumed = true;
            return true;
          }
        }
        onTapModeAcceptor = iterator.hasNext() ? iterator.next() : null;

        if(onTapModeAcceptor == null) { // In case noone accepts it.
          break;
        }
      }

      if(_unhandledOnDoubleTapListener != null) {
        return _unhandledOnDoubleTapListener.onDoubleTapEvent(motionEvent);
      } else {
        return false;
      }
    }

    return false;
  }

  /**
   * Unlike onScaleBegin, this does not check the handoff threshold; the first view in the chain
   * that accepts the event ends the walk.
   */
  @Override
  public boolean onScale(ScaleGestureDetector detector) {

    DpsLog.d(DpsLogCategory.GESTURE, "onScale");

    if(!_gesturesEnabled) {
      return false;
    }

    if(_target == null) {
      return false;
    }

    if(_firstTapCompleted) {
      return false;
    }

    View onScaleAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onScaleAcceptor instanceof ScaleGestureDetector.OnScaleGestureListener) {
        if(((ScaleGestureDetector.OnScaleGestureListener)onScaleAcceptor).onScale(detector)) {
          return true;
        }
      } else if(onScaleAcceptor instanceof HasOnScaleGestureListener) {
        if(((HasOnScaleGestureListener)onScaleAcceptor).getOnScaleGestureListener().onScale(detector)) {
          return true;
        }
      }
      onScaleAcceptor = iterator.hasNext() ? iterator.next() : null;
      if(onScaleAcceptor == null) { // In case noone accepts it.
        return false;
      }
    }
  }

  /**
   * Refuses to start scaling once the scrolled distance passes the handoff threshold. The first
   * view that accepts takes over: the detector switches to SCALE and the other views' gestures are
   * cancelled.
   */
  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {

    DpsLog.d(DpsLogCategory.GESTURE, "onScaleBegin");

    if(!_gesturesEnabled) {
      return false;
    }

    if(_target == null) {
      return false;
    }

    if(_firstTapCompleted) {
      return false;
    }

    // A gesture that has already scrolled too far can no longer become a scale gesture.
    if(_activeDetector != GestureDetectorType.SCALE) {
      // Example: with a threshold of 20 and a summed x distance of 25 while still in NORMAL mode,
      // the scale is refused.
      if(_gestureMagnitude.x > _gestureHandoffThreshold) {
        return false;
      }
    }

    if(_gestureMagnitude.y > _gestureHandoffThreshold) {
      return false;
    }

    View onScaleAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onScaleAcceptor instanceof ScaleGestureDetector.OnScaleGestureListener) {
        if(((ScaleGestureDetector.OnScaleGestureListener)onScaleAcceptor).onScaleBegin(detector)) {
          // Only the first acceptance in a gesture cancels the other views; later begins within
          // the same gesture find SCALE already set.
          if(_activeDetector != GestureDetectorType.SCALE) {
            _activeDetector = GestureDetectorType.SCALE;
            cancelPreviousTargetGestures(onScaleAcceptor);
          }
          return true;
        }
      } else if(onScaleAcceptor instanceof HasOnScaleGestureListener) {
        if(((HasOnScaleGestureListener)onScaleAcceptor).getOnScaleGestureListener().onScaleBegin(detector)) {
          if(_activeDetector != GestureDetectorType.SCALE) {
            _activeDetector = GestureDetectorType.SCALE;
            cancelPreviousTargetGestures(onScaleAcceptor);
          }
          return true;
        }

      }
      onScaleAcceptor = iterator.hasNext() ? iterator.next() : null;
      if(onScaleAcceptor == null) { // In case noone accepts it.
        return false;
      }
    }
  }

  /**
   * Every view in the chain that has a scale listener hears the end, not only the view that
   * accepted the begin.
   */
  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {

    DpsLog.d(DpsLogCategory.GESTURE, "onScaleEnd");

    if(!_gesturesEnabled) {
      return;
    }

    if(_target == null) {
      return;
    }

    if(_firstTapCompleted) {
      return;
    }

    View onScaleAcceptor = _target;
    for(ListIterator<ViewGroup> iterator = _targetAncestors.listIterator(); ; ) {
      if(onScaleAcceptor instanceof ScaleGestureDetector.OnScaleGestureListener) {
        ((ScaleGestureDetector.OnScaleGestureListener)onScaleAcceptor).onScaleEnd(detector);
      } else if(onScaleAcceptor instanceof HasOnScaleGestureListener) {
        ((HasOnScaleGestureListener)onScaleAcceptor).getOnScaleGestureListener().onScaleEnd(detector);
      }

      onScaleAcceptor = iterator.hasNext() ? iterator.next() : null;
      if(onScaleAcceptor == null) {
        break;
      }
    }
    return;
  }

  /**
   * Calls onCancel on _target and on every ancestor except the view that took over. _target itself
   * is not changed, so later callbacks still start their walk from it.
   */
  private void cancelPreviousTargetGestures(View newTarget) {

    if(_target == null) {
      return;
    }

    // Another view has taken over the gesture, so let the previously involved views cancel theirs.
    if(_target != newTarget) {
      if(_target instanceof OnGestureListener) {
        ((OnGestureListener)_target).onCancel();
      } else if(_target instanceof HasOnGestureListener) {
        ((HasOnGestureListener)_target).getOnGestureListener().onCancel();
      }
    }

    for(View view : _targetAncestors) {
      if(view == newTarget) {
        continue;
      }
      if(view instanceof OnGestureListener) {
        ((OnGestureListener)view).onCancel();
      } else if(view instanceof HasOnGestureListener) {
        ((HasOnGestureListener)view).getOnGestureListener().onCancel();
      }
    }

    return;
  }

  /**
   * Children that are INVISIBLE or GONE are skipped unless they implement VisibilityOverrider and
   * report acting visible.
   */
  private boolean childViewVisibilityTest(View childView) {

    if(childView.getVisibility() == View.VISIBLE) {
      return true;
    }

    if(childView instanceof VisibilityOverrider) {
      return ((VisibilityOverrider)childView).actingVisible();
    }

    return false;
  }

  /**
   * Clears all three flags, which ends tracking of the current tap sequence.
   */
  private void resetTapFlags() {

    _firstTapConsumed = false;
    _secondTapConsumed = false;
    _firstTapCompleted = false;
  }

}
