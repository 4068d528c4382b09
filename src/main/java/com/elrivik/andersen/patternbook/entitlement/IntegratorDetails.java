/*
 * Holds integratorId and authToken; either stays null when missing.
 */
package com.elrivik.andersen.patternbook.entitlement;

/**
 *	represents the integrator details returned in an entitlements response
 */
public class IntegratorDetails
{
    public String id = null;
    public String authToken = null;
}
