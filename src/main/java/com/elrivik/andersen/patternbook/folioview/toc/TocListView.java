package com.elrivik.andersen.patternbook.folioview.toc;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.view.FolioDrawerLayout;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;

import javax.inject.Inject;

/**
 * List view that is shown in the "Table of Contents" portion of the slide-out drawer. Displays a list of
 * all of the individual articles that are available on the current folio. Open the ToC directly to a 
 * specific article based on the most recent view.
 * 
 */
public class TocListView extends ListView {	
	@Inject
	FolioViewUtils _folioViewUtils;
	
	@Inject
	NavigationController _navController;
	
	@Inject
	FolioViewModel _viewModel;
		
	/** 
	 * Model of the folio information currently being shown to the user.
	 */
	private Folio _folio = null;

	/**
	 * A reference to the parent drawer layout that holds this list item, so it can be 
	 * closed when an item in the list is clicked. 
	 */
	private FolioDrawerLayout _drawerLayout = null;
	
	/**
	 * Adapter that's assigned to this view. Files items into the list based on articles
	 * that are associated with the current folio.
	 */
	private final TocListAdapter _adapter;
	
	/**
	 * Creates a table of contents list view.
	 * 
	 * @param context		Context that's going to inflate within as this view is created
	 * @param attrs			Attributes associated with this view as set in the xml that created it 
	 */
	public TocListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_folio = _viewModel.getCurrentFolio();
		if (_folio == null) {
			throw new IllegalStateException("Folio must be set before creating the ToC");
		}
		
		_adapter = new TocListAdapter(context, _folio.getArticles(), _folio.isRightBinding());
		setAdapter(_adapter);

		OnItemClickListener onClick = new OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Article targetArticle = ((TocListItemView)view).getArticle();
				_navController.setFolioPosition(targetArticle, NavigationController.SetFolioPositionOptions.RESET_ARTICLE_POSITION);
				
				// Close the drawers when a ToC item is selected.
				if (_drawerLayout != null) {
					_drawerLayout.closeDrawers();
				}
			}
		};
		setOnItemClickListener(onClick);
		
		setContentDescription(getResources().getString(R.string.toc_title));
		setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
	}
	
	/** 
	 * Sets the drawer layout that contains this list. Needed so that we can close the drawer when
	 * an item from the list is selected.
	 * 
	 * @param drawerLayout		Drawer layout that contains this view as a child.
	 */
	public void setDrawerLayout(FolioDrawerLayout drawerLayout) {
		_drawerLayout = drawerLayout;		
		_drawerLayout.setDrawerListener(new FolioDrawerLayout.DpsDrawerListener() {
			@Override
			public void onDrawerOpening(int drawerGravity) {
				updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
			}

			@Override
			public void onDrawerStateChanged(int newState) {
				switch(newState) {
				case DrawerLayout.STATE_DRAGGING:
					if (!_drawerLayout.isDrawerVisible(Gravity.LEFT))
						updateSelectedArticle(_folio.getScrollPosition().getFocusIndex());
				default:
					break;
				}
			}
		});
	}
	
	/** 
	 * Updates the currently selected item in the list to the article at {@code focusIndex}.
	 * 
	 * @param focusIndex	Index of the article currently being focused on.
	 */
	private void updateSelectedArticle(int focusIndex) {
		Article[] folioArticles = new Article[_folio.getArticles().size()];
		_folio.getArticles().toArray(folioArticles);
		
		// Clamp the focus index to the bounds of the article array.
		focusIndex = Math.max(0, Math.min(folioArticles.length-1, focusIndex));
		 
		final int count = _adapter.getCount();
		
		// Check if the focused article is not for the ToC, if so then work backwards until
		// we get one that's displayed in the ToC 
		Article toCArticle = folioArticles[focusIndex];
		int toCIndex = focusIndex; 
		while ( (toCArticle.isAdvertisement() || toCArticle.hideFromToc()) && toCIndex > 0) {
			--toCIndex;
			toCArticle = folioArticles[toCIndex];
		}
		
		final String id = toCArticle.getId();
				
		int i;
		for(i = 0; i < count; ++i) {
			if ( ((Article)_adapter.getItem(i)).getId() == id ) {
				break;
			}
		}
		
		if ( i == count ) i = 0;
		
		setItemChecked(i, true);
		setSelection(i);
	}

	/**
	 * Call from the parent when the ToC view is destructed. Allows this view to clean up signal handlers and any other references.  
	 */
	public void onDestroy() {
		_adapter.onDestroy();
	}
}
