/*
 * Failure while registering a purchase receipt with the entitlement server.
 */
package com.elrivik.andersen.patternbook.entitlement.exceptions;

import com.elrivik.andersen.patternbook.ViewerExceptionCode;

/**
 * Adds nothing to EntitlementException. Neither constructor takes a cause; the second one also
 * sets the temporary flag.
 */
public class ReceiptRegistrationException extends EntitlementException {
    private static final long serialVersionUID = 1L;

    public ReceiptRegistrationException(ViewerExceptionCode code, String message) {
        super(code, message);
    }

    public ReceiptRegistrationException(ViewerExceptionCode code, String message, boolean temporary) {
        super(code, message, temporary);
    }
}
