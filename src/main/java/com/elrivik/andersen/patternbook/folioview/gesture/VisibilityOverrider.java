/*
 * Single query reporting whether the implementer should count as visible.
 */
package com.elrivik.andersen.patternbook.folioview.gesture;

public interface VisibilityOverrider {
    boolean actingVisible();
}
