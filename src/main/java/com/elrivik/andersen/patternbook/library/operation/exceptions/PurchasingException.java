/*
 * Purchasing failure whose error code is always PURCHASING_EXCEPTION, with a fixed default text
 * when the message is null. It also carries an alert message resource id, which is 0 when the
 * one-argument constructor is used, as Subscribe does for failures without a specific alert.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

public class PurchasingException extends ViewerException {
    private static final long serialVersionUID = 1L;

    private final int _alertMessageId;

    public  PurchasingException(String message) {
        this(message, 0);
    }

    public  PurchasingException(String message, int alertMessageId) {
        // Set the error code
        super(ViewerExceptionCode.PURCHASING_EXCEPTION,
             (message == null) ? "Unknown purchasing exception" : message);

        _alertMessageId = alertMessageId;
    }

    public int getAlertMessageId() {
        return _alertMessageId;
    }
}
