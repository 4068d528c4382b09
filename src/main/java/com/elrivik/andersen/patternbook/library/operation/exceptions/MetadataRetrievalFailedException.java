/*
 * Metadata retrieval failure with an empty message; the error code varies, but the user-facing
 * text is the same resource string whatever code was given. The no-argument constructor uses
 * UNKNOWN_ERROR.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

public class MetadataRetrievalFailedException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public MetadataRetrievalFailedException(ViewerExceptionCode code) {
        super(code, "");
    }

    public MetadataRetrievalFailedException() {
        this(ViewerExceptionCode.UNKNOWN_ERROR);
    }

    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.error_download_failed);
    }
}
