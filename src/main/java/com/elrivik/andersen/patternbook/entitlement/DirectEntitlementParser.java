/*
 * Builds the XML body for the version-2 sign-in request and reads the service's XML reply into a
 * DirectEntitlementResponse. createCredentialsPayload escapes the credentials into a fixed
 * template. parseSignInResponse walks the reply with an XmlPullParser from the inherited
 * createParser, copies the result attributes and the authToken text, and skips other elements. It
 * closes the stream it was given and rethrows read failures as DirectEntitlementParserException.
 */
package com.elrivik.andersen.patternbook.entitlement;

import com.google.common.escape.Escaper;
import com.google.common.xml.XmlEscapers;
import com.elrivik.andersen.patternbook.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class parses Direct Entitlement xml responses.
 * 
 */
@Singleton
public class DirectEntitlementParser extends BaseXmlParser
{	
	/**
	 * Package-private: instances come from the generated inject adapter in this package, which
	 * also fills any inherited members.
	 */
	@Inject
	DirectEntitlementParser() 
	{ 
		
	}
	
	/**
	 * Creates the XML payload for direct entitlement version-2.
	 * 
	 * @param emailAddress
	 *            the email address of the user; null is treated as empty
	 * @param password the password of the user; null is treated as empty
	 * @return the XML Post body required to make a direct entitlement XML request
	 * @throws DirectEntitlementParserException declared for callers; not thrown
	 *             by the current implementation.
	 */
	public String createCredentialsPayload(final String emailAddress,
			final String password) throws DirectEntitlementParserException
	{
		// The content escaper turns &, < and > into entities, so a value like a<b becomes a&lt;b
		// and cannot break the element structure.
		Escaper escaper = XmlEscapers.xmlContentEscaper();
		return String.format((java.util.Locale) null,
				"<credentials>" + "<emailAddress>%s</emailAddress>"
						+ "<password>%s</password>" + "</credentials>",
				escaper.escape(emailAddress == null ? "" : emailAddress),
				escaper.escape(password == null ? "" : password));
	}
	
	/**
	 * Parses the direct entitlement response.
	 * 
	 * @param inputStream
	 *            the inputstream to use to read the response.
	 * @return the parsed response
	 * @throws DirectEntitlementParserException when an i/o, xml, or number format exception occurs.
	 */
	public DirectEntitlementResponse parseSignInResponse(
			final InputStream inputStream)
			throws DirectEntitlementParserException
	{
		final DirectEntitlementResponse response = new DirectEntitlementResponse();
		// A null stream skips parsing and returns the defaults: code -1, with token and errorCode
		// null.
		if (inputStream != null)
		{
			try
			{
				final XmlPullParser parser = createParser(inputStream);
				// The loop stops at the first end tag that next() returns, so elements after it
				// are never visited.
				while (parser.next() != XmlPullParser.END_TAG)
				{
					if (parser.getEventType() == XmlPullParser.START_TAG)
					{
						final String name = parser.getName();
						// A missing httpResponseCode makes parseInt(null) throw
						// NumberFormatException, which becomes DirectEntitlementParserException. A
						// missing errorCode just leaves null.
						if (name.equals("result"))
						{
							// <result httpResponseCode="200"
							// errorCode="someErrorCode"/>
							response.httpResponseCode = Integer
									.parseInt(parser
											.getAttributeValue(
													null,
													"httpResponseCode"));
							response.errorCode = parser
									.getAttributeValue(
											null,
											"errorCode");
						} else if (name.equals("authToken"))
						{
							response.token = readXmlTextNoFail(parser);
						} else
						{
							// Other elements are skipped so their children are never matched as
							// result or authToken.
							skipTag(parser);
						}
					}
				}
			} catch (final IOException e)
			{
				throw new DirectEntitlementParserException(e);
			} catch (final XmlPullParserException e)
			{
				throw new DirectEntitlementParserException(e);
			} catch (final NumberFormatException e)
			{
				throw new DirectEntitlementParserException(e);
			} finally
			{
				// Closing in finally releases the stream on success and on every failure. Close
				// errors are swallowed so they cannot replace the result or the exception already
				// thrown.
				try
				{
					if (inputStream != null)
					{
						inputStream.close();
					}
				} catch (final Exception e)
				{
					// Ignore exceptions thrown while closing an input stream.
				}
			}
		}
		return response;
	}
}
