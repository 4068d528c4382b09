/*
 * Manifest-specific MetadataRetrievalFailedException that adds nothing but its type: it keeps the
 * empty message and inherited user-facing text, and defaults the code to UNKNOWN_ERROR.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.ViewerExceptionCode;

public class ManifestRetrievalFailedException extends MetadataRetrievalFailedException {
    private static final long serialVersionUID = 1L;

    public ManifestRetrievalFailedException(ViewerExceptionCode code) {
        super(code);
    }

    public ManifestRetrievalFailedException() {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }
}
