package com.elrivik.andersen.patternbook.library;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.AbsListView;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the preview provider's memory and disk caches matched to the rows around the visible part
 * of a CoverGridView. Scroll and layout callbacks both go through updateCachingWindows. The memory
 * window is rebuilt whenever the first visible row changes, and the disk window only after a large
 * jump. Each adapter item is a List<Folio> for one row, and all folios from the rows in a window
 * are handed to the provider.
 */
public class PreviewCachingStrategy extends DataSetObserver implements View.OnLayoutChangeListener, AbsListView.OnScrollListener {
	private final FolioPreviewProvider _previewProvider;
	private final CoverGridView _view;
	
	// Track the first visible positions for memory/disk windows
	private int _lastMemoryUpdatePosition = -1; 
	/**
	 * The value -1 means no window has been computed yet, which forces a rebuild on the next
	 * update. This value and _lastMemoryUpdatePosition are the only state this class keeps.
	 */
	private int _lastDiskUpdatePosition = -1;
	
	public PreviewCachingStrategy(CoverGridView view, FolioPreviewProvider previewProvider) {
		_previewProvider = previewProvider;
		_previewProvider.setHighPriorityPrefetchingOrientation(Orientation.PORTRAIT);
		_view = view;
		// Only the layout listener is registered here; onScroll runs only if the caller also adds
		// this object as the grid's scroll listener.
		_view.addOnLayoutChangeListener(this);
	}
	
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		updateCachingWindows(firstVisibleItem, visibleItemCount, totalItemCount);
	}

	// Cache the folios of the rows within a window around the visible rows
	private void updateCachingWindows(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		final int kWindowInMemory = 8;
		final int kWindowOnDisk = 500;
		
		// An empty grid or one with no visible rows leaves both caches and both saved positions
		// untouched.
		if (visibleItemCount > 0 && totalItemCount > 0) {
			// Fill the in-memory cache as the first visible position changes
			if (_lastMemoryUpdatePosition != firstVisibleItem) {
				final int windowStart = Math.max(0, firstVisibleItem - kWindowInMemory);
				// Take firstVisibleItem=20, visibleItemCount=3 and totalItemCount=100. The window
				// then starts at max(0,12)=12 and ends at min(99,30)=30, covering 19 rows.
				final int windowEnd = Math.max(0, Math.min(totalItemCount - 1, visibleItemCount - 1 + firstVisibleItem + kWindowInMemory));
				
				List<Folio> folios = new ArrayList<Folio>(windowEnd - windowStart + 1);
				for (int i = windowStart; i <= windowEnd; i++) {
					// This throws a ClassCastException if the adapter's items are not List<Folio>.
					// Null rows are skipped.
					List<Folio> itemAtPosition = (List<Folio>)_view.getItemAtPosition(i);
					if(itemAtPosition != null) {
						folios.addAll(itemAtPosition);
					}
				}
				
				_previewProvider.setFoliosToCacheInMemory(folios);
				DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "In-memory cache adjusted to window: (%d, %d)", windowStart, windowEnd);
				_lastMemoryUpdatePosition = firstVisibleItem;
			}
			
			// Fill the on-disk cache as the first visible position changes
			// but only if it has moved a decent ways away from where we started
			final int kThreshold = 250;
			// For example, if the last disk update was at row 0, scrolling to row 249 keeps the
			// old window, while scrolling to row 250 rebuilds it.
			if (_lastDiskUpdatePosition == -1 || (Math.abs(_lastDiskUpdatePosition - firstVisibleItem) >= kThreshold)) {
				final int windowStart = Math.max(0, firstVisibleItem - kWindowOnDisk);
				// With the same example (first row 20, 3 visible, 100 in total), the disk window
				// runs from 0 to 99 and covers every row.
				final int windowEnd = Math.max(0, Math.min(totalItemCount - 1, visibleItemCount - 1 + firstVisibleItem + kWindowOnDisk));
				
				List<Folio> folios = new ArrayList<Folio>(windowEnd - windowStart + 1);
				for (int i = windowStart; i <= windowEnd; i++) {
					List<Folio> itemAtPosition = (List<Folio>)_view.getItemAtPosition(i);
					if(itemAtPosition != null) {
						folios.addAll(itemAtPosition);
					}
				}
				
				_previewProvider.setFoliosToCacheOnDisk(folios);
				DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "On-disk cache adjusted to window: (%d, %d)", windowStart, windowEnd);
				_lastDiskUpdatePosition = firstVisibleItem;
			}
		}
	}
	
	private void invalidateCurrentCachingWindow() {
		_lastDiskUpdatePosition = -1;
		_lastMemoryUpdatePosition = -1;
	}

	@Override
	public void onLayoutChange(View v, 
							   int left, int top, int right, int bottom,
							   int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// With no child views, the last position is one below the first, so the count is 0 and
		// nothing is updated.
		int visibleItemCount = _view.getLastVisiblePosition() - _view.getFirstVisiblePosition() + 1;
		if (visibleItemCount > 0) {
			// A layout change can alter which rows are visible while the first position stays the
			// same, so both saved positions are reset to force both windows to be rebuilt.
			invalidateCurrentCachingWindow();
			updateCachingWindows(_view.getFirstVisiblePosition(), visibleItemCount, _view.getAdapter().getCount());
		}
	}
}
