/*
 * Feeds a list of folios to a list view as rows of covers, each row a CoverGroup holding up to the
 * current column count. The constructor subscribes to the view model's change signal. The handler
 * swaps in the model's displayable folios on the UI thread and refreshes the list. Filtering only
 * asks the view model to recompute those folios, and the new list reaches the adapter through that
 * same signal rather than through filter results.
 */
package com.elrivik.andersen.patternbook.library;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;

import com.elrivik.andersen.patternbook.library.model.LibraryViewModel;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.library.preview.PreviewLoadPriority;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.signal.Signal;

import java.util.List;

public class CoverAdapter extends BaseAdapter implements Filterable {
    private List<Folio> _folioList = null;
    private CoverFilter _coverFilter = null;
    private int _numColumns = 1;
    private int _horizontalSpacing;
    private int _verticalSpacing;
    private final Activity _activity;
    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    FolioPreviewProvider _previewProvider;

    private LibraryViewModel _libraryViewModel;

    private final Signal.Handler<Void> _changeHandler;

    public CoverAdapter(final Activity activity, final LibraryViewModel libraryViewModel, FolioPreviewProvider folioLoader,
            final List<Folio> folioList)
    {
        _previewProvider = folioLoader;
        _activity = activity;
        _folioList = folioList;
        _libraryViewModel = libraryViewModel;
        // setFolioList moves the work to the UI thread, so this handler can be dispatched from any
        // thread.
        _changeHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                setFolioList(libraryViewModel.getDisplayableFolios());
            }
        };
        libraryViewModel.getChangedSignal().add(_changeHandler);

        _loadPriorityGenerator = new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.IN_VIEW);
    }

    /**
     * Ignores zero or negative counts and repeats of the current count, so only a real change
     * triggers a refresh; this lets onMeasure call it on every pass.
     */
    public void setNumColumns(int numColumns){
        if(numColumns > 0){
            if (_numColumns != numColumns){
                _numColumns = numColumns;
                notifyDataSetChanged();
            }
        }
    }
    
    /**
     * No refresh here: rows that are already built keep their old spacing, because getView reuses
     * a row whenever its column count matches.
     */
    public void setSpacing(int horizontalSpacing, int verticalSpacing) {
        _verticalSpacing = verticalSpacing;
        _horizontalSpacing = horizontalSpacing;
    }

    @Override
    public int getCount() {
        // Counts rows, rounding up so that a partial last row is included: 7 folios in 3 columns
        // give ceil(2.33) = 3 rows.
        return (int) ((_folioList == null) ? 0.f : Math.ceil(_folioList.size() / (double) _numColumns));
    }

    @Override
    public int getViewTypeCount() {
         return 1;
    }

    @Override
    public Object getItem(int position) {
        // Returns the row's slice of the folio list: row 2 of 7 folios in 3 columns has first 6
        // and last min(9, 7) = 7, so it holds index 6 only.
        int first = position*_numColumns;
        int last = Math.min(first + _numColumns, _folioList.size());
        return (_folioList == null) ? null : _folioList.subList(first, last); 
    }

    @Override
    public long getItemId(int position) {
        return position; 
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        CoverGroup coverGroup;

        // A recycled row is reused only when it has the same column count; after a column change
        // each row is rebuilt with the current spacing.
        if (view instanceof CoverGroup && (((CoverGroup) view).getNumColumns() == _numColumns)) {
            coverGroup = (CoverGroup) view;
        } else{
            coverGroup = new CoverGroup(_activity, _numColumns, _horizontalSpacing, _verticalSpacing, _loadPriorityGenerator, _previewProvider);
        }

        for (int i = 0; i < _numColumns; ++i) {
            // Slots past the end of the list get a null folio, which fills out a short last row.
            int folioIndex = position * _numColumns + i;
            CoverView coverView = coverGroup.getCoverView(i);
            if (folioIndex < _folioList.size()) {
                coverView.setFolio((_folioList == null) ? null : _folioList.get(folioIndex));
            }
            else {
                coverView.setFolio(null);
            }
        }
        return coverGroup;
    }

     private void setFolioList(List<Folio> folios) {
         final List<Folio> newList = folios;
         _activity.runOnUiThread(new Runnable() {
             @Override
             public void run() {
                 // Skips null lists and lists equal to the current one, so repeated signals with
                 // unchanged content cause no refresh.
                 if (newList != null && !newList.equals(_folioList)) {
                     _folioList = newList;
                     notifyDataSetChanged();
                 }
             }
         });

     }

    @Override
    public Filter getFilter() {
        if (_coverFilter == null) {
            _coverFilter = new CoverFilter();
        }
        return _coverFilter;
    }

    private class CoverFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence arg0) {
            _libraryViewModel.updateDisplayableFolios();
            return null;
        }

	@Override
	protected void publishResults(CharSequence constraint, FilterResults results) {
	}
    }
}
