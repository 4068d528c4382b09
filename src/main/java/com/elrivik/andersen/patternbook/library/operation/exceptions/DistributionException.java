/*
 * Download failure that records a URL and response code and folds both into the message; the
 * user-facing text depends only on whether the error code is INVALID_TICKET.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

import java.net.URL;

/**
 * Class to represent errors that occur when attempting to download a
 * folio
 */
public class DistributionException extends ViewerException {
    private static final long serialVersionUID = 1L;

    private final URL _url;
    private final int _responseCode;

    public DistributionException(ViewerExceptionCode code, String message,
                                 Throwable cause, URL url, int responseCode) {
        // The URL and code are appended right after the message, e.g. message "Failed", url null
        // and code 404 give "FailedURL: Unknown, ResponseCode: 404".
        super(code, message + "URL: " + ((url != null) ? url.toString() : "Unknown") +
                    ", ResponseCode: " + responseCode, cause);
        _url = url;
        _responseCode = responseCode;
    }

    public int getResponseCode() {
        return _responseCode;
    }

    @Override
    public String getUserFacingErrorMessage() {
        // Every code other than INVALID_TICKET maps to one shared resource string.
        switch(getErrorCode()) {
            case INVALID_TICKET:
                return MainApplication.getResourceString(R.string.error_invalid_ticket);
            default:
                return MainApplication.getResourceString(R.string.error_distribution);
        }
    }
}
