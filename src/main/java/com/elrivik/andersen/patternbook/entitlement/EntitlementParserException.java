/*
 * Checked exception built only from a cause, so its message is the cause's toString().
 */
package com.elrivik.andersen.patternbook.entitlement;

/**
 * Thrown when an exception occurs while parsing an entitlement XML document.
 *
 */
public class EntitlementParserException extends Exception
{
    private static final long serialVersionUID = 1L;
    
    public EntitlementParserException(final Throwable cause)
    {
        super(cause);
    }
}
