/*
 * Lists three scaling modes, each tied to a lowercase text name that toString returns and
 * fromString matches exactly. fromString throws IllegalArgumentException on null or other text, so
 * "Isomorphic" is rejected.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public enum ScalingBehavior
{
    NONE("none"), ISOMORPHIC("isomorphic"), ANISOMORPHIC("anisomorphic");

    private String _name;

    ScalingBehavior(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public static ScalingBehavior fromString(CharSequence text)
    {
        if(text != null)
        {
            for(ScalingBehavior b : ScalingBehavior.values())
            {
                if(b.toString().contentEquals(text))
                {
                    return b;
                }
            }
        }

        throw new IllegalArgumentException("Unknown scaling behavior");
    }
}
