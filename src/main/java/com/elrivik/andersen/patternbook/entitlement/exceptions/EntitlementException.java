/*
 * Failure reported by or while talking to the entitlement server; temporary marks failures worth
 * retrying later.
 */
package com.elrivik.andersen.patternbook.entitlement.exceptions;

import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

/**
 * Every constructor passes its arguments unchanged to ViewerException, which stores the code,
 * message, cause and temporary flag.
 */
public class EntitlementException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode code, String message) {
        super(code, message);
    }

    public EntitlementException(ViewerExceptionCode code, String message, boolean temporary) {
        super(code, message, temporary);
    }

    public EntitlementException(ViewerExceptionCode code, String message, Throwable cause) {
        super(code, message, cause);
    }

    /**
     * The most complete form, taking both a cause and the temporary flag; the other three
     * constructors leave out one or both.
     */
    public EntitlementException(ViewerExceptionCode code, String message, Throwable cause, boolean temporary) {
        super(code, message, cause, temporary);
    }
}
