package com.elrivik.andersen.patternbook.content;

public interface OnImmediateScreenChangeListener {

    /**
     * Triggered immediately when a content object becomes visible
     * on the screen, regardless of its lifecycle state.
     */
    void onImmediateScreenEnter();

    /**
     * Triggered immediately when a content object is no longer visible
     * on the screen, regardless of its lifecycle state.
     */
    void onImmediateScreenExit();
}
