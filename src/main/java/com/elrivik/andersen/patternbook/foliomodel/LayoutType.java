/*
 * Two layout directions named "horizontal" and "vertical". fromString matches the text exactly and
 * case-sensitively, and throws IllegalArgumentException for null or any other value, such as
 * "Horizontal".
 */
package com.elrivik.andersen.patternbook.foliomodel;

public enum LayoutType
{
    HORIZONTAL("horizontal"), VERTICAL("vertical");

    private String _name;

    LayoutType(String name)
    {
        _name = name;
    }

    @Override
    public String toString()
    {
        return _name;
    }

    public static LayoutType fromString(CharSequence text)
    {
        if(text != null)
        {
            for(LayoutType b : LayoutType.values())
            {
                if(b.toString().contentEquals(text))
                {
                    return b;
                }
            }
        }

        throw new IllegalArgumentException("Unknown layout type");
    }
}
