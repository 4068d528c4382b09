package com.elrivik.andersen.patternbook.folioview.toc;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.signal.Signal;

import java.lang.ref.WeakReference;
import java.util.List;

import javax.inject.Inject;

/**
 * A list item view in the Table of Contents, representing a single article. 
 * 
 */
public class TocListItemView extends LinearLayout implements Checkable
{
	/** 
	 * Cache the checked highlight color so that resource lookups are avoided when accessing it.
	 */
	private static final int CHECKED_ITEM_COLOR = MainApplication.getApplication().getResources().getColor(R.color.TocSelectionColor);
	
	@Inject
	BitmapFactory _bitmapFactory;
	
	/**
	 * Signal handler that listens for changes to the article. Updates the view to reflect changed values. 
	 */
	private final Signal.Handler<List<PropertyChange<Article>>> _propertyChangedHandler = 
			new Signal.Handler<List<PropertyChange<Article>>>() {
				public void onDispatch(java.util.List<PropertyChange<Article>> changedProperties) {
					post(new UpdateRunnable(TocListItemView.this));
				}
			};

	/**
	 * The model article associated with the view.
	 */
	private Article _article = null;
			
	/**
	 * True when this view is checked (highlighted). False otherwise.
	 */
	private boolean _isChecked = false;
	
	/**
	 * Creates a new TocListItemView.
	 * 
	 * @param context		Activity context this view will be associated with
	 * @param attrs			AttributeSet that describes this view 
	 */
	public TocListItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		((MainApplication)context.getApplicationContext()).getApplicationGraph().inject(this);	
	}

	/**
	 * Sets the article that this view is associated with. This property does NOT offer two-way binding.
	 * When the article property changes, all of its properties concerning appearance should also change. 
	 * However, when properties associated with this view are changed, they should NOT be reflected in the 
	 * article associated with this view.  
	 * 
	 * @param inArticle		Article that this view corresponds to
	 */
	public void setArticle(Article inArticle) {
		if (inArticle == null) {
			throw new IllegalArgumentException("Expected non-null article!");
		}
		
		if (_article != null) {
			_article.getChangedSignal().remove(_propertyChangedHandler);
		}
		
		_article = inArticle;	
		_article.getChangedSignal().add(_propertyChangedHandler);
		
		syncWithArticle();
	}
	
	/**
	 * Returns the article that this view currently represents.
	 *
	 * @return	Article stored in this view.
	 */
	public Article getArticle() {
		return _article;
	}

	/**
	 * Makes this view's properties remain in sync with that of the article it's currently associated with.  
	 */
	private void syncWithArticle() {
		Bitmap icon = null;
		String kicker = "";
		String title = "";
		if (_article != null) {
			Uri tocThumbnail = _article.getTocThumbnail();
			if (tocThumbnail != null) {
				RefCountedBitmap refCountedBitmap = _bitmapFactory.decodeFile(tocThumbnail.getPath());
				if (refCountedBitmap != null) {
					icon = refCountedBitmap.getBitmap();
				}
			}
			kicker = _article.getKicker();
			title = _article.getTitle();
		}
		
		ImageView imageView = (ImageView) findViewById(R.id.toc_list_thumbnail);
		imageView.setImageBitmap(icon);
		
		TextView kickerView = (TextView) findViewById(R.id.toc_list_kicker);
		kickerView.setText(kicker);
		kickerView.setContentDescription(kicker);

		TextView titleView = (TextView) findViewById(R.id.toc_list_title);
		titleView.setText(title);
		titleView.setContentDescription(title);
	}
	
	////////////////////////////////////////////
	// Start checkable implementation 
	/** 
	 * Sets the current highlighted state of this view. 
	 * @param isChecked	True when the view should be highlighted, false otherwise. 
	 */
	public void setChecked(boolean isChecked) {
		int backgroundColor = isChecked ? CHECKED_ITEM_COLOR: 0;
		setBackgroundColor(backgroundColor);
		_isChecked = isChecked;
	}
	
	/** 
	 * Returns true when the view is highlighted.
	 * 
	 * @return	boolean representing the current state of being checked by a ListView
	 */
	public boolean isChecked() {
		return _isChecked;
	}
	
	/** 
	 * Toggles the current highlighted state of this view. 
	 */
	public void toggle() {
		setChecked(!_isChecked);
	}
	// End checkable implementation 
	////////////////////////////////////////////
	
	/**
	 * Runnable used to sync the view with the current state of an associated object. 
	 * This runnable does NOT impact the object that this view is currently associated 
	 * with - it merely syncs the display of the view.
	 * <p>
	 * Holds a WeakReference to the current view so that it doesn't keep the view object in 
	 * memory.
	 */
	static class UpdateRunnable implements Runnable {
		/**
		 * Weak reference to the view to update; may be cleared before the runnable runs.
		 */
		final WeakReference<TocListItemView> _view;
		
		/**
		 * Creates a {@link TocListItemView.UpdateRunnable}  
		 * @param inView	Current view this runnable is meant to update the state of 
		 */
		public UpdateRunnable(TocListItemView inView) {
			_view = new WeakReference<TocListItemView>(inView);				
		}
		
		public void run() {
			TocListItemView currentView = _view.get();
    		if (currentView != null) {
    			currentView.syncWithArticle();
    		}		
		}
	}
}
