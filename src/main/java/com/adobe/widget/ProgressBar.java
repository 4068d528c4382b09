/*
 * Builds a platform progress bar, then overrides its drawables, interpolator, size limits, range,
 * progress values and indeterminate flag from the app's ProgressBar attributes. The two-argument
 * constructor passes the theme attribute as the default style. The three-argument one reads attrs
 * against that style and applies only the values it finds.
 */
package com.adobe.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.elrivik.andersen.patternbook.R;

/**
 * A platform ProgressBar configured by the app's own ProgressBar attributes, with the theme's
 * progressBarStyle as their default style. The platform part starts from the horizontal style.
 */
public class ProgressBar extends android.widget.ProgressBar
{
    public ProgressBar(Context context, AttributeSet attrs)
    {
        this(context, attrs, R.attr.progressBarStyle);
    }

    public ProgressBar(Context context, AttributeSet attrs, int defStyle)
    {
        // The defStyle argument is not passed here; it only takes part in the app attribute lookup
        // below.
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ProgressBar, defStyle, 0);

        Drawable drawable = a.getDrawable(R.styleable.ProgressBar_progressDrawable);
        if (drawable != null) {
            setProgressDrawable(drawable);
        }
        drawable = a.getDrawable(R.styleable.ProgressBar_indeterminateDrawable);
        if (drawable != null) {
            setIndeterminateDrawable(drawable);
        }
        // A resource id of 0 means no interpolator was given, so the platform's stays.
        int interpolator = a.getResourceId(R.styleable.ProgressBar_interpolator, 0);
        if (interpolator != 0) {
            setInterpolator(context, interpolator);
        }

        // Each value falls back to what the platform style already set, so an absent attribute
        // leaves it unchanged.
        setMinWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_minWidth, getMinWidth()));
        setMaxWidth(a.getDimensionPixelSize(R.styleable.ProgressBar_maxWidth, getMaxWidth()));
        setMinHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_minHeight, getMinHeight()));
        setMaxHeight(a.getDimensionPixelSize(R.styleable.ProgressBar_maxHeight, getMaxHeight()));

        // max is set before progress so progress is clamped to the new range; set the other way, a
        // progress of 150 under an old max of 100 would become 100.
        setMax(a.getInt(R.styleable.ProgressBar_max, getMax()));
        setProgress(a.getInt(R.styleable.ProgressBar_progress, getProgress()));
        setSecondaryProgress(a.getInt(R.styleable.ProgressBar_secondaryProgress, getSecondaryProgress()));
        // indeterminateOnly forces indeterminate on; otherwise the indeterminate attribute
        // decides, defaulting to the current state.
        setIndeterminate(a.getBoolean(R.styleable.ProgressBar_indeterminateOnly, false)
                || a.getBoolean(R.styleable.ProgressBar_indeterminate, isIndeterminate()));

        // Returns the TypedArray to the system; a must not be read after this.
        a.recycle();
    }
}
