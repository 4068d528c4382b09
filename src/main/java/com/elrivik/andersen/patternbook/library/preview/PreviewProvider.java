package com.elrivik.andersen.patternbook.library.preview;

import com.elrivik.andersen.patternbook.image.RefCountedBitmap;

/**
 * Service for loading the preview of a {@link com.elrivik.andersen.patternbook.model.Folio}.
 *
 */
interface PreviewProvider {

    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}
