/*
 * Folio download failure carrying an error code and message; getUserFacingErrorMessage maps seven
 * known codes to resource strings by id and returns null for any other code, so callers must
 * handle a null message.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

public class FolioDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public FolioDownloadException(ViewerExceptionCode code, String message) {
        super(code, message);
    }

    @Override
    public String getUserFacingErrorMessage() {
        String message = null;
        switch (getErrorCode()) {
        case APP_VERSION_NOT_SUPPORTED:
            message = MainApplication.getResourceString(R.string.error_app_version_not_supported);
            break;
        // Shares its resource id with MetadataRetrievalFailedException and with the default
        // message of SectionDownloadException.
        case DOWNLOAD_VERIFICATION_FAILED:
            message = MainApplication.getResourceString(R.string.error_download_failed);
            break;
        case ENTITLEMENT_VERIFICATION_FAILED:
            message = MainApplication.getResourceString(R.string.error_entitlement);
            break;
        case EXTERNAL_STORAGE_ERROR:
            message = MainApplication.getResourceString(R.string.error_storage_unwritable);
            break;
        case FOLIO_FORMAT_VERSION_NOT_SUPPORTED:
            message = MainApplication.getResourceString(R.string.error_folio_format_not_supported);
            break;
        case NOT_ENOUGH_SPACE_TO_DOWNLOAD:
            message = MainApplication.getResourceString(R.string.error_not_enough_space);
            break;
        case SD_FILESYSTEM_ERROR:
            message = MainApplication.getResourceString(R.string.error_filesystem);
            break;
        // Codes outside the listed cases leave message null, unlike SectionDownloadException,
        // whose default always supplies a string.
        default:
            break;
        }

        return message;
    }
}
