/*
 * Maps how a folio was obtained onto a fixed set of categories; each holds a reporting label,
 * returned by toString, and the viewer's own notation. getPurchaseType looks a category up by
 * notation and fromString looks it up by label.
 */
package com.elrivik.andersen.patternbook.analytics;

import com.elrivik.andersen.patternbook.model.Folio;

/**
 * Represents how a folio's entitlement was obtained.
 */
public enum PurchaseType {

    SINGLE("single", "receipt"), SUBSCRIPTION("subscription", "subscription"), FREE("free", "free"), EXTERNAL(
            "external", "integrator"), PROMOTION("promotion", "promotion"), OTHER("other", "other"), UNKNOWN(null,
            null);

    String _purchaseType;
    String _viewerPurchaseTypeNotation;

    PurchaseType(String purchaseType, String viewerPurchaseTypeNotation) {
        _purchaseType = purchaseType;
        _viewerPurchaseTypeNotation = viewerPurchaseTypeNotation;
    }

    @Override
    public String toString() {
        return _purchaseType;
    }

    public String getViewerPurchaseTypeNotation() {
        return _viewerPurchaseTypeNotation;
    }

    /**
     * Returns FREE for free folios, otherwise converts the folio's entitlement type to one of PurchaseType
     * 
     * @param folio
     *            the folio for which to check the entitlement type
     */
    public static PurchaseType calculateDownloadEntitlementType(Folio folio) {
        return folio.isFree() ? FREE : getPurchaseType(folio.getEntitlementType());
    }

    public static PurchaseType getPurchaseType(String notation) {
        for (PurchaseType type : PurchaseType.values()) {
            // UNKNOWN is skipped because its notation is null, and calling equals on null would
            // throw. A null or unmatched notation falls through to UNKNOWN; for example
            // "integrator" gives EXTERNAL.
            if (type != UNKNOWN && type._viewerPurchaseTypeNotation.equals(notation)) {
                return type;
            }
        }
        return UNKNOWN;
    }

    public static PurchaseType fromString(String type) {
        // Unlike getPurchaseType, no match yields null rather than UNKNOWN, and UNKNOWN can never
        // match because its label is null. For example " Subscription " is trimmed and matches
        // SUBSCRIPTION case-insensitively.
        if (type != null) {
            type = type.trim();
            for (PurchaseType t : PurchaseType.values()) {
                if (type.equalsIgnoreCase(t.toString())) {
                    return t;
                }
            }
        }
        return null;
    }

}
