/*
 * Signs a user in to the direct entitlement endpoint and turns the reply into a
 * DirectEntitlementResponse. getToken reads the protocol version and the endpoint from
 * SettingsService, builds credential and device parameters, and opens the connection through
 * HttpUtils. A successful body goes to DirectEntitlementParser. Every path returns a non-null
 * response. When no request is made or no reply is parsed, its fields keep their defaults, apart
 * from any failure code that was recorded.
 */
package com.elrivik.andersen.patternbook.entitlement;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.UriUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * This class communicates with the direct entitlement service, which provides
 * user entitlement via a username and password.
 * <p>
 * Parses the result to provide a {@link DirectEntitlementResponse} object.
 * 
 */
@Singleton
public class DirectEntitlementService
{
	/**
	 * Builds the version-2 payload and parses successful replies.
	 */
	private DirectEntitlementParser _xmlParser;
	private HttpUtils _httpUtils;
	private SettingsService _settingsService;
	private DeviceUtils _deviceUtils;
	
	@Inject
	public DirectEntitlementService(
			final SignalFactory signalFactory,
			final HttpUtils httpUtils,
			final SettingsService settingsService,
			final DeviceUtils deviceUtils,
			final DirectEntitlementParser xmlParser)
	{
		_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_xmlParser = xmlParser;
	}
	
	/**
	 * Entitles the user if possible with the provided username and password.
	 * @param username is used for authentication with the entitlement service.
	 * @param password is used for authentication with the entitlement service.
	 * @return the entitlement response which tells whether entitlement was successful or not.
	 * @throws Exception if there is a problem creating the payload, connecting to or parsing the response of the service.
	 */
	public DirectEntitlementResponse getToken(final String username,
			final String password) throws Exception
	{
		HttpURLConnection connection = null;
		DirectEntitlementResponse response = new DirectEntitlementResponse();
		// Both credentials must be non-empty. Otherwise nothing is sent and a default response
		// with code -1 comes back.
		if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password))
		{
			final List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// GET with no body is the default. Only version 2 switches to POST with an XML body.
			String verbType = "GET", payload = null;
			// We need to check the direct entitlement version so we know how to
			// construct the request: version 1 sends the credentials as
			// parameters, version 2 posts them as an XML payload.
			final int version = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
			// Any version other than 1 or 2 still sends a GET, carrying the device parameters but
			// no credentials.
			if (version == 1)
			{
				parameters.add(new BasicNameValuePair("emailAddress", username));
				parameters.add(new BasicNameValuePair("password", password));
			} else if (version == 2)
			{
				verbType = "POST";
				payload = _xmlParser.createCredentialsPayload(username, password);
			}
			// Device identity parameters are sent for every version, after any credential
			// parameters.
			parameters.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
			parameters.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
			parameters.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));
			try
			{
				final String endpoint = _settingsService.getString("Endpoints/DirectEntitlement");
				if (!Strings.isNullOrEmpty(endpoint))
				{
					final List<Header> headers = new ArrayList<Header>();
					headers.add(new BasicHeader("Accept", "application/xml"));
					// The path segment is joined onto the configured endpoint. The Accept header
					// and the content type both ask for XML.
					connection = _httpUtils.createConnection(
							UriUtils.combinePathParts(endpoint, "/SignInWithCredentials"),
							parameters,
							payload,
							headers,
							"application/xml",
							verbType,
							0L);
					if (connection != null)
					{
						connection.connect();
						final int httpResponseCode = connection.getResponseCode();
						// On success the parser's object replaces the default response. Otherwise
						// the default is kept and only its code is set; for example, a 401 reply
						// yields code 401 with a null token and errorCode.
						if (HttpUtils.isHttpSuccessful(httpResponseCode))
						{
							// Parse the response
							response = _xmlParser.parseSignInResponse(connection.getInputStream());
						} else
						{
							response.httpResponseCode = httpResponseCode;
							DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", httpResponseCode);						
						}
					} else
					{
						DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", endpoint);
					}
				} else
				{
					DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");
				}
			} finally
			{
				// Disconnect runs both on success and when an exception propagates, so a
				// connection that was created is always released.
				if (connection != null)
				{
					connection.disconnect();
				}
			}
			// Keeps the non-null return rule even if the parser were to return null.
			if (response == null)
			{
				response = new DirectEntitlementResponse();
			}
		} else
		{
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");
		}
		return response;
	}
}
