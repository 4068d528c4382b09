/*
 * Ticket text and login flag; defaults remain when elements are missing.
 */
package com.elrivik.andersen.patternbook.entitlement;

public class TicketResponse
{
	public String ticket = null;
	public boolean isLoggedIn = false;
}
