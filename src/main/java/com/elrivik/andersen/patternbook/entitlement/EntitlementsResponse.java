/*
 * Result of parseEntitlementsResponse; lists stay null when elements are absent.
 */
package com.elrivik.andersen.patternbook.entitlement;

import java.util.List;

public class EntitlementsResponse 
{
	public TicketResponse ticketResponse = null;
	public List<Entitlement> entitlements = null;
	public List<IntegratorDetails> integrators = null;
}
