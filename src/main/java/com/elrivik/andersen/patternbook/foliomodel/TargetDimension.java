/*
 * Immutable, serializable size pair whose wide value is never smaller than its narrow one. It
 * compares by value, prints as "WxN", and fromString rebuilds it from that text, ordering the two
 * numbers itself, so "768x1024" and "1024x768" give equal objects.
 */
package com.elrivik.andersen.patternbook.foliomodel;

import android.annotation.SuppressLint;

import java.io.Serializable;
import java.util.regex.Pattern;

public class TargetDimension implements Serializable
{
    private static final long serialVersionUID = 1L;
    /**
     * Compiled on the first fromString call and reused after that; it splits on each literal 'x'.
     */
    private static Pattern _dimensionParsePattern = null;

    public final int wideDimension;
    public final int narrowDimension;

    public TargetDimension(int width, int height)
    {
        // Keeps wide >= narrow in every instance; a 0x0 size passes.
        if (width < 0 || height < 0 || width < height)
            throw new IllegalArgumentException("Invalid target dimensions");

        wideDimension = width;
        narrowDimension = height;
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = true;
        if (o instanceof TargetDimension)
        {
            TargetDimension td = (TargetDimension)o;
            // The same instance stays true without field checks; null fails instanceof and gives
            // false.
            if (td != this)
            {
                if (wideDimension != td.wideDimension || narrowDimension != td.narrowDimension)
                    result = false;
            }
        }
        else
        {
            result = false;
        }
        return result;
    }

    @Override
    public int hashCode()
    {
        // For example, 1024x768 gives 1024 * 37 + 768 = 38656, and equal objects always hash
        // alike.
        int result = wideDimension * 37 + narrowDimension;
        return result;
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString()
    {
        return String.format("%dx%d", wideDimension, narrowDimension);
    }

    public static TargetDimension fromString(String dimension)
    {
        TargetDimension targetDimension;

        if (_dimensionParsePattern == null)
        {
            _dimensionParsePattern = Pattern.compile("x");
        }

        // Null or empty text yields 0x0 instead of an error.
        if (dimension != null && !dimension.isEmpty())
        {
            String[] components = _dimensionParsePattern.split(dimension);
            // Pattern.split drops trailing empty pieces, so "1024x" gives one piece and "1x2x3"
            // gives three, and both throw. Non-numeric pieces make parseInt throw
            // NumberFormatException, and a negative number passes here but fails in the
            // constructor.
            if (components.length == 2)
            {
                int width = Integer.parseInt(components[0]);
                int height = Integer.parseInt(components[1]);

                // the larger value always becomes the wide dimension
                if (width < height)
                {
                    int swap = width;
                    width = height;
                    height = swap;
                }
                targetDimension = new TargetDimension(width, height);
            }
            else
            {
                throw new IllegalArgumentException("Parameter needs to include exactly two numbers separated by an 'x'");
            }
        }
        else
        {
            targetDimension = new TargetDimension(0, 0);
        }

        return targetDimension;
    }
}
