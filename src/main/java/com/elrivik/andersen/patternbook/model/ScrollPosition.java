package com.elrivik.andersen.patternbook.model;

import java.io.Serializable;

/**
 * A reading position: the scroll offset in pixels, the first and last visible indexes and the index
 * in focus (tiles within an article, articles within a folio); -1 means unknown. Stored as a BLOB.
 * The options tell listeners how to apply the position and take no part in equality.
 */
public class ScrollPosition implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ScrollPositionOptions {
        NONE, FORCE_LIFECYCLE_UPDATE, FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE
    }

    public static final ScrollPosition BEGINNING = new ScrollPosition(0, 0, 0, 0);

    private final int _pixelOffset;
    private final int _firstIndex;
    private final int _lastIndex;
    private final int _focusIndex;
    private ScrollPositionOptions _options = ScrollPositionOptions.NONE;

    public ScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    public ScrollPositionOptions getOptions() {
        return _options != null ? _options : ScrollPositionOptions.NONE;
    }

    public void setOptions(ScrollPositionOptions options) {
        _options = options != null ? options : ScrollPositionOptions.NONE;
    }

    /**
     * True when both positions show the same range of indexes, whatever their offsets and focus.
     */
    public boolean equalsIntervalIndexWindow(ScrollPosition other) {
        return other != null && _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ScrollPosition)) {
            return false;
        }
        ScrollPosition other = (ScrollPosition) o;
        return _pixelOffset == other._pixelOffset && _focusIndex == other._focusIndex && equalsIntervalIndexWindow(other);
    }

    @Override
    public int hashCode() {
        return ((_pixelOffset * 31 + _firstIndex) * 31 + _lastIndex) * 31 + _focusIndex;
    }

    @Override
    public String toString() {
        return "[ScrollPosition " + _pixelOffset + ", " + _firstIndex + "-" + _lastIndex + ", focus " + _focusIndex + ", " + getOptions() + "]";
    }
}
