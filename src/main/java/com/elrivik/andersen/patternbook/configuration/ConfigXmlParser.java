/*
 * Parses the configuration service's XML into one flat map of endpoint names to values. The root
 * must be a result element. Its endpoints children become name-to-text pairs. Its apis children
 * are reduced to the single newest api element whose version lies between the supported minimum
 * and maximum, stored as external_signin and external_signin_version. Each helper returns with the
 * parser on its own end tag, which lets the enclosing loop advance past it. XML and I/O failures
 * are wrapped in ConfigParserException, and the input stream is always closed.
 */
package com.elrivik.andersen.patternbook.configuration;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.configuration.exceptions.ConfigParserException;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.utils.BaseXmlParser;
import com.elrivik.andersen.patternbook.utils.UriUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigXmlParser extends BaseXmlParser {

    /**
     * Together with the maximum, this bounds the api versions accepted by parseApis. Versions
     * outside 1 to 2 are skipped.
     */
    private int _minimumSupportedApiVersion = 1;
    private int _maximumSupportedApiVersion = 2;

    @Inject
    public ConfigXmlParser() {
    }

    public Map<String, String> parseViewerRoles(InputStream in) throws ConfigParserException {
        Map<String, String> endpoints = new HashMap<String, String>();
        
        try {
            XmlPullParser parser = createParser(in);
            
            parser.nextTag();
            // Fails with XmlPullParserException, and so with ConfigParserException, if the first
            // element is not result.
            parser.require(XmlPullParser.START_TAG, null, "result");
            // Loops over result's direct children until result's end tag, skipping text and other
            // non-start events.
            while(parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() != XmlPullParser.START_TAG)
                    continue;
                String tagName = parser.getName();
                if (tagName.equals("apis")) {
                	// Both sections go into one map, so a key present in both keeps whichever
                	// section came later in the document.
                	endpoints.putAll(parseApis(parser));
                } else if (tagName.equals("endpoints")) {
                	endpoints.putAll(parseEndpoints(parser));
                } else {
                	DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", tagName);
                	skipTag(parser);
                }
            }
        } catch (IOException e) {
        	throw new ConfigParserException(e);
		} catch (XmlPullParserException e) {
			throw new ConfigParserException(e);
		} finally {
            if (in != null)
                try {
                    in.close();
                } catch (Exception ex) {
                    //Ignore
                }
        }
        
        return endpoints;
    }
    
    /**
     * Every child element of endpoints becomes one entry keyed by its tag name. With duplicate tag
     * names, the last one wins.
     */
    private Map<String, String> parseEndpoints(XmlPullParser parser)
            throws XmlPullParserException, IOException {
    	Map<String, String> endpoints = new HashMap<String, String>();
        
        parser.require(XmlPullParser.START_TAG, null, "endpoints");
        while(parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
        		continue;
        	}
        	String endpointName = parser.getName();
        	// Reading the text is expected to leave the parser on this child's end tag, so the
        	// loop's next() moves to the following sibling.
        	String endpointValue = readXmlTextNoFail(parser);       	
        	endpoints.put(endpointName, endpointValue);
        }
        
    	return endpoints;
    }

    /**
     * Keeps the URL of the highest acceptable version seen so far. Example with minimum 1 and
     * maximum 2 and api elements of versions 1, 3 and 2: version 1 is taken, 3 is skipped as above
     * the maximum, and 2 replaces 1. The result is external_signin set to version 2's URL and
     * external_signin_version set to "2".
     */
    private Map<String, String> parseApis(XmlPullParser parser)
            throws XmlPullParserException, IOException, ConfigParserException {

    	Map<String, String> endpoints = new HashMap<String, String>();
    	
        parser.require(XmlPullParser.START_TAG, null, "apis");
        String apiUrl = null;
        // Zero is below every accepted version, so the first acceptable api element is always
        // taken.
        int apiVersion = 0;
        while (parser.next() != XmlPullParser.END_TAG) {
        	if (parser.getEventType() != XmlPullParser.START_TAG) {
        		continue;
        	}
        	String tagName = parser.getName();
        	if(tagName.equals("api")) {
        		String apiVersionAttr = parser.getAttributeValue(null, "version");
        		int apiVersionAttrValue = -1;

        		try {
                    // Stays -1 for an unparseable string, which is below
                    // the minimum supported version.
                    //
        			apiVersionAttrValue = Integer.parseInt(apiVersionAttr);
        		}
        		catch (NumberFormatException nfe) {
        		    DpsLog.w(DpsLogCategory.CONFIG, "Unable to interpret API version of: %s", apiVersionAttr);
        		}

        		if (_minimumSupportedApiVersion > apiVersionAttrValue) {
        			DpsLog.w(DpsLogCategory.CONFIG, "Received unsupported API version of: %s", apiVersionAttr);
        			// skipTag is needed so the skipped element's children are not read by this
        			// loop as if they were siblings.
        			skipTag(parser);
        			continue;
        		} else if ((apiVersionAttrValue > apiVersion)
        		        && (apiVersionAttrValue <= _maximumSupportedApiVersion)) {
        			// Found a newer supported API, update values
        			// with newest API by default
        			apiUrl = parseApi(parser);
        			apiVersion = apiVersionAttrValue;
        		} else {
        			// Already found a newer supported API, skip this one.
                    skipTag(parser);
        		}
        	} else {
        		DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
        		skipTag(parser);
        	}
        }
        // Both keys are added together or not at all. When none is added, the map is empty but the
        // method still returns normally.
        if (!Strings.isNullOrEmpty(apiUrl)) {
        	endpoints.put("external_signin", apiUrl);
        	// The version is stored as a decimal string because the map holds only strings.
        	endpoints.put("external_signin_version", Integer.toString(apiVersion));
        } else {
            // No usable API URL was found; log it here so the
            // missing value is easy to trace.
            //
            DpsLog.e(DpsLogCategory.CONFIG, "Parsed apis element but was unable to retrieve a serviceAuthUrl.");
        }
    	
    	return endpoints;
    }
    
    /**
     * Reads serviceHost, servicePath and serviceAuthURL from one api element and returns the URL
     * to use, or null when neither an auth URL nor a host is present.
     */
    private static String parseApi(XmlPullParser parser)
            throws XmlPullParserException, IOException {
        
        parser.require(XmlPullParser.START_TAG, null, "api");
        String apiServiceAuthURL = null;
        String serviceHost = null;
        String servicePath = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("serviceHost")) {
            	serviceHost = readXmlTextNoFail(parser);
            } else if (tagName.equals("servicePath")) {
            	servicePath = readXmlTextNoFail(parser);
            } else if (tagName.equals("serviceAuthURL")) {
            	apiServiceAuthURL = readXmlTextNoFail(parser);
            } else {
            	DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing apis.", tagName);
                skipTag(parser);
            }
        }
        
        // An explicit serviceAuthURL takes precedence. Otherwise the URL is built from host and
        // path, and a missing path counts as empty.
        if (Strings.isNullOrEmpty(apiServiceAuthURL) && !Strings.isNullOrEmpty(serviceHost)) {
            // Build the URL from host and path when no explicit auth URL is given.
            apiServiceAuthURL = UriUtils.combinePathParts(serviceHost, Strings.nullToEmpty(servicePath));
        }
        
        return apiServiceAuthURL;
    }
}
