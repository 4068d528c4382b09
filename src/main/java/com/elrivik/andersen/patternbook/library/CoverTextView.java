/*
 * Styles a TextView from custom attributes: a font loaded from the app's assets and three text
 * colours it can switch between. The default colour is applied at construction. setHighlightColor
 * and setDarkColor replace it, and setDefaultColor restores it.
 */
package com.elrivik.andersen.patternbook.library;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.elrivik.andersen.patternbook.R;

public class CoverTextView extends TextView {

	private int _defaultColor;
	private int _highlightColor;
	private int _darkColor;


	public CoverTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		processAttributes(context, attrs);
	}

	public CoverTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		processAttributes(context, attrs);
	}

	private void processAttributes(Context context, AttributeSet attrs) {
		Resources resources = context.getResources();
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CoverTextView);
		// With no font attribute, a built-in default name is used; the name maps to
		// fonts/<name>.ttf in the assets.
		String fontName = typedArray.getString(R.styleable.CoverTextView_font);

		if (fontName == null) {
			fontName = "Roboto-Regular";
		}

		Typeface coverTypeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + fontName + ".ttf");

		if (coverTypeface != null) {
			setTypeface(coverTypeface);
		}	

		// Each colour attribute is read as a resource id, falling back to white, the platform's
		// bright holo blue and black respectively.
		_defaultColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_defaultColor, R.color.white));
		_highlightColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_highlightColor, android.R.color.holo_blue_bright));
		_darkColor = resources.getColor(typedArray.getResourceId(R.styleable.CoverTextView_darkColor, R.color.black));
		setDefaultColor();
		// Recycled only after all attributes are read, because the TypedArray may not be used
		// afterwards.
		typedArray.recycle();
	}

	public void setDefaultColor(){
		setTextColor(_defaultColor);
	}

	public void setHighlightColor(){
		setTextColor(_highlightColor);
	}

	public void setDarkColor(){
		setTextColor(_darkColor);
	}
}
