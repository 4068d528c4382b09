package com.elrivik.andersen.patternbook.webview;

/**
 * An interface for passing JavaScript events to a handler, which can decide whether to
 * respond in native code to the JS notification.
 */
public interface JavascriptEventHandler {
    /**
     * Act in response to a specific JavaScript event.
     * @param p_eventType the event name, e.g. touchstart, touchmove, touchend, touchcancel, touchleave
     * @param p_scrollX scrollX at the time the event was fired.
     * @param p_scrollY scrollY at the time the event was fired.
     * @param p_prevX horizontal movement used to decide the scroll direction.
     * @param p_prevY vertical movement used to decide the scroll direction.
     * @param p_wasCanceled whether the event was consumed by the JavaScript content.
     */
    public void onJSEvent(String p_eventType, int p_scrollX, int p_scrollY, int p_prevX,
                          int p_prevY, boolean p_wasCanceled);

    /**
     * @return true if the content can be scrolled further in the direction of the movement,
     *        false if the gesture should be handed to native code instead.
     */
    public boolean canScroll(int p_scrollX, int p_scrollY, int p_prevX, int p_prevY);
}
