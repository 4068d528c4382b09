/*
 * Wraps the distribution server's HTTP endpoints for the folio library: issue lists, single folio
 * descriptors, preview images, entitlement checks, part downloads, metadata, manifests,
 * download-complete notices and sign-in. Each request builds a list of name/value pairs, adds
 * either the configured account id or the stored ticket, and lets createQueryParams append the
 * cached device parameters. It then builds a URL from the edge or origin endpoint setting plus
 * folio or part path segments, opens it through HttpUtils, parses XML replies with
 * DistributionXmlParser, and disconnects in a finally block. The ticket, its timestamp, the
 * username and the password are kept in fields and mirrored to the "DistributionPrefs"
 * preferences. renewTicketIfNecessary, renewTicket and authenticate replace the ticket when it is
 * older than five minutes, and the authentication signal reports sign-in and logout to listeners.
 */
package com.elrivik.andersen.patternbook.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.entitlement.exceptions.EntitlementException;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.library.operation.exceptions.ManifestRetrievalFailedException;
import com.elrivik.andersen.patternbook.library.operation.exceptions.MetadataRetrievalFailedException;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;
import com.elrivik.andersen.patternbook.utils.TimeUtils;
import com.elrivik.andersen.patternbook.utils.UriUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Provides methods to communicate directly with the web Distribution Service.
 * <p/>
 * This service exposes the following methods:<ul>
 * <li>{@link #getFolios(String, String)} - Get the list of all folios</li>
 * <li>{@link #getFolio(String)} - Get the descriptor document for a single folio, using the productId</li>
 * <li>{@link #verifyDownloadAllowed()} - Verify whether this account is allowed to purchase and/or download content.</li>
 * <li>{@link #getLibraryPreview(com.elrivik.andersen.patternbook.model.Folio, com.elrivik.andersen.patternbook.model.Orientation)} - Get the binary content for a folio's library preview</li>
 * <li>{@link #getLibraryPreviewURL(com.elrivik.andersen.patternbook.model.Folio, com.elrivik.andersen.patternbook.model.Orientation)} - Get the url for a folio's library preview</li>
 * <li>{@link #verifyEntitlement(com.elrivik.andersen.patternbook.model.Folio)} - Check that a Folio is entitled for download & view</li>
 * <li>{@link #getConnectionForPartDownload(com.elrivik.andersen.patternbook.model.FolioPart, long)} - Get the http connection for a pdf, section, or resource</li>
 * <li>{@link #retrieveMetadata(com.elrivik.andersen.patternbook.model.Folio)} - Get the metadata descriptor for a folio, including folio part list</li>
 * <li>{@link #sendDownloadComplete(com.elrivik.andersen.patternbook.model.Folio, String)} - Notify the Distribution server that we've successfully downloaded a folio</li>
 * <li>{@link #retrieveManifest(com.elrivik.andersen.patternbook.model.Folio)} - Get the manifest descriptor for the requested folio</li>
 * </ul>
 */
@Singleton
public class DistributionService implements AuthenticationProvider {

    /**
     * Injected fields are set only after the constructor has run, so the constructor cannot use
     * them and relies on its SignalFactory argument alone.
     */
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject LoggingService _loggingService;
    @Inject HttpUtils _httpUtils;
    @Inject BitmapFactory _bitmapFactory;
    @Inject TimeUtils _timeUtils;
    @Inject EntitlementService _entitlementService;
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;

    /**
     * Built on first use by getDebugParams and then reused for every request; null until the first
     * call.
     */
    private List<NameValuePair> _debugParams;
    /**
     * In-memory copies of the credentials; null means the matching getter reads the preference
     * again.
     */
    private String _username, _password;

    /**
     * Null means not yet loaded, and getTicket then reads it from preferences; a null or empty
     * value is what isAuthenticated treats as signed out.
     */
    private String _ticket;
    /**
     * Dispatches true after a successful sign-in and false after logout, and is exposed to
     * listeners through getAuthenticationChangedSignal.
     */
    private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal;

    @Inject
    public DistributionService(SignalFactory signalFactory) {
        _debugParams = null;
        _ticket = null;
        _authenticationChangedSignal = null;
        // The signal has to come from the constructor argument because the injected fields are
        // still unset at this point.
        _authenticationChangedSignal = signalFactory.createSignal();
    }

    /**
     * Set to the current time by each setTicket call and compared with the clock in
     * renewTicketIfNecessary; because it starts at 0, a ticket that getTicket loads from
     * preferences counts as older than five minutes, so the first check on a new instance renews
     * it.
     */
    protected long _ticketTimestamp = 0;

    //================================================================================
    // Public API
    //================================================================================

    public static class GetFoliosResponse {
        /**
         * HTTP status of the issue request; stays 0 when the call returned early with
         * ticketIsExpired set.
         */
        public int responseCode;
        /**
         * Value of the Last-Modified header, which a caller can pass back as lastModifiedGMT to
         * make the next request conditional.
         */
        public String lastModified;
        /**
         * Filled only when the status is successful and the body parses; otherwise it stays null.
         */
        public List<FolioDescriptor> descriptors;
        /**
         * Set only when ticket renewal and the fresh sign-in both fail, in which case no request
         * is sent and the other fields keep their defaults.
         */
        public boolean ticketIsExpired = false;
    }

    /**
     * Get the list of all folios available with the specified lastModifiedGMT date, using the default magazine title and the specified target dimension.
     * <p/>
     *
     * @param lastModifiedGMT The GMT lastModifiedDate for folios that we want returned. Do not send anything for this parameter if you want all available results.
     * @param targetDimension The desired target dimension
     * @return A GetFoliosResponse object which includes the response code, last modified date, and a list of remote folio descriptors.
     */
    public GetFoliosResponse getFolios(String lastModifiedGMT, String targetDimension) {
        // Passes a null magazine title so no magazineTitle parameter is sent, and leaves out
        // disabled and test issues.
        return getFolios(lastModifiedGMT, null, targetDimension, false, false);
    }

    /**
     * Get the list of all folios available with the specified lastModifiedGMT date, using the specified magazine title and target dimension.
     * <p/>
     *
     * @param lastModifiedGMT The GMT lastModifiedDate for folios that we want returned. Do not send anything for this parameter if you want all available results.
     * @param targetDimension The desired target dimension. Pass "all" for all aspect ratios; null is sent as "all" as well.
     * @param includeDisabled determine whether we want to include Disabled Issues on getIssues
     * @param includeTest     determine whether we want to include Test Issues on getIssues
     * @return A GetFoliosResponse object which includes the response code, last modified date, and a list of remote folio descriptors.
     */
    public GetFoliosResponse getFolios(String lastModifiedGMT, String associateWithMagazineTitle, String targetDimension, boolean includeDisabled, boolean includeTest) {
        // Kept outside the try block so that the catch blocks can read its response code and the
        // finally block can disconnect it.
        HttpURLConnection connection = null;
        DistributionParserException underlyingParseException = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        GetFoliosResponse gsr = null;

        // Without the content-viewer flag the request is identified by the configured account id;
        // with it, by the sign-in ticket, which is renewed first when needed.
        if (!_settingsService.isAdobeContentViewer()) {
            params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        } else {
            // A false result means the renewal ran and produced no usable ticket, so a fresh
            // sign-in with the stored credentials is attempted before giving up.
            if (!renewTicketIfNecessary()) {
                // check ticket expiry, renew as necessary
                if (!authenticate()) {
                    // Returns without any network request; callers tell this case apart from a
                    // network failure by ticketIsExpired, because a failure returns null or a real
                    // response code.
                    gsr = new GetFoliosResponse();
                    gsr.ticketIsExpired = true;

                    _loggingService.createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .send("ticket is expired, renew failed!");
                    return gsr;
                }
            }
            // Added after the renewal step so that the query carries the newest ticket;
            // addTicketParameter adds nothing when no ticket is stored.
            addTicketParameter(params);
        }

        // The booleans are sent as the strings "true" and "false".
        params.add(new BasicNameValuePair("includeDisabled", String.valueOf(includeDisabled)));
        params.add(new BasicNameValuePair("includeTest", String.valueOf(includeTest)));

        if (associateWithMagazineTitle != null) {
            params.add(new BasicNameValuePair("magazineTitle", associateWithMagazineTitle));
        }

        // A null dimension is sent as "all", so the server always receives a targetDimension
        // parameter.
        if (targetDimension != null) {
            params.add(new BasicNameValuePair("targetDimension", targetDimension));
        } else {
            params.add(new BasicNameValuePair("targetDimension", "all"));
        }

        // Collects the request URL and status code so that every error event below can attach
        // them.
        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();

        try {
            String url = UriUtils.combinePathParts(getDomainPath(false), "/issues");
            // createQueryParams appends the device parameters to the same params list before the
            // connection is built.
            connection = _httpUtils.createConnection(url, createQueryParams(params));
            payload.requestUrl = connection.getURL().toString();

            if (connection != null) {
                // Allows the server up to 120000 ms, which is two minutes, to send the issue list
                // once connected.
                connection.setReadTimeout(120000);

                // Makes the request conditional; a status that HttpUtils counts neither as success
                // nor as error leaves descriptors null and returns only the code and
                // Last-Modified.
                if (lastModifiedGMT != null) {
                    connection.setRequestProperty("If-Modified-Since", lastModifiedGMT);
                }

                connection.connect();

                gsr = new GetFoliosResponse();
                // Reading the response code is the point where the request is actually sent and
                // the status line received.
                gsr.responseCode = connection.getResponseCode();
                gsr.lastModified = connection.getHeaderField("Last-Modified");
                payload.httpStatusCode = Integer.toString(gsr.responseCode);

                if (HttpUtils.isHttpSuccessful(gsr.responseCode)) {
                    // The whole body is parsed here; a parse failure leaves gsr holding the status
                    // code with descriptors still null.
                    gsr.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
                } else if (HttpUtils.isHttpError(gsr.responseCode)) {
                    // Error statuses are reported to the logging service with the status code, and
                    // the caller still receives gsr with descriptors null.
                    _loggingService.createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
                            .setExternalErrorCode(gsr != null ? Integer.toString(gsr.responseCode) : null)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(payload)
                            .send();
                }
            }
        } catch (IOException ioException) {
            // After an I/O failure gsr is returned as it stood: null if the failure came before
            // the response code was read, otherwise holding the code without descriptors.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ioException, "Error while fetching issues list.");
            try {
                // Asking for the response code can itself fail after a broken connection, so the
                // report is wrapped in its own try block.
                _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
                        .setExternalErrorCode(Integer.toString(connection.getResponseCode()))
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                        .setPayload(payload)
                        .send();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.LOGGING, e, "failed to send log to the logging service");
            }
        } catch (DistributionParserException parseException) {
            // A body that cannot be parsed is reported as an XML parse event carrying the HTTP
            // status already recorded in the payload.
            underlyingParseException = parseException;
            DpsLog.e(DpsLogCategory.DISTRIBUTION, underlyingParseException);

            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
                    .setExternalErrorCode(payload.httpStatusCode)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .setPayload(payload)
                    .send();
        } finally {
            // Runs on every path, including the early failures, so the connection is released.
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gsr;
    }

    /**
     * Get the descriptor document for the folio with the specified productId.
     *
     * @param productId The productId of the folio for which we want a descriptor.
     * @return A GetFoliosResponse object containing the folio descriptors, or null if the request failed.
     */
    public GetFoliosResponse getFolio(String productId) {
        // Same ticket handling, logging and failure results as getFolios, but aimed at the folios
        // endpoint for one product, with no If-Modified-Since header and no custom read timeout.
        HttpURLConnection connection = null;
        DistributionParserException underlyingParseException = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();

        GetFoliosResponse gsr = null;

        if (!_settingsService.isAdobeContentViewer()) {
            params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        } else {
            // A false result means renewal produced no ticket, so a fresh sign-in is tried before
            // returning a response marked as expired.
            if (!renewTicketIfNecessary()) {
                // check ticket expiry, renew as necessary
                if (!authenticate()) {
                    gsr = new GetFoliosResponse();
                    gsr.ticketIsExpired = true;

                    _loggingService.createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .send("ticket is expired, renew failed!");
                    return gsr;
                }
            }

            addTicketParameter(params);
        }

        // Fixed values ask for every aspect ratio and any viewer, so the product is returned
        // whatever its layout.
        params.add(new BasicNameValuePair("productId", productId));
        params.add(new BasicNameValuePair("targetDimension", "all"));
        params.add(new BasicNameValuePair("viewer", "any"));

        LoggingService.ClientEventPayload payload = new LoggingService.ClientEventPayload();

        try {
            // The endpoint is joined by plain concatenation here, unlike the combinePathParts
            // calls elsewhere in this class.
            String url = getDomainPath(false) + "/folios";
            connection = _httpUtils.createConnection(url, createQueryParams(params));
            payload.requestUrl = connection.getURL().toString();

            if (connection != null) {
                connection.connect();

                gsr = new GetFoliosResponse();
                // Reading the response code sends the request; a status that is neither success
                // nor error returns gsr without descriptors and without a log event.
                gsr.responseCode = connection.getResponseCode();
                gsr.lastModified = connection.getHeaderField("Last-Modified");
                payload.httpStatusCode = Integer.toString(gsr.responseCode);

                if (HttpUtils.isHttpSuccessful(gsr.responseCode)) {
                    gsr.descriptors = DistributionXmlParser.parseFolioCollectionXml(connection.getInputStream());
                } else if (HttpUtils.isHttpError(gsr.responseCode)) {
                    _loggingService.createLogBuilder()
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
                            .setExternalErrorCode(gsr != null ? Integer.toString(gsr.responseCode) : null)
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                            .setPayload(payload)
                            .send();
                }
            }
        } catch (IOException ioException) {
            // As in getFolios, the caller gets null when the failure came before gsr was created.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ioException, "Error while fetching issues list.");
            try {
                _loggingService.createLogBuilder()
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
                        .setExternalErrorCode(Integer.toString(connection.getResponseCode()))
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                        .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.REQUEST_FAILED)
                        .setPayload(payload)
                        .send();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.LOGGING, e, "failed to send log to the logging service");
            }
        } catch (DistributionParserException parseException) {
            // A parse failure is logged with the status held in the payload, and the response is
            // returned without descriptors.
            underlyingParseException = parseException;
            DpsLog.e(DpsLogCategory.DISTRIBUTION, underlyingParseException);
            _loggingService.createLogBuilder()
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_ISSUELIST_ERROR)
                    .setExternalErrorCode(payload.httpStatusCode)
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .setClientEventUnderlyingReason(LoggingService.ClientEventUnderlyingReason.CANNOT_PARSE_RESPONSE)
                    .setPayload(payload)
                    .send();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return gsr;
    }



    /**
     * This method forms a url for retrieving the specified library preview image (including the ticket and debug query parameters).
     *
     * @param folio       The folio for which we want a library preview.
     * @param orientation The orientation (landscape/portrait) of the desired preview image.
     * @return The string representation of the library preview url for this folio
     */

    public String getLibraryPreviewURL(Folio folio, Orientation orientation) {
        // The preview version is used only when it is positive for the requested orientation; for
        // example, landscape with version 3 gives "3", while portrait with version 0 gives an
        // empty segment, so the path ends in "/portrait/".
        final String previewVersion;
        if (orientation == Orientation.LANDSCAPE && folio.getLandscapePreviewVersion() > 0) {
            previewVersion = Integer.toString(folio.getLandscapePreviewVersion());
        } else if (orientation == Orientation.PORTRAIT && folio.getPortraitPreviewVersion() > 0) {
            previewVersion = Integer.toString(folio.getPortraitPreviewVersion());
        } else {
            previewVersion = "";
        }

        List<NameValuePair> queryParamList = new ArrayList<NameValuePair>();
        // Adds the ticket only in content-viewer mode with a stored ticket, so account-mode
        // preview URLs carry only the device parameters.
        addTicketParameter(queryParamList);
        // The return value is not needed because createQueryParams appends the device parameters
        // to queryParamList in place.
        createQueryParams(queryParamList);
        String queryParams = _httpUtils.encodeUrlParameters(queryParamList);
        // The "?" is added only when encoding produced text, so an empty parameter string adds
        // nothing to the URL.
        if (!Strings.isNullOrEmpty(queryParams)) {
            queryParams = "?" + queryParams;
        }

        // For a folio with id "42", no subpath and portrait version 2, this gives the edge
        // endpoint followed by "/issues/42/libraryPreview/portrait/2" and then the query string.
        return UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio))
                + "/libraryPreview/"
                + orientation.toString().toLowerCase(Locale.US)
                + "/" + previewVersion
                + queryParams;
    }

    /**
     * Get the binary content for the library preview of the specified folio.
     *
     * @param folio       The folio for which we want a library preview.
     * @param orientation The orientation (landscape/portrait) of the desired preview image.
     * @return RefCountedBitmap A valid RefCountedBitmap object, or null if the download failed.
     * @throws InterruptedException Thrown if the calling thread was interrupted during the download.
     */
    public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException {
        HttpURLConnection connection = null;
        RefCountedBitmap bitmapResult = null;
        // The URL already holds the ticket and device parameters, so the connection is created
        // below with null parameters.
        String urlString = getLibraryPreviewURL(folio, orientation);
        try {
            connection = _httpUtils.createConnection(urlString, null);
            if (connection != null) {
                // Fails fast after 5000 ms if the server cannot be reached; no read timeout is set
                // here.
                connection.setConnectTimeout(5000);
                connection.connect();

                if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                    int currentChunkSize;
                    // The body is copied in 8192-byte chunks into an in-memory buffer before
                    // decoding.
                    byte[] chunk = new byte[8192];
                    // content length is -1 when the server does not send it
                    ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));
                    InputStream is = null;
                    try {
                        is = connection.getInputStream();
                        while ((currentChunkSize = is.read(chunk)) != -1) {
                            baos.write(chunk, 0, currentChunkSize);

                            // Checked after every chunk so that a cancelled download stops between
                            // reads; Thread.interrupted also clears the flag, and the
                            // InterruptedException skips the IOException catch while the finally
                            // blocks still close the stream and disconnect.
                            if (Thread.interrupted()) {
                                throw new InterruptedException();
                            }
                        }

                        baos.flush();
                        // Decodes only after the whole body is buffered; any non-successful status
                        // skips this and the method returns null without logging.
                        bitmapResult = _bitmapFactory.decodeByteArray(baos.toByteArray(), 0, baos.size());
                    } finally {
                        // guarantee we close our input stream.
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // An I/O failure is logged at verbose level only and makes the method return null.
            DpsLog.v(DpsLogCategory.DISTRIBUTION, e, "Error while fetching library preview image.");
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return bitmapResult;
    }

    /**
     * Verifies whether this account is allowed to purchase and/or download content.
     *
     * @return true if verified, false otherwise.
     */
    public boolean verifyDownloadAllowed() {
        // In content-viewer mode this check is skipped and downloading is always allowed.
        if (_settingsService.isAdobeContentViewer()) {
            return true;
        }

        boolean verified = false;
        HttpURLConnection connection = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

        // Sent to the origin endpoint rather than the edge endpoint, with the account id as the
        // only parameter besides the device parameters.
        String url = UriUtils.combinePathParts(getDomainPath(true), "/verifyPurchaseAllowed");

        try {
            connection = _httpUtils.createConnection(url, createQueryParams(params));
            if (connection != null) {
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    // The result is the status parsed from the body, so a successful HTTP response
                    // can still yield false.
                    verified = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
                } else {
                    // The error body is read and logged together with the path, parameters and
                    // status for diagnosis, and verified stays false.
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s", url, params, responseCode, getStreamAsString(connection.getErrorStream()));
                }
            }
        } catch (IOException e) {
            // Any I/O failure also leaves verified false.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", url, params);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return verified;
    }

    /**
     * Check that a Folio is entitled for download & view for this account through an entitlement broker.
     *
     * @param folio The Folio to check for entitlement.
     * @return An Entitlement Response if catalog message received or null (if error occurred during request).
     */
    public EntitlementVerificationResponse verifyEntitlement(Folio folio) {
        // Throws IllegalArgumentException before any request when the folio lacks an id, lacks a
        // current server version of at least 1, or is paid but has no entitlement type.
        folioValidationEntitlement(folio);

        // post broker or entitlement ticket to verify distribution entitlement
        List<NameValuePair> queryParams;
        List<NameValuePair> postParams = new ArrayList<NameValuePair>();
        // The account id goes in the query only in account mode; in content-viewer mode the query
        // holds just the device parameters.
        if (!_settingsService.isAdobeContentViewer()) {
            queryParams = createQueryParams(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
        } else {
            queryParams = createQueryParams(new ArrayList<NameValuePair>());
        }

        // Free folios are checked through the no-charge broker with the sign-in ticket when one
        // applies, while paid folios send the entitlement service's ticket instead.
        if (folio.isFree()) {
            postParams.add(new BasicNameValuePair("broker", "noChargeStore"));
            addTicketParameter(postParams);
        } else {
            postParams.add(new BasicNameValuePair("entitlementTicket", _entitlementService.getTicket()));
        }

        // For folio "42" at server version 5 with no subpath this is the origin endpoint followed
        // by "/issues/42/catalog/v2/5".
        String url = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(folio)) + "/catalog/v2/" + folio.getCurrentServerVersion();
        HttpURLConnection connection = null;
        EntitlementVerificationResponse response = null;
        // Stays -1 when a failure happens before the status is read, and that value is what the
        // parse-failure event reports.
        int responseCode = -1;
        try {
            // The query and post parameter lists are passed separately, with method POST, so the
            // tickets travel outside the query string.
            connection = _httpUtils.createConnection(url, queryParams, postParams, "POST", 0L);

            if (connection != null) {
                connection.connect();

                responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    response = DistributionXmlParser.parseEntitlementVerificationResponse(connection.getInputStream());
                } else {
                    // post params carry tickets and are left out of the log
                    DpsLog.e(DpsLogCategory.DISTRIBUTION, "Download verification unsuccessful. path: %s, response code: %d, response body: %s", url, responseCode, getStreamAsString(connection.getErrorStream()));

                    // Non-successful catalog responses are also sent to the logging service with
                    // the folio id and status, and response stays null.
                    _loggingService.createLogBuilder()
                            .setIssueId(folio.getId())
                            .setClientEvent(LoggingService.ClientEvent.VIEWER_CATALOG_ERROR)
                            .setExternalErrorCode(Integer.toString(connection.getResponseCode()))
                            .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                            .send();
                }
            }
        } catch (DistributionParserException parseException) {
            // A body that cannot be parsed yields null after logging the path and the status of
            // the successful response.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, parseException, "path: %s", url);
            _loggingService.createLogBuilder()
                    .setIssueId(folio.getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_CATALOG_ERROR)
                    .setExternalErrorCode(Integer.toString(responseCode))
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                    .send();
        } catch (IOException e) {
            // Only the path is logged here, which keeps the post parameters holding tickets out of
            // the log.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", url);
            try {
                _loggingService.createLogBuilder()
                        .setIssueId(folio.getId())
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_CATALOG_ERROR)
                        .setExternalErrorCode(Integer.toString(connection.getResponseCode()))
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                        .send();
            } catch (IOException ioException) {
                DpsLog.e(DpsLogCategory.LOGGING, ioException, "failed to send log to the logging service");
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        // Null on any failure or non-successful status; otherwise the parsed catalog response.
        return response;
    }

    /**
     * Get the HttpURLConnection (NOT opened) for the specified issue part (pdf, section, or resource).
     *
     * @param forPart   The issue part for which we want an HTTP Connection.
     * @param fromNthOffset The beginning offset for this pdf.
     * @return A new HttpURLConnection object (NOT opened), or null if the request failed.
     */
    public HttpURLConnection getConnectionForPartDownload(FolioPart<?> forPart, long fromNthOffset) {
        // Throws IllegalArgumentException for a null part or one missing its server id or a
        // current server version of at least 1.
        partValidationGeneral(forPart);

        DpsLog.d(DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d", forPart.getId(), fromNthOffset, forPart.getDownloadSize());

        // For part "a7" of folio "42" at version 3 with no subpath this is the edge endpoint
        // followed by "/issues/42/articles/a7/3".
        String url = UriUtils.combinePathParts(getDomainPath(false), getPartPathPart(forPart)) + "/" + forPart.getCurrentServerVersion();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        addTicketParameter(params);
        // The connection is returned unopened, so the caller must connect, read and disconnect it;
        // fromNthOffset is passed through as the byte at which the download starts.
        return _httpUtils.createConnection(url, createQueryParams(params), fromNthOffset);
    }

    /**
     * Get the metadata descriptor for the requested folio.
     *
     * @param forFolio The Folio for which we want a metadata descriptor.
     * @return A FolioDescriptor object, containing the folio's metadata
     * @throws MetadataRetrievalFailedException If metadata could not be retrieved.
     */
    public FolioDescriptor retrieveMetadata(Folio forFolio)
            throws MetadataRetrievalFailedException {
        // Stays null unless a successful response is parsed, and the null check after the try
        // block relies on that.
        FolioDescriptor metadata = null;
        HttpURLConnection connection = null;
        // Stays -1 when no status was read, so the error mapping at the end is skipped for that
        // case.
        int responseCode = -1;

        // Validation throws IllegalArgumentException before any network work for a null folio, an
        // empty id or a server version below 1.
        folioValidationGeneral(forFolio);

        // For folio "42" at version 5 with no subpath this is the edge endpoint followed by
        // "/issues/42/5/articles/metadata".
        String url = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(forFolio)) +
                "/" + forFolio.getCurrentServerVersion() +
                "/articles/metadata";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        addTicketParameter(params);
        try {
            connection = _httpUtils.createConnection(url, createQueryParams(params));
            connection.connect();

            responseCode = connection.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode)) {
                metadata = DistributionXmlParser.parseMetadataResponse(connection.getInputStream());
                // The descriptor takes the local folio id so that callers can match it to the
                // folio they asked for.
                metadata.id = forFolio.getId();
            }
        } catch (DistributionParserException ex) {
            // A parse failure is turned into a PARSE_ERROR exception, and an I/O failure into
            // NETWORK_UNAVAILABLE.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        } catch (IOException ioEx) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ioEx);
            throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Error statuses are mapped by range: for example, 404 gives NETWORK_UNAVAILABLE and 503
        // gives INTERNAL_SERVER_ERROR; a status that is neither success nor error returns null
        // without an exception.
        if (metadata == null && HttpUtils.isHttpError(responseCode)) {
            if (responseCode < 500) {
                throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
            } else {
                throw new MetadataRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
            }
        }
        return metadata;
    }

    /**
     * Tell the Distribution server that the specified folio was downloaded successfully.
     *
     * @param forFolio The Folio for which we want to send Download Complete.
     * @param nonce    The nonce for this folio; must be non-empty.
     * @return the status parsed from a successful server response, otherwise false.
     */
    public boolean sendDownloadComplete(Folio forFolio, String nonce) {
        boolean success = false;

        folioValidationGeneral(forFolio);
        // A null or empty nonce is rejected before any request is built.
        if (nonce == null || nonce.length() < 1) {
            throw new IllegalArgumentException("nonce [" + nonce + "] is required and must be non-empty.");
        }

        HttpURLConnection connection = null;

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // Sent as query parameters together with the ticket, when present, and the device
        // parameters.
        params.add(new BasicNameValuePair("nonce", nonce));
        addTicketParameter(params);
        try {
            // Goes to the origin endpoint; for folio "42" with no subpath the path ends in
            // "/issues/42/issueDownloadComplete".
            String url = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(forFolio)) + "/issueDownloadComplete";
            connection = _httpUtils.createConnection(url, createQueryParams(params));
            if (connection != null) {
                connection.connect();

                int responseCode = connection.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    // Success depends on the status parsed from the body, not only on the HTTP
                    // code.
                    success = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
                } else {
                    // An unsuccessful status is logged at info level, and the method returns
                    // false.
                    DpsLog.i(DpsLogCategory.DISTRIBUTION, "Received unsuccessful response from Distribution Server. HTTP Status = %d", responseCode);
                }
            }
        } catch (MalformedURLException mue) {
            // MalformedURLException is an IOException, so it is caught first and handled the same
            // way, leaving success false.
            DpsLog.e(DpsLogCategory.DISTRIBUTION, mue);
        } catch (IOException ioe) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ioe);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return success;
    }

    /**
     * Get the manifest descriptor for the requested folio.
     *
     * @param forFolio The Folio for which we want a manifest descriptor.
     * @return A FolioDescriptor object, containing the folio's manifest
     * @throws com.elrivik.andersen.patternbook.library.operation.exceptions.ManifestRetrievalFailedException If manifest could not be retrieved.
     */
    public FolioDescriptor retrieveManifest(Folio forFolio)
            throws ManifestRetrievalFailedException {
        // Stays null unless a successful response is parsed, which the check after the try block
        // depends on.
        FolioDescriptor manifest = null;
        HttpURLConnection connection = null;
        int responseCode = -1;

        folioValidationGeneral(forFolio);

        // Unlike the metadata path, the version comes after a "/manifest/" segment: folio "42" at
        // version 5 gives "/issues/42/manifest/5" after the edge endpoint.
        String url = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(forFolio)) + "/manifest/" + forFolio.getCurrentServerVersion();
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        addTicketParameter(params);
        try {
            connection = _httpUtils.createConnection(url, createQueryParams(params));
            connection.connect();

            responseCode = connection.getResponseCode();
            if (HttpUtils.isHttpSuccessful(responseCode)) {
                manifest = DistributionXmlParser.parseManifestResponse(connection.getInputStream());
                // The descriptor takes the local folio id so the manifest can be matched to the
                // requesting folio.
                manifest.id = forFolio.getId();
            }
        } catch (DistributionParserException ex) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ex);
            // Parse failures are reported to the logging service with the status before being
            // raised as PARSE_ERROR.
            _loggingService.createLogBuilder()
                    .setIssueId(forFolio.getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR)
                    .setExternalErrorCode(Integer.toString(responseCode))
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.XML_PARSE)
                    .send();
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
        } catch (IOException ioEx) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, ioEx);
            try {
                // Reading the response code can fail again after an I/O error, so that is caught
                // and logged before NETWORK_UNAVAILABLE is thrown.
                _loggingService.createLogBuilder()
                        .setIssueId(forFolio.getId())
                        .setClientEvent(LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR)
                        .setExternalErrorCode(Integer.toString(connection.getResponseCode()))
                        .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                        .send();
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.LOGGING, e, "failed to send log to the logging service");
            }
            throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Error statuses are reported and then mapped as in retrieveMetadata: codes below 500 give
        // NETWORK_UNAVAILABLE and codes of 500 or more give INTERNAL_SERVER_ERROR.
        if (manifest == null && HttpUtils.isHttpError(responseCode)) {
            _loggingService.createLogBuilder()
                    .setIssueId(forFolio.getId())
                    .setClientEvent(LoggingService.ClientEvent.VIEWER_MANIFEST_ERROR)
                    .setExternalErrorCode(Integer.toString(responseCode))
                    .setClientEventErrorType(LoggingService.ClientEventErrorType.FAILURE_RESPONSE)
                    .send();
            if (responseCode < 500) {
                throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
            } else {
                throw new ManifestRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
            }
        }
        return manifest;
    }

    /**
     * Renews the stored distribution ticket.
     */
    protected boolean renewTicket() throws EntitlementException, DistributionParserException {
        // Sends the current ticket to the origin renewTicket endpoint and returns whether a new
        // non-empty ticket was stored.
        boolean renewed = false;

        HttpURLConnection connection = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        String ticket = getTicket();
        params.add(new BasicNameValuePair("ticket", ticket));
        try {
            // Failures while building or opening the connection are wrapped in
            // EntitlementException, which renewTicketIfNecessary logs without marking the ticket
            // expired.
            try {
                String url = UriUtils.combinePathParts(getDomainPath(true), "/renewTicket");
                connection = _httpUtils.createConnection(url, createQueryParams(params));
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION,e);
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            if (connection != null) {
                try {
                    connection.connect();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION,e);
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }
            }

            // Bodies of both successful and 401 responses are parsed as ticket replies; a
            // non-empty ticket is stored through setTicket, which also resets the five-minute
            // timestamp, and an empty one makes the method return false.
            if (HttpUtils.isHttpSuccessful(connection.getResponseCode()) || connection.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
                if (!Strings.isNullOrEmpty(ticket)) {
                    setTicket(ticket);
                    renewed = true;
                } else {
                    renewed = false;
                }
            } else {
                // Any other status raises EntitlementException with the code in its message.
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);

            }
        } catch (IOException e) {
            // an unauthorized response means the ticket could not be renewed
            try {
                // When the status is 401, or cannot be read at all, the I/O failure ends quietly
                // and the method returns false; any other status raises EntitlementException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_UNAUTHORIZED) {
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
                }
            } catch (IOException ignore) {
            }
        } catch (DistributionParserException ex) {
            // Parse failures are passed on unchanged so that renewTicketIfNecessary can treat them
            // as an expired ticket.
            throw ex;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        return renewed;
    }

    //================================================================================
    // Private methods
    //================================================================================

    // Contains generic debugging parameters, including clientVersion, clientOs, clientId, viewerVersion, and sessionId.
    private synchronized List<NameValuePair> getDebugParams() {
        // Built once under the lock and then shared by every request; callers copy it into their
        // own lists with addAll rather than changing it.
        if (_debugParams == null) {
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // The device id doubles as the session id sent with every request.
            params.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));

            String value = _deviceUtils.getClientVersion();
            // An empty client version is replaced, so a development build sends
            // "android-dev-build".
            if (value.isEmpty()) {
                value = "dev-build";
            }

            params.add(new BasicNameValuePair("clientVersion", "android-" + value));
            params.add(new BasicNameValuePair("viewerVersion", MainApplication.VIEWER_VERSION.toString()));

            // A blank manufacturer and model give only a space, which trims to empty and is
            // replaced by the generic device name.
            value = Build.MANUFACTURER + " " + Build.MODEL;
            if (value.trim().isEmpty()) {
                value = "Unknown Android Device";
            }
            params.add(new BasicNameValuePair("clientId", value));
            params.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));

            _debugParams = params;
        }
        return _debugParams;
    }

    /**
     * Appends the device parameters to the caller's list and returns that same list, so calling it
     * twice on one list repeats them; a null list is replaced by a new one.
     */
    private List<NameValuePair> createQueryParams(List<NameValuePair> params) {
        if (params == null) {
            params = new ArrayList<NameValuePair>();
        }
        params.addAll(getDebugParams());
        return params;
    }

    /**
     * Always builds a new list; a null pair yields only the device parameters.
     */
    private List<NameValuePair> createQueryParams(NameValuePair nameValuePair) {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        if (nameValuePair != null) {
            params.add(nameValuePair);
        }
        params.addAll(getDebugParams());
        return params;
    }

    /**
     * Rejects a null folio, an empty id, or a server version below 1; for example, version 0
     * throws IllegalArgumentException.
     */
    private void folioValidationGeneral(Folio folio) {
        if (folio == null) {
            throw new IllegalArgumentException("a non-null Folio is required.");
        }
        if (Strings.isNullOrEmpty(folio.getId()) || folio.getCurrentServerVersion() < 1) {
            throw new IllegalArgumentException("both id [" + folio.getId() + "] and currentServerVersion [" + folio.getCurrentServerVersion() + "] are required and must be valid.");
        }
    }

    /**
     * The same rule for parts: a server id is required and the current server version must be at
     * least 1.
     */
    private void partValidationGeneral(FolioPart<?> part) {
        if (part == null) {
            throw new IllegalArgumentException("a non-null FolioPart is required");
        }
        if (Strings.isNullOrEmpty(part.getServerId()) || part.getCurrentServerVersion() < 1) {
            throw new IllegalArgumentException("both serverId [" + part.getServerId() + "] and currentServerVersion [" + part.getCurrentServerVersion() + "] are required and must be valid.");
        }
    }

    /**
     * A folio passes when it is free or has an entitlement type; a paid folio with no type is
     * rejected.
     */
    private void folioValidationEntitlement(Folio folio) {
        folioValidationGeneral(folio);
        if (Strings.isNullOrEmpty(folio.getEntitlementType()) && !folio.isFree()) {
            throw new IllegalArgumentException("an entitled folio is required");
        }
    }

    private String getFolioPathPart(Folio folio) {
        // A null subpath adds nothing, so folio "42" gives "/issues/42"; with subpath "/a" it
        // gives "/a/issues/42".
        return (folio.getSubpath() != null ? folio.getSubpath() : "") + "/issues/" + folio.getId();
    }

    private String getPartPathPart(FolioPart<?> part) {
        // Nests the article segment under the parent folio's path, so part "a7" of folio "42"
        // gives "/issues/42/articles/a7".
        return getFolioPathPart(part.getFolio()) + "/articles/" + part.getServerId();
    }

    private String getDomainPath(boolean forOrigin) {
        // The origin endpoint serves account and ticket calls (purchase check, catalog, download
        // complete, renewal, sign-in), while the edge endpoint serves content and listings.
        return forOrigin ? _settingsService.getString("Endpoints/FulfillmentOrigin") : _settingsService.getString("Endpoints/FulfillmentEdge");
    }

    private String getStreamAsString(InputStream inputStream) {
        if (inputStream == null) {
            return "";
        }
        // The "\A" delimiter makes the whole stream a single token, so next() returns the entire
        // body and an empty stream gives "".
        Scanner s = new Scanner(inputStream, "UTF-8");
        s.useDelimiter("\\A");
        String body = s.hasNext() ? s.next() : "";
        // Closing the scanner also closes the underlying error stream.
        s.close();
        return body;
    }


    @Override
    public boolean isAuthenticated() {
        boolean authenticated = false;

        // Only a non-empty stored ticket counts as signed in; its age is not checked here, since
        // renewTicketIfNecessary handles expiry.
        if (!Strings.isNullOrEmpty(getTicket())) {
            authenticated = true;
        }
        return authenticated;
    }

    @Override
    public void logout() {
        // Clear the saved distribution ticket and credentials
        setTicket(null);
        setUsername(null);
        setPassword(null);
        // Listeners are told of the logout only after the ticket and credentials have been
        // cleared.
        _authenticationChangedSignal.dispatch(false);
    }

    @Override
    public boolean authenticate(String username, String password, String url) throws Exception {
        boolean authenticated = false;
        HttpURLConnection connection = null;
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        // The credentials go as POST parameters, while the device parameters form the query
        // string.
        params.add(new BasicNameValuePair("emailAddress", username));
        params.add(new BasicNameValuePair("password", password));
        try {
            try {
                String domainUrl = UriUtils.combinePathParts(getDomainPath(true), "/signInWithCredentials");
                // Failures while creating or opening the connection are wrapped in
                // EntitlementException, which the no-argument authenticate catches and turns into
                // false.
                connection = _httpUtils.createConnection(domainUrl, getDebugParams(), params, "POST");
            } catch (Exception e) {
                DpsLog.e(DpsLogCategory.DISTRIBUTION,e);
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
            }

            if (connection != null) {
                try {
                    connection.connect();
                } catch (Exception e) {
                    DpsLog.e(DpsLogCategory.DISTRIBUTION,e);
                    throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
                }
            }

            // A successful status with an empty ticket returns false and leaves the stored state
            // untouched; any other status throws.
            if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
                String ticket = DistributionXmlParser.parseTicketResponse(connection.getInputStream());
                if (!Strings.isNullOrEmpty(ticket)) {
                    authenticated = true;

                    // Save the ticket and user name, and keep the password for this run
                    setTicket(ticket);
                    setUsername(username);
                    setPassword(password);
                    // Dispatched only after the ticket and credentials are saved, so listeners see
                    // the new state.
                    _authenticationChangedSignal.dispatch(true);
                }
            } else {
                throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, "HTTP response code is NOT OK:" + connection.getResponseCode(), true);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return authenticated;
    }

    @Override
    public Signal<Boolean> getAuthenticationChangedSignal() {
        return _authenticationChangedSignal;
    }

    protected boolean authenticate() {
        boolean authenticated = false;
        try {
            // Signs in again with the stored credentials; any exception, including a failed
            // connection, makes this return false.
            authenticated = authenticate(getUsername(), getPassword(), null);
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION,e);
        }
        return authenticated;
    }

    // ========== Manage the distribution ticket and credentials ==========

    protected synchronized void setTicket(String ticket) {
        // Synchronized with getTicket so that the ticket and its timestamp change together;
        // clearing the ticket also resets the timestamp.
        _ticket = ticket;
        _ticketTimestamp = _timeUtils.currentTimeMillis();
        // Putting null removes the stored entry, so a logout also clears the persisted ticket.
        putDistributionPrefs("distributionTicket", _ticket);
    }

    protected synchronized String getTicket() {
        if (_ticket == null) {
            // When nothing is stored the field stays null, and each later call reads the
            // preferences again.
            _ticket = getDistributionPrefs("distributionTicket");
        }
        return _ticket;
    }

    protected void setUsername(String username) {
        // Mirrored to preferences so that a later run can sign in again without asking for the
        // name.
        _username = username;
        putDistributionPrefs("distributionUsername", _username);
    }

    protected String getUsername() {
        if (_username == null) {
            // Falls back to the stored name, which may be null when no sign-in has succeeded yet.
            _username = getDistributionPrefs("distributionUsername");
        }
        return _username;
    }

    protected void setPassword(String password) {
        _password = password;
        // Kept in memory to sign in again during this run, never saved; a password saved before is removed.
        putDistributionPrefs("distributionPassword", null);
    }

    protected String getPassword() {
        if (_password == null) {
            // Falls back to the preference entry, which setPassword always clears.
            _password = getDistributionPrefs("distributionPassword");
        }
        return _password;
    }


    private void putDistributionPrefs(String key, String value) {
        // Uses a private preferences file shared by all the distribution keys.
        SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString(key, value);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a following read sees the new value.
        edit.apply();
    }

    private String getDistributionPrefs(String key) {
        return _sharedPreferencesFactory.getSharedPreferences("DistributionPrefs", Context.MODE_PRIVATE).getString(key, null);
    }

    private void addTicketParameter(List<NameValuePair> params) {
        // Adds the ticket only in content-viewer mode and only when a non-empty ticket is stored;
        // otherwise the list is left unchanged.
        if (_settingsService.isAdobeContentViewer() && isAuthenticated()) {
            params.add(new BasicNameValuePair("ticket", getTicket()));
        }
    }

    protected boolean renewTicketIfNecessary() {
        // Starts as true, so the result stays true when no renewal is needed or when renewal fails
        // with an EntitlementException.
        boolean result = true;
        if (_settingsService.isAdobeContentViewer() && isAuthenticated()) {
            // renew tickets older than five minutes
            if (_timeUtils.currentTimeMillis() - _ticketTimestamp > 300000L) {
                try {
                    result = renewTicket();
                } catch (EntitlementException e) {
                    // Connection or status failures are only logged, and the result stays true, so
                    // callers go ahead with the existing ticket.
                    DpsLog.i(DpsLogCategory.DISTRIBUTION,"failed to renew ticket, %s", e.getMessage());
                } catch (DistributionParserException ex) {
                    DpsLog.i(DpsLogCategory.DISTRIBUTION,"failed to renew ticket, ticket is expired");
                    // Only an unparseable renewal reply, or a reply without a ticket from
                    // renewTicket above, makes callers sign in again.
                    result = false;
                }
            }
        }
        return result;
    }

}
