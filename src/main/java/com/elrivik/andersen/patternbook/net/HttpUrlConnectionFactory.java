/*
 * Singleton that turns a URL string into an unconnected HttpURLConnection, logging failures
 * instead of throwing them.
 */
package com.elrivik.andersen.patternbook.net;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class HttpUrlConnectionFactory
{
	@Inject
	public HttpUrlConnectionFactory()
	{
	}

	/**
	 * Returns null when the URL is malformed or opening fails, so callers must check the result; a
	 * non-HTTP URL would instead raise ClassCastException at the cast.
	 */
	public HttpURLConnection createConnection(String httpUrl)
	{
		HttpURLConnection conn = null;
		try
		{
			URL url = new URL(httpUrl);
			conn = (HttpURLConnection) url.openConnection();
		}
		catch (MalformedURLException e)
		{
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.NETWORK, e);
		}
		return conn;
	}
}
