/*
 * Adds to PreviewProvider's lookup the ability to store a bitmap under a descriptor, check whether
 * one is present, and trim the cache to a retain list of folios; trimming may throw
 * InterruptedException.
 */
package com.elrivik.andersen.patternbook.library.preview;

import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.model.Folio;

import java.util.Collection;

/**
 * A collection of cached preview bitmaps.
 *
 */
public interface PreviewCache extends PreviewProvider {

    public void trimCache(Collection<Folio> retainList) throws InterruptedException;

    boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor desired);

    boolean isCached(PreviewDescriptor desired);
}
