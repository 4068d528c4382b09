/*
 * Combines the failures from downloading a section's parts into one exception. The constructor
 * asks getDominantCauseError for a single error code that summarizes the list, uses the sole
 * throwable as cause when there is exactly one, and keeps the whole list so the printStackTrace
 * overrides can print every failure. getUserFacingErrorMessage then maps that summary code to a
 * resource string, so the text shown depends on how the list was classified.
 */
package com.elrivik.andersen.patternbook.library.operation.exceptions;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;

import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Class to represent errors that occur when attempting to download a
 * folio
 */
public class SectionDownloadException extends ViewerException {
    private static final long serialVersionUID = 1L;

    private final List<Throwable> _throwables;

    /**
     * throwables must not be null, because size() is called on it in the super call; an empty list
     * yields UNKNOWN_ERROR and no cause.
     */
    public SectionDownloadException(String message, List<Throwable> throwables) {
        super(getDominantCauseError(throwables), message, ((throwables.size() == 1)
                ? throwables.iterator().next() : null));
        _throwables = throwables;
    }

    @Override
    public void printStackTrace(PrintStream s) {
        super.printStackTrace(s);
        // With a single throwable the base trace already prints it as the cause, so the list is
        // printed only when there are two or more, each after a "Suppressed:" prefix.
        if (_throwables.size() > 1) {
            for (Throwable e : _throwables) {
                s.append("\tSuppressed: ");
                e.printStackTrace(s);
            }
        }
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        // Same as the PrintStream version, for writers.
        super.printStackTrace(s);
        if (_throwables.size() > 1) {
            for (Throwable e : _throwables) {
                s.append("\tSuppressed: ");
                e.printStackTrace(s);
            }
        }
    }

    @Override
    public String getUserFacingErrorMessage() {
        String message = null;
        switch (getErrorCode()) {
        case NETWORK_UNAVAILABLE:
            message = MainApplication.getResourceString(R.string.error_network_unavailable);
            break;
        case INVALID_MD5:
            message = MainApplication.getResourceString(R.string.error_invalid_md5);
            break;
        case SD_FILESYSTEM_ERROR:
            message = MainApplication.getResourceString(R.string.error_storage_unwritable);
            break;
        case NO_FREE_DISK_SPACE:
            message = MainApplication.getResourceString(R.string.error_not_enough_space);
            break;
        // The default label sits before ENTITLEMENT_ERROR, but Java selects cases by value, so
        // ENTITLEMENT_ERROR still gets its own string and only unlisted codes reach the default.
        case FULFILLMENT_ERROR:
            // fall through
        default:
            message = MainApplication.getResourceString(R.string.error_download_failed);
            break;
        case ENTITLEMENT_ERROR:
            message = MainApplication.getResourceString(R.string.error_entitlement);
            break;
        }

        return message;
    }

    /**
     * Maps one throwable to the small set of codes used for classification: DistributionException
     * always means FULFILLMENT_ERROR, PartDownloadException keeps network, MD5 and filesystem
     * codes, and anything else, including other ViewerException types, is UNKNOWN_ERROR.
     */
    private static ViewerExceptionCode getErrorCodeFromThrowable(Throwable t) {
        ViewerExceptionCode errorCode;
        if (t instanceof DistributionException) {
            errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
        } else if (t instanceof PartDownloadException) {
            PartDownloadException pde = (PartDownloadException) t;
            switch (pde.getErrorCode()) {
            case NETWORK_UNAVAILABLE:
                errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                break;
            case INVALID_MD5:
                errorCode = ViewerExceptionCode.INVALID_MD5;
                break;
            case SD_FILESYSTEM_ERROR:
                // fall through
            case INTERNAL_FILESYSTEM_EXCEPTION:
                // fall through
            case EXTRACTION_EXCEPTION:
                errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                break;
            default:
                errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                break;
            }
        } else {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        }

        return errorCode;
    }

    /**
     * Static because the constructor calls it inside super(...), where instance methods cannot be
     * used.
     */
    public static ViewerExceptionCode getDominantCauseError(List<Throwable> throwables) {
        ViewerExceptionCode errorCode;
        // Based on the list of throwables in the exception, attempt to determine
        // the root cause of the errors.  If we have a single throwable, it makes
        // it easy.  If we have more than one throwable we choose to looks for a
        // majority errorCode among all throwables; without one, we select among
        // "higher level" errors (network, fulfillment) vs "lower level" ones (unknown)
        if (throwables == null || throwables.size() == 0) {
            errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
        } else {
            int count = throwables.size();
            if (count == 1) {
                errorCode = getErrorCodeFromThrowable(throwables.get(0));
            } else {
                int fulfillmentError = 0, networkError = 0, unknownError = 0;

                Collection<ViewerExceptionCode> codes = new ArrayList<ViewerExceptionCode>();
                for (Throwable t : throwables) {
                    // If we have at least one filesystem error, it cascades up
                    if (getErrorCodeFromThrowable(t) == ViewerExceptionCode.SD_FILESYSTEM_ERROR) {
                        // One filesystem failure decides the result at once, before any counting;
                        // for example, a list of two network failures and one filesystem failure
                        // gives SD_FILESYSTEM_ERROR.
                        errorCode = ViewerExceptionCode.SD_FILESYSTEM_ERROR;
                        return errorCode;
                    } else {
                        codes.add(getErrorCodeFromThrowable(t));
                    }
                }

                for (ViewerExceptionCode code: codes) {
                    switch (code) {
                    case NETWORK_UNAVAILABLE:
                        networkError++;
                        break;
                    case FULFILLMENT_ERROR:
                        fulfillmentError++;
                        break;
                    case UNKNOWN_ERROR:
                        unknownError++;
                        break;
                    // INVALID_MD5 lands here, so in a list of two or more it counts as unknown,
                    // while a single MD5 failure keeps INVALID_MD5.
                    default:
                        unknownError++;
                    }
                }

                // A majority is checked for network, unknown and fulfillment errors, in that order.
                // Without a majority, network wins if both network and fulfillment errors reach
                // a third of all errors; otherwise the error is unknown
                int threshold = (int) Math.floor((double) count / 2);
                int networkThreshold = (int) Math.ceil((double) count / 3);
                // A majority means more than floor(count / 2), and since the three counters sum to
                // count, at most one can pass, so the check order never changes the outcome. With
                // count 4, threshold is 2 and networkThreshold is ceil(4/3) = 2; two network and
                // two fulfillment failures fail every majority test but meet both thirds, giving
                // NETWORK_UNAVAILABLE. With count 3 and one failure of each kind, both limits are
                // 1, so the result is also NETWORK_UNAVAILABLE.
                if (networkError > threshold) {
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                } else if (unknownError > threshold) {
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                } else if (fulfillmentError > threshold) {
                    errorCode = ViewerExceptionCode.FULFILLMENT_ERROR;
                } else if (networkError >= networkThreshold
                           && fulfillmentError >= networkThreshold) {
                    errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
                } else {
                    // Reached for splits such as count 4 with two unknown and two network
                    // failures: there is no majority, and a fulfillment count of 0 is below the
                    // third, so the result is UNKNOWN_ERROR.
                    errorCode = ViewerExceptionCode.UNKNOWN_ERROR;
                }
            }
        }

        return errorCode;
    }
}
