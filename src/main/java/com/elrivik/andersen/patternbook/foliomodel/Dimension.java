/*
 * Integer width and height value, equal to another Dimension when both fields match. isNull is
 * true only for 0 by 0, like NULL, while isValid needs both sides positive, so 0x5 is neither null
 * nor valid.
 */
package com.elrivik.andersen.patternbook.foliomodel;

public class Dimension
{
    public static final Dimension NULL = new Dimension(0, 0);

    public final int width;
    public final int height;

    public Dimension(int width, int height)
    {
        this.width = width;
        this.height = height;
    }

    public boolean isNull()
    {
        return width == 0 && height == 0;
    }

    public boolean isValid()
    {
        return width > 0 && height > 0;
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof Dimension)
        {
            Dimension d = (Dimension)o;
            return width == d.width && height == d.height;
        }
        return false;
    }

    @Override
    public int hashCode()
    {
        // Width 2 and height 3 hash to 2*37+3 = 77.
        return width * 37 + height;
    }

    @Override
    public String toString()
    {
        return width + "x" + height;
    }
}
