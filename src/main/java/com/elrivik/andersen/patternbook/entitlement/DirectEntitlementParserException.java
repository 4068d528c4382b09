/*
 * Checked wrapper for I/O, XML or number failures raised while parsing a sign-in reply.
 */
package com.elrivik.andersen.patternbook.entitlement;

public class DirectEntitlementParserException extends Exception
{
	private static final long serialVersionUID = 1L;
	public DirectEntitlementParserException(final Throwable cause)
	{
		super(cause);
	}
}
