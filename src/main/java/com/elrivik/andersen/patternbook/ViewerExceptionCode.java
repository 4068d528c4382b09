package com.elrivik.andersen.patternbook;

/**
 * Error codes carried by a {@link ViewerException}, each with a numeric code.
 */
public enum ViewerExceptionCode {
    /**
     * Network not available.
     */
	NETWORK_UNAVAILABLE(1000),	

    /**
     * Unknown error.
     */
	UNKNOWN_ERROR(1200),

    /**
     * The ticket was not accepted.
     */
	INVALID_TICKET(1210),

    /**
     * Invalid or missing arguments.
     */
	INVALID_ARGUMENTS(1400),

    /**
     * The requested item doesn't exist.
     */
	NOT_FOUND(1410),

    /**
     * Service unavailable.
     */
	SERVICE_UNAVAILABLE(1420),

    /**
     * Not authorized for the requested item.
     */
	UNAUTHORIZED(1430),

    /**
     * A purchase is invalid.
     */
    INVALID_PURCHASE(1440),
    

    /**
     * Invalid broker.
     */
    INVALID_BROKER(1450),

    /**
     * The store is down.
     */
    STORE_DOWN(1460),

    /**
     * Publication configuration error.
     */
    PUBLICATION_CONFIGURATION(1470),

    /**
     * Verification failed.
     */
    VERIFICATION_FAILED(1480),

    /**
     * Invalid credentials.
     */
    INVALID_CREDENTIALS(1490),

    /**
     * The response could not be handled.
     */
	BAD_RESPONSE(1600),

    /**
     * The response had an unexpected content type.
     */
	UNEXPECTED_CONTENT_TYPE(1610),
	

    /**
     * Internal server error.
     */
    INTERNAL_SERVER_ERROR(1800),

    /**
     * Parse error.
     */
	PARSE_ERROR(1810),

    /**
     * A completion was received more than once.
     */
    DOUBLE_COMPLETION(2000),

    /**
     * The operation is not in a valid state.
     */
    INVALID_OPERATION_STATE(2010),

    /**
     * An app version not supported.
     */
    APP_VERSION_NOT_SUPPORTED(2200),

    /**
     * A completed download was not accepted.
     */
    DOWNLOAD_COMPLETE_NOT_ACCEPTED(2210),

    /**
     * Verification of the downloaded content failed.
     */
    DOWNLOAD_VERIFICATION_FAILED(2220),

    /**
     * Entitlement verification failed.
     */
    ENTITLEMENT_VERIFICATION_FAILED(2230),

    /*
    Not enough space to download issue.
     */
    NOT_ENOUGH_SPACE_TO_DOWNLOAD(2240),

    /**
     * File operations on the SD card failed.
     */
    SD_FILESYSTEM_ERROR(2250),

    /**
     * External storage error.
     */
    EXTERNAL_STORAGE_ERROR(2260),

    /**
     * Folio format version not supported.
     */
    FOLIO_FORMAT_VERSION_NOT_SUPPORTED(2270),

    /**
     * Downloading article assets failed.
     */
    DOWNLOAD_ARTICLE_ASSETS_FAILED(2280),

    /**
     * No free disk space.
     */
    NO_FREE_DISK_SPACE(2400),

    /**
     * Fulfillment error.
     */
    FULFILLMENT_ERROR(2410),

    /**
     * Entitlement error.
     */
    ENTITLEMENT_ERROR(2420),

    /**
     * Internal file system error.
     */
    INTERNAL_FILESYSTEM_EXCEPTION(2600),

    /**
     * Extraction failed.
     */
    EXTRACTION_EXCEPTION(2610),

     /**
      * MD5 check failed.
      */
    INVALID_MD5(2620),

    /*
    General error on purchasing.
     */
    PURCHASING_EXCEPTION(2800);

    private final int _code;

    ViewerExceptionCode(int code) {
        this._code = code;
    }

    public int getCode() {
        return _code;
    }
}
