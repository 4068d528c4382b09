/*
 * A layout that, once inflated, fills two optional TextViews with HTML strings from resources. In
 * those strings each link is replaced by a clickable span that passes its URL to the registered
 * OnLinkClickListener, so the URL is never opened directly. The links are drawn without
 * underlines.
 */
package com.elrivik.andersen.patternbook.library;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrivik.andersen.patternbook.R;

public class LibraryInfoView extends LinearLayout {
	private TextView _signInTextView;
	private TextView _learnMoreTextView;
	
	/**
	 * This listener is read when a click happens, so it can be set before or after inflation.
	 * While it is null, link clicks do nothing.
	 */
	private OnLinkClickListener _onLinkClickListener;
	
	public LibraryInfoView(Context context) {
		super(context);
	}
	
	public LibraryInfoView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LibraryInfoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnLinkClickListener(OnLinkClickListener onLinkClickListener) {
		_onLinkClickListener = onLinkClickListener;
	}
	
	@Override
	protected void onFinishInflate() {
		_signInTextView = (TextView)findViewById(R.id.library_info_sign_in);
		
		// Either TextView may be absent from the inflated layout, so each one is filled only if
		// findViewById found it.
		if (_signInTextView != null) {
			// Without LinkMovementMethod, the ClickableSpans added later would not receive taps.
			_signInTextView.setMovementMethod(LinkMovementMethod.getInstance());
			final String signInToAccessLibraryHTML = getResources().getString(R.string.sign_in_to_access_library);
			setTextViewHTML(_signInTextView, signInToAccessLibraryHTML);
		}
		
		_learnMoreTextView = (TextView)findViewById(R.id.library_info_learn_more);
		
		if (_learnMoreTextView != null) {
			_learnMoreTextView.setMovementMethod(LinkMovementMethod.getInstance());
			final String noContentFoundHTML = getResources().getString(R.string.no_content_found);
			setTextViewHTML(_learnMoreTextView, noContentFoundHTML);
		}
	}
	
	protected void setTextViewHTML(TextView text, String html) {
		CharSequence sequence = Html.fromHtml(html);
	    SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
	    // This collects every URLSpan across the whole text, from 0 to sequence.length().
	    URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
	    
	    for(final URLSpan span : urls) {
	        makeLinkClickable(strBuilder, span);
	    }
	    text.setText(strBuilder);
	}
	
	/**
	 * The new span copies the start, end and flags of the URLSpan, so it covers exactly the same
	 * text. The URLSpan is then removed so that its own default click handling does not also run.
	 */
	protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
	    int start = strBuilder.getSpanStart(span);
	    int end = strBuilder.getSpanEnd(span);
	    int flags = strBuilder.getSpanFlags(span);
	    ClickableSpan clickable = new ClickableSpan() {
	        public void onClick(View view) {
	        	if (_onLinkClickListener != null) {
	        		_onLinkClickListener.onClick(span.getURL());
	        	}
	        }
	        
	        public void updateDrawState(TextPaint ds) {
	        	super.updateDrawState(ds);
	            // This keeps the span's other link styling but drops the underline.
	            ds.setUnderlineText(false);
	        }
	    };
	    strBuilder.setSpan(clickable, start, end, flags);
	    strBuilder.removeSpan(span);
	}
	
	public interface OnLinkClickListener {
		void onClick(String url);
	}
}
