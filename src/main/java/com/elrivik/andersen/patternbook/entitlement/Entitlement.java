/*
 * Mutable holder for one entitlement; its four string fields drive equality, hashing and the debug
 * string.
 */
package com.elrivik.andersen.patternbook.entitlement;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;

/**
 * A single entitlement.
 */
public class Entitlement
{
    public String productId;
    public String type;
    public String subscriberId;
    public String subscriberType;

    /**
     * All fields start null, and callers assign them directly.
     */
    public Entitlement()
    {
        productId = null;
        type = null;
        subscriberId = null;
        subscriberType = null;
    }

    @Override
    public String toString()
    {
        // Produces text like Entitlement{productId=p1, type=null, subscriberId=null,
        // subscriberType=null}.
        return MoreObjects.toStringHelper(this).add("productId", productId).add("type", type).add("subscriberId", subscriberId).add("subscriberType", subscriberType).toString();
    }

    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals, so equal objects hash alike. Null fields are
        // allowed.
        return Objects.hashCode(productId, type, subscriberId, subscriberType);
    }

    @Override
    public boolean equals(final Object obj)
    {
        boolean equal = false;
        // A null or non-Entitlement argument leaves the result false. Objects.equal treats two
        // null fields as equal.
        if (obj instanceof Entitlement)
        {
            final Entitlement other = (Entitlement)obj;
            equal = Objects.equal(productId, other.productId)
                    && Objects.equal(type, other.type)
                    && Objects.equal(subscriberId, other.subscriberId)
                    && Objects.equal(subscriberType, other.subscriberType);
        }
        return equal;
    }
}
