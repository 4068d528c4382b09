/*
 * Failure while fetching the user's entitlements.
 */
package com.elrivik.andersen.patternbook.entitlement.exceptions;

import com.elrivik.andersen.patternbook.ViewerExceptionCode;

/**
 * Adds no state or behaviour of its own. Its three constructors forward to EntitlementException,
 * and none of them takes both a cause and the temporary flag.
 */
public class EntitlementsRetrievalException extends EntitlementException {
    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode code, String message) {
        super(code, message);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode code, String message, boolean temporary) {
        super(code, message, temporary);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode code, String message, Throwable cause) {
        super(code, message, cause);
    }
}
