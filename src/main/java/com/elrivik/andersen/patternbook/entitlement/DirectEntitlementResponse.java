package com.elrivik.andersen.patternbook.entitlement;

/**
 * Represents a direct entitlement response.
 * 
 */
public class DirectEntitlementResponse
{
	/**
	 * Where the response code of the direct entitlement http request will be
	 * stored.
	 */
	public int httpResponseCode = -1;

	/**
	 * Where entitlement token will be stored.
	 */
	public String token = null;

	/**
	 * Where the error code determined by the direct entitlement service will be
	 * stored.
	 */
	public String errorCode = null;	
}
