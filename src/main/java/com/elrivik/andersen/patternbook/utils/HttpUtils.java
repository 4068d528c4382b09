package com.elrivik.andersen.patternbook.utils;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.net.HttpUrlConnectionFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils
{
    @Inject
    HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils()
    {
    }

    public static boolean isHttpSuccessful(int responseCode)
    {
        return responseCode >= HttpURLConnection.HTTP_OK
                && responseCode < HttpURLConnection.HTTP_MULT_CHOICE;
    }

    public static boolean isHttpError(int responseCode)
    {
        return responseCode >= HttpURLConnection.HTTP_BAD_REQUEST
                && responseCode < 600;
    }

    /**
     * @param responseCode the HTTP response code
     * @return True if this response code means that the requested range in the Range header was
     *         acceptable, and therefore byte range requests are supported
     */
    public static boolean canSupportRange(int responseCode)
    {
        return responseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    /**
     * Creates a GET URL connection that always sends a byte range header starting at the given
     * offset.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams,
            long byteOffset)
    {
        return createConnection(url, queryParams, null, null, null, "GET", byteOffset, true);
    }

    /**
     * Creates a GET URL connection with a query string.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams)
    {
        return createConnection(url, null, queryParams, "GET");
    }

    /**
     * Creates a URL connection with headers and the specified HTTP method.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams,
            List<NameValuePair> bodyParams, List<Header> headers, String method)
    {
        return createConnection(url, queryParams, bodyParams, headers, method, 0);
    }

    /**
     * Creates a URL connection with a body, query string, and HTTP method.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams,
            List<NameValuePair> bodyParams, String method)
    {
        return createConnection(url, queryParams, bodyParams, method, 0);
    }

    /**
     * Creates a URL connection with a body, query string, HTTP method, and byte offset.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams,
            List<NameValuePair> bodyParams, String method, long byteOffset)
    {
        return createConnection(url, queryParams, bodyParams, null, method, byteOffset);
    }

    /**
     * Creates a URL connection with a body, query string, headers, HTTP method, and byte offset.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams,
            List<NameValuePair> bodyParams, List<Header> headers, String method, long byteOffset)
    {
        // For methods other than POST, the body parameters are sent as query parameters,
        // ahead of the given query parameters.
        HttpURLConnection connection;
        if (!method.equals("POST") && bodyParams != null && !bodyParams.isEmpty())
        {
            List<NameValuePair> uberQueryParams = new ArrayList<NameValuePair>();
            uberQueryParams.addAll(bodyParams);
            if (queryParams != null)
            {
                uberQueryParams.addAll(queryParams);
            }

            connection = createConnection(url, uberQueryParams, "", headers, method, byteOffset);
        }

        // Otherwise the encoded body parameters become the body of the request.
        else
        {
            // Encode the body URL parameters.
            String postStr = encodeUrlParameters(bodyParams);
            connection = createConnection(url, queryParams, postStr, headers, method, byteOffset);
        }

        return connection;
    }

    /**
     * Creates a URL connection with a form-urlencoded body, query string, headers, HTTP method,
     * and byte offset.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams,
            String body, List<Header> headers, String method, long byteOffset)
    {
        return createConnection(url, queryParams, body, headers,
                "application/x-www-form-urlencoded", method, byteOffset);
    }

    /**
     * Creates a URL connection with a body, query string, headers, HTTP method, content type, and byte offset.
     */
    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParams,
            String body, List<Header> headers, String contentType, String method, long byteOffset)
    {
        return createConnection(url, queryParams, body, headers, contentType, method, byteOffset,
                false);
    }

    /**
     * Creates a URL connection with a query string, body, headers, content type, method, byte
     * offset, and whether to force the byte range header to be included.
     */
    private HttpURLConnection createConnection(String urlStr, List<NameValuePair> queryParams,
            String body, List<Header> headers, String contentType, String method, long byteOffset,
            boolean forceByteRange)
    {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", urlStr);

        final String urlParams = encodeUrlParameters(queryParams);
        if (urlParams != null && !urlParams.isEmpty())
        {
            urlStr += "?" + urlParams;
        }

        HttpURLConnection connection = _httpFactory.createConnection(urlStr);
        if (connection != null)
        {
            OutputStream out = null;
            try
            {
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(60000);
                connection.setRequestMethod(method);

                if (byteOffset > 0 || forceByteRange)
                {
                    connection.addRequestProperty("Range", "bytes="
                            + byteOffset + "-");
                }

                if (headers != null)
                {
                    for (Header header : headers)
                    {
                        connection.addRequestProperty(header.getName(), header.getValue());
                    }
                }

                // If we have post parameters, render that into the body of the request
                if (!Strings.isNullOrEmpty(body))
                {
                    if (Strings.isNullOrEmpty(contentType))
                    {
                        contentType = "application/x-www-form-urlencoded";
                    }

                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type",
                            contentType);
                    connection.setRequestProperty(
                            "Content-Length",
                            "" + Integer.toString(body.getBytes().length));
                    out = connection.getOutputStream();
                    out.write(body.getBytes());
                    out.flush();
                    out.close();
                }
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException ex)
                    {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
            }
        }

        return connection;
    }

    /**
     * Encodes the parameters as a UTF-8 form-urlencoded string, or an empty string if there are
     * none.
     */
    public String encodeUrlParameters(List<NameValuePair> urlParameters)
    {
        return urlParameters != null ? URLEncodedUtils.format(urlParameters,
                "utf-8") : "";
    }

}
