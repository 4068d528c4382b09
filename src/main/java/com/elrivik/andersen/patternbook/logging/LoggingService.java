/*
 * Reports client events to a remote logging endpoint as HTTP requests whose query string carries
 * device, account and event fields. Callers use either logClientEvent overload or the builder
 * returned by createLogBuilder. The detailed overload folds its extra fields into one key=value
 * string and passes it as data to the short overload. The short overload builds the description
 * string and queues sendClientEvent on the background executor. sendClientEvent resolves the
 * endpoint from settings, adds only non-empty parameters, and logs the outcome instead of
 * throwing.
 */
package com.elrivik.andersen.patternbook.logging;

import android.os.Build;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.UriUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class LoggingService {

	@Inject SettingsService _settingsService;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject BackgroundExecutor _backgroundExecutor;

	@Inject
	public LoggingService() { }

	/**
	 * Each constant's toString returns the wire name that is sent as the "code" query parameter.
	 */
	public enum ClientEvent {
		VIEWER_ISSUELIST_ERROR("ViewerIssueListError"),
		VIEWER_CATALOG_ERROR("ViewerCatalogError"),
		VIEWER_MANIFEST_ERROR("ViewerManifestError"),
		VIEWER_ARTICLE_ERROR("ViewerArticleError"),
		VIEWER_ENTITLEMENT_REJECTION("ViewerEntitlementRejection"),
		VIEWER_LIBRARYUPDATE_FAILED("ViewerLibraryUpdateFailed"),
		VIEWER_FOLIOPURCHASE_ERROR("ViewerFolioPurchaseError"),
		VIEWER_RECEIPT_ERROR("ViewerReceiptError"),
		ISSUE_DOWNLOAD_STARTED("IssueDownloadStarted"),
		;

		private String _event;

		private ClientEvent(String eventName)
		{
			_event = eventName;
		}

		@Override
		public String toString()
		{
			return _event;
		}
	}

	/**
	 * toString returns the value placed under the errorType key of the description string.
	 */
	public enum ClientEventErrorType {
		XML_PARSE("xmlParse"),
		JSON_PARSE("jsonParse"),
		INCOMPLETE_DOWNLOAD("jsonParse"),
		ENTITLEMENT("entitlement"),
		FAILURE_RESPONSE("failureResponse"),
		MISSING_DATA("missingData"),
		EXTRACTION("extraction"),
		VALIDATE("validate"),
		UNAVAILABLE("unavailable"),
		UNCATELOGED("uncateloged"),
		REGISTER_DEVICE("registerDevice"),
		;

		private String _type;

		private ClientEventErrorType(String type)
		{
			_type = type;
		}

		@Override
		public String toString()
		{
			return _type;
		}
	}

	/**
	 * toString returns the value placed under the underlayingReason key of the detailed log
	 * string.
	 */
	public enum ClientEventUnderlyingReason {

		CANNOT_PARSE_RESPONSE("CannotParseResponse"), // Response cannot be parsed
		REQUEST_FAILED("RequestFailed"), // An error happened while sending the request
		MD5_MISMATCH("MD5Mismatch"), // MD5 hash does not match
		ARTICLE_SIZE_MISMATCH("ArticleSizeMismatch"), // Article size does not match
		CANNOT_OPEN_ARCHIVE("CannotOpenArchive"), // An error happened while opening the archive
		ARCHIVE_UNPACKING_FAILED("ArchiveUnpackingFailed"), // An error happened while extracting the archive to file system
		FILE_SYSTEM_ERROR("AccessFilesystemFailed"), // A filesystem error happened
		ARTICLE_DOWNLOAD_FAILED("ArticleDownloadFailed"), // An error happened while downloading the article
		CANNOT_ADD_RECEIPT("CannotAddReceipt"),
		PURCHASE_FAILED("PurchaseFailed"), // An error happened while buying an item
		CANNOT_OPEN_PURCHASE_DIALOG("CannotOpenPurchaseDialog"), // The purchase dialog cannot be opened
		MISSING_PURCHASE_INFO("MissingPurchaseInfo"),
		WRONG_USER_SIGNED_IN("WrongUserSignedIn"),
		USER_NOT_SIGNED_IN("UserNotSignedIn"),
		PUBLISHER_QUOTA_EXCEEDED("PublisherQuotaExceeded"),
		CANNOT_CONTACT_STORE("CannotContactStore"),
		CANNOT_LOAD_ARTICLE("CannotLoadArticle"), // The article cannot be loaded
		CANNOT_FIND_RECEIPT("CannotFindReceipt"),
		BILLING_SERVICE_FAILURE("BillingServiceFailure"),
		INVALID_BROKER("InvalidBroker"),
		ENTITLEMENT_SERVICE_UNAVAILABLE("EntitlementServiceUnavailable"),
		PUBLICATION_CONFIGURATION("PublicationConfiguration"),
		UNKNOWN("unknown"),
		INVALID_PURCHASE("InvalidPurchase");

		private String _reason;

		private ClientEventUnderlyingReason(String reason)
		{
			_reason = reason;
		}

		@Override
		public String toString()
		{
			return _reason;
		}
	}

	/**
	 * Optional extra fields. Null fields are written into the map but later skipped by
	 * getKeyValuePairsString.
	 */
	public static class ClientEventPayload {
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;

		public Map<String, String> getPropertiesMap() {
			Map<String, String> headersMap = new HashMap<String, String>();
			headersMap.put("httpStatusCode", httpStatusCode);
			headersMap.put("httpStatusString", httpStatusString);
			headersMap.put("message", message);
			headersMap.put("requestUrl", requestUrl);
			headersMap.put("entitlementTicket", entitlementTicket);
			return headersMap;
		}
	}

	/**
	 * The description carries the external error code and error type, and data passes through
	 * unchanged. For example, code "E1" with XML_PARSE gives a description of
	 * "externalErrorCode=E1 errorType=xmlParse", in whichever order the HashMap yields.
	 */
	public void logClientEvent(String issueId, ClientEvent clientEvent, String externalCode, ClientEventErrorType errorType, String data)
	{
		String eventName = clientEvent == null ? null : clientEvent.toString();
		Map<String, String> headersMap = new HashMap<String, String>();
		headersMap.put("externalErrorCode", externalCode);
		headersMap.put("errorType", errorType != null ? errorType.toString() : null);
		String descriptionString = getKeyValuePairsString(headersMap);
		sendClientEventInBackground(issueId, eventName, descriptionString, data);
	}

	/**
	 * Builds a key=value string from the article, integrator, response-size and reason fields,
	 * appends the payload's fields after a space when a payload is given, and sends the result as
	 * the data argument of the short overload.
	 */
	public void logClientEvent(final String issueId,
							   ClientEvent clientEvent,
							   String externalErrorCode,
							   ClientEventErrorType errorType,
							   String scopeId,
							   String issueToken,
							   String responseResult,
							   String responseSize,
							   ClientEventUnderlyingReason underlyingReason,
							   ClientEventPayload payload)
	{
		Map<String, String> headersMap = new HashMap<String, String>();
		headersMap.put("articleId", issueToken);
		headersMap.put("integratorId", scopeId);
		headersMap.put("responseSizeActual", responseSize);
		headersMap.put("responseSizeExpected", responseResult);
		headersMap.put("underlayingReason", underlyingReason == null ? null : underlyingReason.toString());
		String keyValuePairsString = getKeyValuePairsString(headersMap);

		if (payload != null) {
			String payloadString = getKeyValuePairsString(payload.getPropertiesMap());
			keyValuePairsString = keyValuePairsString + " " + payloadString;
		}
		logClientEvent(issueId, clientEvent, externalErrorCode, errorType, keyValuePairsString);
	}

	/**
	 * Such a LoggingServiceParameterBuilder instance can be used in a chain of parameters' setting.
	 * @return A newly created LoggingServiceParameterBuilder instance.
	 */
	public LoggingServiceParameterBuilder createLogBuilder()
	{
		return new LoggingServiceParameterBuilder(this);
	}

	/**
	 * Keeps the network request off the caller's thread; the runnable captures all four arguments
	 * because they are final.
	 */
	public void sendClientEventInBackground(final String issueId, final String eventName, final String description,
			final String data) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				sendClientEvent(issueId, eventName, description, data);
			}
		};

		_backgroundExecutor.execute(runnable);
	}

	/**
	 * Runs synchronously and does blocking network I/O. An IOException is logged and swallowed, so
	 * callers never see a failure.
	 */
	public void sendClientEvent(String issueId, String eventName, String description, String data) {
		String serviceUrl = getServiceUrl();

		// With no endpoint configured, nothing is sent and nothing is logged.
		if (!Strings.isNullOrEmpty(serviceUrl)) {
			HttpURLConnection connection = null;

			// Prepare url and query parameters
			List<NameValuePair> queryParameters = getDefaultQueryParams();

			// Each optional parameter is added only when it is non-null and non-empty, so absent
			// fields are left out of the query rather than sent blank.
			if (!Strings.isNullOrEmpty(issueId))
			{
				queryParameters.add(new BasicNameValuePair("issueId", issueId));
			}

			if (!Strings.isNullOrEmpty(eventName))
			{
				queryParameters.add(new BasicNameValuePair("code", eventName));
			}

			if (!Strings.isNullOrEmpty(description))
			{
				queryParameters.add(new BasicNameValuePair("description", description));
			}

			if (!Strings.isNullOrEmpty(data))
			{
				queryParameters.add(new BasicNameValuePair("data", data));
			}

			try {
				String url = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");

				connection = _httpUtils.createConnection(url, queryParameters);
				// A null connection from createConnection means no request is made and no outcome
				// is logged.
				if (connection != null) {
					// Limits how long reading the response can block the background thread to 5000
					// ms.
					connection.setReadTimeout(5000);
					connection.connect();

					if (HttpUtils.isHttpSuccessful(connection.getResponseCode())) {
						DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", connection.getURL().toString());
					} else {
						DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", connection.getResponseCode(), connection.getURL().toString());
					}
				}
			} catch (IOException ex) {
				DpsLog.e(DpsLogCategory.LOGGING, ex, "Error while logClientEvent");
			} finally {
				// The finally block disconnects on the success path, the failure-code path and the
				// exception path alike.
				if (connection != null) {
					connection.disconnect();
				}
			}
		}
	}

	protected String getClientVersion() {
		return _deviceUtils.getClientVersion();
	}

	/**
	 * Subclasses can override this to change the parameters that every event starts with.
	 */
	protected List<NameValuePair> getDefaultQueryParams() {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

		nameValuePairs.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
		nameValuePairs.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
		nameValuePairs.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		nameValuePairs.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
		nameValuePairs.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

		return nameValuePairs;
	}

	/**
	 * An endpoint ending in "loggingservice" is returned as is, and any other non-empty endpoint
	 * gets "loggingservice" joined onto it. An empty setting falls back to the fulfillment origin
	 * unchanged; if that is also empty, sendClientEvent sends nothing.
	 */
	protected String getServiceUrl() {

		String endpointUrl = _settingsService.getString("Endpoints/LoggingService");

		if (Strings.isNullOrEmpty(endpointUrl)) {
			// If no specific endpoint exists we'll use the fulfillment origin endpoint
			endpointUrl = _settingsService.getString("Endpoints/FulfillmentOrigin");
		}
		else if (!endpointUrl.endsWith("loggingservice")) {
			// If a specific endpoint exists but the endpoint does not end with "loggingservice"
			// we'll assume that we got the base url endpoint and will add "loggingservice"
			endpointUrl = UriUtils.combinePathParts(endpointUrl, "loggingservice");
		}

		return endpointUrl;
	}

	/**
	 * Joins the map's key value pairs as "[key]=[value]", separated by single spaces.
	 * Entries with a null value are skipped.
	 * @param keyValuePairs are original key-value pairs
	 * @return joined string with the format "[key]=[value] [key]=[value]"
	 */
	protected String getKeyValuePairsString(Map<String,String> keyValuePairs)
	{
		// Each non-null entry adds "key=value " to the result, and the final trailing space is cut
		// off. For example, {a="1", b=null} gives "a=1 ", which is trimmed to "a=1". An empty map,
		// or one with only null values, gives "".
		String result = "";
		for (Map.Entry<String, String> entry : keyValuePairs.entrySet())
		{
			if (entry.getValue() != null)
			{
				String parameter = String.format("%s=%s", entry.getKey(), entry.getValue());
				result = result + parameter + " ";
			}
		}
		// Guards the substring call, which would fail with an index of -1 on an empty string.
		if (!Strings.isNullOrEmpty(result)) {
			result = result.substring(0, result.length()-1);
		}
		return result;
	}
}
