/*
 * Converts orientation support to and from text and intersects two settings. A constant may accept
 * several names but prints only its first, so "none" parses to NONE, which prints as "never".
 */
package com.elrivik.andersen.patternbook.foliomodel;

public enum SupportedOrientations
{
    // ordinals are bit masks: 1 portrait, 2 landscape
    NONE("never", "none"), PORTRAIT_ONLY("portrait"), LANDSCAPE_ONLY("landscape"), BOTH("always", "both");

    private String[] _names;

    SupportedOrientations(String... names)
    {
        _names = names;
    }

    @Override
    public String toString()
    {
        return _names[0];
    }

    public static SupportedOrientations fromString(CharSequence text)
    {
        if(text != null)
        {
            for(SupportedOrientations b : SupportedOrientations.values())
            {
                for(String name : b._names)
                {
                    if(name.contentEquals(text))
                    {
                        return b;
                    }
                }
            }
        }

        throw new IllegalArgumentException("Unknown orientation value");
    }

    public static SupportedOrientations lowestCommonSupportedOrientation(SupportedOrientations a, SupportedOrientations b)
    {
        // A null argument adds no constraint: the other one is returned, or null when both are
        // null.
        if (a == null || b == null)
            return a == null ? b : a;

        // BOTH (3) & LANDSCAPE_ONLY (2) = 2, giving LANDSCAPE_ONLY; PORTRAIT_ONLY (1) &
        // LANDSCAPE_ONLY (2) = 0, giving NONE.
        return values()[a.ordinal() & b.ordinal()];
    }
}
