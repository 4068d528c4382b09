/*
 * Holds the folio, orientation and target size of a scaled preview. The height is derived from the
 * folio's target dimensions and the requested width, and the class serves as a lookup key.
 */
package com.elrivik.andersen.patternbook.library.preview;

import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;

/**
* Simple class indicating the properties that a scaled preview image must have.
*/
public class PreviewDescriptor {

    public final Folio           folio;

    public final Orientation     orientation;

    public final Dimension       dimensions;

    public PreviewDescriptor(Folio folio, Orientation orientation, int width)
    {
        this.folio = folio;
        this.orientation = orientation;
        if (width <= 0)
        {
            throw new IllegalArgumentException("Preview requested for " + folio + " with 0 width.");
        }

        /*
         * If the folio has no target dimensions, we scale based on the aspect ratio of a 1920x1080 image.
         * Best effort guess.
         */
        TargetDimension targetDimensions = folio.getTargetDimensions();

        boolean landscape = orientation == Orientation.LANDSCAPE;
        if (targetDimensions != null) {
            // The width is scaled by the ratio of the folio's two target sides, chosen by
            // orientation. Example: target 2048x1536 with width 512 in landscape gives scale
            // 2048/512 = 4.0 and height 1536/4 = 384; in portrait it gives scale 1536/512 = 3.0
            // and height 2048/3, truncated to 682.
            double scale = (double) (landscape ? targetDimensions.wideDimension : targetDimensions.narrowDimension) / (double) width;
            int height = (int) ((double) (landscape ? targetDimensions.narrowDimension : targetDimensions.wideDimension) / scale);
            dimensions = new Dimension(width, height);
        } else {
            // Without target dimensions, landscape divides the width by 1.777 and portrait
            // multiplies by it. For example, landscape width 1777 gives height 1000.
            dimensions = new Dimension(width, (int) (landscape ? (double) width / 1.777d : (double) width * 1.777d));
        }
    }

    @Override
    public boolean equals(Object o)
    {
        boolean result = false;

        if (o != null)
        {
            if (o == this)
            {
                result = true;
            }
            else
            {
                if (o instanceof PreviewDescriptor)
                {
                    PreviewDescriptor other = (PreviewDescriptor)o;
                    // Height is not compared, so descriptors with the same folio, orientation and
                    // width are equal.
                    result = other.folio.equals(this.folio) &&
                             other.orientation.equals(this.orientation) &&
                             other.dimensions.width == this.dimensions.width;
                }
            }
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        // Combines the three hashes by shifting the running value left two bits before each
        // addition.
        return (((folio.hashCode()      << 2) +
               orientation.hashCode()) << 2) +
               dimensions.hashCode();
    }

    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        sb.append(folio.getMagazineTitle()).append(", ");
        sb.append(orientation.toString()).append(", ");
        sb.append(dimensions.toString());

        return sb.toString();
    }

}
