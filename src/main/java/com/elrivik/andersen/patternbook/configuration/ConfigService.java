/*
 * Fetches the viewer-role endpoint map from a remote configuration service over HTTP and records
 * whether a fetch has ever succeeded. The request URL is the base URL plus "/1", optionally
 * followed by an accounts segment. It carries role=viewer, an optional integrator id and an
 * optional If-Modified-Since header. A successful response body is handed to ConfigXmlParser, and
 * the Last-Modified header is returned with the parsed map. All failures are logged and turned
 * into a default response instead of being thrown.
 */
package com.elrivik.andersen.patternbook.configuration;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.configuration.exceptions.ConfigParserException;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.utils.HttpUtils;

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
class ConfigService {

    private ConfigXmlParser _configParser;
    private HttpUtils _httpUtils;

    /**
     * Set once the first successful parse completes. No code in this class resets it to false.
     */
    private boolean _hasRetrievedEndpoints = false;


    @Inject
    public ConfigService(ConfigXmlParser configXmlParser, HttpUtils httpUtils) {
        _configParser = configXmlParser;
        _httpUtils = httpUtils;
    }

    public ViewerRoleResponse getViewerRoleEndpoints(String baseConfigQueryUrl,
            String accountId, String integratorId, String ifModifiedSinceDate) {

        HttpURLConnection conn = null;
        // The defaults (null date, empty map) are what callers get for a 304, a null connection, a
        // non-success code or a caught failure.
        ViewerRoleResponse response = new ViewerRoleResponse();

        List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
        queryParams.add(new BasicNameValuePair("role", "viewer"));
        if (!Strings.isNullOrEmpty(integratorId)) {
            queryParams.add(new BasicNameValuePair("integratorId", integratorId));
        }
        
        try {
            String configQueryUrl = baseConfigQueryUrl + "/" + "1";
            if (!Strings.isNullOrEmpty(accountId)) {            	
                configQueryUrl = configQueryUrl + "/accounts/" + accountId;
            }

            conn = _httpUtils.createConnection(configQueryUrl, queryParams);
            // createConnection may return null, and in that case no request is made and the
            // default response is returned.
            if (conn != null) {
                // Read timeout is 5000 milliseconds. A timeout surfaces as an IOException and is
                // logged below.
                conn.setReadTimeout(5000);

                // The header is sent only when the caller passes a date, usually the
                // lastModifiedDate from an earlier response, which lets the server answer 304.
                if (!Strings.isNullOrEmpty(ifModifiedSinceDate)) {
                	conn.setRequestProperty("If-Modified-Since", ifModifiedSinceDate);
                }                
                conn.connect();
                int responseCode = conn.getResponseCode();
                if (HttpUtils.isHttpSuccessful(responseCode)) {
                	// Saves the server's Last-Modified value so the caller can send it back as
                	// ifModifiedSinceDate next time.
                	response.lastModifiedDate = conn.getHeaderField("Last-Modified");
                    response.endpoints = _configParser.parseViewerRoles(conn.getInputStream());
                    _hasRetrievedEndpoints = true;
                } else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode) {
                	DpsLog.i(
                            DpsLogCategory.CONFIG, "Successfully communicated with Config Service, but data has not changed since we last checked.");
                }                
            }
        } catch (IOException e) {
        	DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        } catch (ConfigParserException e) {
        	DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
		} finally {
            // Disconnects on every path, including exceptions, so the connection is released even
            // when parsing fails.
            if (null != conn) {
                conn.disconnect();
            }
        }

        return response;
    }
    
	public boolean hasRetrievedEndpoints() {
		return _hasRetrievedEndpoints;
	}
    
    /**
     * Mutable result holder. endpoints is never null, and lastModifiedDate is null unless a
     * success response carried the header.
     */
    class ViewerRoleResponse {
    	String lastModifiedDate = null;
    	Map<String, String> endpoints = new HashMap<String, String>(0);
    }
}
