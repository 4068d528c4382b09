/*
 * Maps the three vertical justification values to lowercase names and back.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public enum VerticalJustification
{
    TOP("top"), BOTTOM("bottom"), CENTER("center");

    private String _name;

    VerticalJustification(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public static VerticalJustification fromString(CharSequence text)
    {
        if(text != null)
        {
            for(VerticalJustification b : VerticalJustification.values())
            {
                // contentEquals compares characters with any CharSequence, so the match is exact
                // and case-sensitive. Null or an unknown name falls through to the exception.
                if(b.toString().contentEquals(text))
                {
                    return b;
                }
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
