/*
 * Failure in downloading one part, with an optional cause; SectionDownloadException reads its
 * error code to classify it, folding SD_FILESYSTEM_ERROR, INTERNAL_FILESYSTEM_EXCEPTION and
 * EXTRACTION_EXCEPTION into SD_FILESYSTEM_ERROR.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

public class PartDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public PartDownloadException(ViewerExceptionCode errorCode, String message) {
        super(errorCode, message);
    }

    public PartDownloadException(ViewerExceptionCode errorCode, String message, Throwable cause) {
        super(errorCode, message, cause);
    }

}
