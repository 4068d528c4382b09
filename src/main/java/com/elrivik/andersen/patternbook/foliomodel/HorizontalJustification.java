/*
 * Horizontal alignment values with lowercase text names. fromString compares the text with each
 * name exactly, case included, and throws IllegalArgumentException for null or any other text,
 * such as "Left".
 */
package com.elrivik.andersen.patternbook.foliomodel;

public enum HorizontalJustification
{
    LEFT("left"), RIGHT("right"), CENTER("center");

    private String _name;

    HorizontalJustification(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public static HorizontalJustification fromString(CharSequence text)
    {
        if(text != null)
        {
            for(HorizontalJustification b : HorizontalJustification.values())
            {
                if(b.toString().contentEquals(text))
                {
                    return b;
                }
            }
        }

        throw new IllegalArgumentException("Unknown justification value");
    }
}
