/*
 * General operation failure that only pairs an error code with a message and does not override the
 * user-facing message.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

public class OperationException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public OperationException(ViewerExceptionCode errorCode, String message) {
        super(errorCode, message);
    }
}
