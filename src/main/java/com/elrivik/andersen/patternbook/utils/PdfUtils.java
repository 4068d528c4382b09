/*
 * Computes where a PDF page's bitmap sits inside a viewport and which part of it to draw.
 * calculateOverlayRect scales the crop box, clamps it to the viewport and positions it by
 * justification. calculateOverlayOffset reduces that rect to its top-left corner.
 * calculateOverlaySrcRectClippedToViewport uses the corner to move, clip and move back the scaled
 * bitmap bounds.
 */
package com.elrivik.andersen.patternbook.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.HorizontalJustification;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.ScalingBehavior;
import com.elrivik.andersen.patternbook.foliomodel.VerticalJustification;
import com.elrivik.andersen.patternbook.image.BitmapFactory;

public class PdfUtils
{
    //--------------------------------------------------
    // MEMBERS
    //--------------------------------------------------
    public static boolean engraveRenderedDuration = false;
    public static boolean enableMuPDF = true;

    //--------------------------------------------------
    // PUBLIC API
    //--------------------------------------------------
    public static Dimension calScaledSize(Dimension dimension, double scaling)
    {
        // Each axis is rounded on its own: for example, 101x75 at 0.5 gives 51x38.
        return new Dimension((int)Math.round(dimension.width * scaling), (int)Math.round(dimension.height * scaling));
    }

    public static Rect calculateOverlayRect(Dimension viewportSize, Dimension cropboxSize,
                                            ScalingBehavior scalingBehavior, double scalingFactor,
                                            VerticalJustification verticalJustification,
                                            HorizontalJustification horizontalJustification)
    {
        Rect offsetRect = null;

        // Returns null, after logging, when either size is missing or isNull().
        if(viewportSize != null && !viewportSize.isNull())
        {
            if(cropboxSize != null && !cropboxSize.isNull())
            {
                // Fit factors per axis: for example, a 1000x800 viewport over a 500x500 crop box
                // gives 2.0 and 1.6.
                double hScaling = (double)viewportSize.width / (double)cropboxSize.width;
                double vScaling = (double)viewportSize.height / (double)cropboxSize.height;

                if(scalingBehavior == ScalingBehavior.ISOMORPHIC)
                {
                    // Isomorphic uses the smaller fit for both axes, keeping the aspect ratio;
                    // that is 1.6 in the example.
                    hScaling = Math.min(hScaling, vScaling);
                    vScaling = hScaling;
                }
                else if(scalingBehavior != ScalingBehavior.ANISOMORPHIC)
                {
                    // anisomorphic keeps the per-axis fit; anything else uses the given factor
                    hScaling = scalingFactor;
                    vScaling = scalingFactor;
                }

                int posOffset = 0;
                // Clamping to the viewport stops a large fixed factor from overflowing it; the
                // example gives 800x800.
                int width = (int) Math.min(Math.round(hScaling * cropboxSize.width), viewportSize.width);
                int height = (int) Math.min(Math.round(vScaling * cropboxSize.height), viewportSize.height);

                int top = 0;
                // TOP pins to 0 and BOTTOM to the lower edge; any other value, null included,
                // centres.
                if(verticalJustification == VerticalJustification.TOP)
                {
                    top = posOffset;
                }
                else if(verticalJustification == VerticalJustification.BOTTOM)
                {
                    top = viewportSize.height - height;
                }
                else
                {
                    top = (viewportSize.height - height) / 2;
                }

                int left = 0;
                // Horizontally the example centres at (1000 - 800) / 2 = 100, giving Rect(100, 0,
                // 900, 800).
                if(horizontalJustification != HorizontalJustification.LEFT)
                {
                    if(horizontalJustification == HorizontalJustification.RIGHT)
                    {
                        left = viewportSize.width - width;
                    }
                    else
                    {
                        left = (viewportSize.width - width) / 2;
                    }
                }

                offsetRect = new Rect(left, top, left + width, top + height);
            }
            else
            {
                DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset cropBoxSize is null");
            }
        }
        else
        {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateCanvasOffset windowSize is null");
        }

        return offsetRect;
    }

    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension viewportSize,
                                                                Dimension cropboxSize,
                                                                Rect srcRect,
                                                                ScalingBehavior scalingBehavior,
                                                                double scalingFactor,
                                                                VerticalJustification verticalJustification,
                                                                HorizontalJustification horizontalJustification)
	{
        // Bitmap bounds use scalingFactor directly, whatever the scaling behavior, and cropboxSize
        // must be non-null here.
        int width = (int) Math.round(cropboxSize.width * scalingFactor);
        int height = (int) Math.round(cropboxSize.height * scalingFactor);

        Rect fullBmRect = new Rect(0, 0, width, height);

        Point offsetPt = calculateOverlayOffset(viewportSize, cropboxSize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
        if(offsetPt != null)
        {
            fullBmRect.offset(offsetPt.x, offsetPt.y);
        }

        if(srcRect != null && !srcRect.isEmpty())
        {
            // Rect.intersect changes the rect only when the two overlap; otherwise the full bounds
            // are kept.
            fullBmRect.intersect(srcRect);
        }

        //adjust for the offset since the canvas is at a non-zero position
        if(offsetPt != null)
        {
            int left;
            int top;

            // An edge at or past the offset is shifted back; an edge before the offset is kept as
            // it is.
            if(fullBmRect.left >= offsetPt.x)
            {
                left = fullBmRect.left - offsetPt.x;
            }
            else
            {
                left = fullBmRect.left;
            }

            if(fullBmRect.top >= offsetPt.y)
            {
                top = fullBmRect.top - offsetPt.y;
            }
            else
            {
                top = fullBmRect.top;
            }

            // width() and height() are read before set() runs, so the clipped size is kept.
            // Example: factor 2, 400x300 crop box, offset (100, 0) and srcRect (0, 0, 500, 600)
            // give bounds (100, 0, 900, 600). These clip to (100, 0, 500, 600), which moves back
            // to (0, 0, 400, 600).
            fullBmRect.set(left, top, left + fullBmRect.width(), top + fullBmRect.height());
        }

        return fullBmRect;
	}

    public static float calculateMaxAnchorScalingFactor(PdfAsset page)
    {
        float scalingFactor = 1;

        if (page != null && !page.size.isNull())
        {
            int largestSize = Math.max(page.size.width, page.size.height);
            // A 1000x2000 page gives MAX_BITMAP_SIZE / 2000, while a null page leaves 1.
            scalingFactor = (float) (BitmapFactory.MAX_BITMAP_SIZE) / largestSize;
        }

        return scalingFactor;
    }

    //--------------------------------------------------
    // IMPLEMENTATION
    //--------------------------------------------------
    private static Point calculateOverlayOffset(Dimension viewportSize,
                                                Dimension cropboxSize,
                                                ScalingBehavior scalingBehavior,
                                                double scalingFactor,
                                                VerticalJustification verticalJustification,
                                                HorizontalJustification horizontalJustification)
    {
        Rect rect = calculateOverlayRect(viewportSize, cropboxSize, scalingBehavior, scalingFactor, verticalJustification, horizontalJustification);
        if(rect == null)
        {
            return null;
        }
        return new Point(rect.left, rect.top);
    }
}
