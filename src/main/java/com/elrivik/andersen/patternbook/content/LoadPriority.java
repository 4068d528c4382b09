package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.content.delegates.IContentLifecycle;

public class LoadPriority implements Comparable<LoadPriority> {
    private final ContentType _contentType;
    private final IContentLifecycle.LifecycleState _lifecycleState;
    private final int _subPriority;

    public enum ContentType {
        //Be careful of the order!

        /**
         * Article overlay content that should currently be visible in the viewport - highest priority.
         */
        OVERLAY_VIEWPORT,
        /**
         * Article tiles that should currently be visible in the viewport.
         */
        TILE_VIEWPORT,
        /**
         * All other content except tiles and background images.
         */
        OVERLAY,
        /**
         * Tiles that do not (yet) fit in the viewport. Viewport determined by current
         * position and scale.
         */
        TILE_FOREGROUND,
        /**
         * Background images.
         */
        OVERLAY_BACKGROUND,
        /**
         * Tile backgrounds
         */
        TILE_BACKGROUND
    }

    public LoadPriority(ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
        _contentType = contentType;
        _lifecycleState = lifecycleState;
        _subPriority = subPriority;
    }

    /**
     * @return what value this object has, relative to the other object passed in.
     * <ul>
     * <li>positive means we are a HIGHER priority
     * <li>0 means we are EQUAL
     * <li>negative means we are a LOWER priority.
     * </ul>
     **/
    @Override
    public int compareTo(LoadPriority other) {
        if (other == null) {
            //This object is always higher priority than a null object
            return -1;
        }

        //LESS THAN
        if (_contentType == ContentType.TILE_BACKGROUND && other._contentType != ContentType.TILE_BACKGROUND) {
            return -1;
        }

        //GREATER THAN
        if (_contentType != ContentType.TILE_BACKGROUND && other._contentType == ContentType.TILE_BACKGROUND) {
            return 1;
        }

        //LESS THAN
        if (_lifecycleState.ordinal() > other._lifecycleState.ordinal()) {
            return -1;
        }

        //GREATER THAN
        if (other._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
            return 1;
        }

        int diff = _subPriority - other._subPriority;
        if (diff > 0) {
            return 1;
        } else if (diff < 0) {
            return -1;
        }

        //If they are the same distance to the viewport, then the higher priority is the load that happens
        //earliest
        return other._contentType.ordinal() - _contentType.ordinal();
    }

    public ContentType getContentType() {
        return _contentType;
    }

    public IContentLifecycle.LifecycleState getLifecycleState() {
        return _lifecycleState;
    }

    public int getSubPriority() {
        return _subPriority;
    }

    @Override
    public String toString() {
        return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
    }

}
