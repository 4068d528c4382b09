/*
 * Labels which side a gesture goes to: the web view, the central handler, or unknown.
 */
package com.elrivik.andersen.patternbook.webview;

public enum GestureTarget {
    WEBVIEW,
    CENTRAL,
    UNKNOWN
}
