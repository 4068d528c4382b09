/*
 * Failure for when no network is available: the code is fixed to NETWORK_UNAVAILABLE, the message
 * is empty, and the user-facing text uses the same resource id as the NETWORK_UNAVAILABLE case of
 * SectionDownloadException.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

public class NetworkUnavailableException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public NetworkUnavailableException() {
        super(ViewerExceptionCode.NETWORK_UNAVAILABLE, "");
    }

    @Override
    public String getUserFacingErrorMessage() {
        return MainApplication.getResourceString(R.string.error_network_unavailable);
    }
}
