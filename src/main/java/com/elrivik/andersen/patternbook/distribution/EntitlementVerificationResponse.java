/*
 * Pairs the folio descriptor from an entitlement check with its downloadCompleteNonce.
 */
package com.elrivik.andersen.patternbook.distribution;

import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;

public class EntitlementVerificationResponse {
    public FolioDescriptor folioDescriptor;
    public String downloadCompleteNonce;
}
