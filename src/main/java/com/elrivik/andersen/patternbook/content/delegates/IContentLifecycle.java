/*
 * Contract for content that follows the window lifecycle, reports when it is ready to display, and
 * can be hidden by visibility blockers.
 */
package com.elrivik.andersen.patternbook.content.delegates;

import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.folioview.controller.WindowLocation;
import com.elrivik.andersen.patternbook.signal.Signal;

public interface IContentLifecycle {

    void onOutside();
    void onFar(int priority, WindowLocation location);
    void onNear(int priority, WindowLocation location);
    void onInView();
    void onExitFar();
    void onFocus();
    void onUnfocus();

    LifecycleState getLifecycleState();

    void setReadyState(ReadyState state);

    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    ReadyState getReadyState();

    boolean isFocused();

    boolean addVisibilityBlocker(Object blocker);

    boolean removeVisibilityBlocker(Object blocker);

    Signal<Integer> getChangingVisibilitySignal();

    enum LifecycleState {
        /**
         * Order matters because callers compare ordinal values: EXIT_FAR and OUTSIDE rank below
         * FAR, NEAR and IN_VIEW, and the state nearest the view comes last.
         */
        EXIT_FAR, OUTSIDE, FAR, NEAR, IN_VIEW
    }

    enum ReadyState {
        NONE, PARTIAL, FULL
    }
}
