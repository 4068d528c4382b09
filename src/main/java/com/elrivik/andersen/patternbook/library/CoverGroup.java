/*
 * Lays out one row of equally wide CoverView children side by side for CoverAdapter. onMeasure
 * works out the shared cover width from the row width, spacing and padding. It then measures each
 * child at that width and takes the tallest child's height. onLayout places the children left to
 * right, aligned to the bottom, with a vertical gap beneath them.
 */
package com.elrivik.andersen.patternbook.library;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.library.preview.PreviewLoadPriority;

import java.util.ArrayList;
import java.util.List;

public class CoverGroup extends ViewGroup {
    private FolioPreviewProvider _previewProvider;
    private List<CoverView> _coverViews;
    private int _numColumns;
    private int _coverWidth = 0;
    private final int _horizontalSpacing;
    private final int _verticalSpacing;
    /**
     * The left and right padding equal the horizontal spacing, so the outer margins match the gaps
     * between covers.
     */
    private final int _paddingLeft;
    private final int _paddingRight;
    private Dimension _coverDimension = new Dimension(0, 0);

    public CoverGroup(Context context, int numColumns,int horizontalSpacing, int verticalSpacing, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, FolioPreviewProvider previewProvider) {
        super(context);
        _numColumns = numColumns;
        // create the views.
        _coverViews = new ArrayList<CoverView>(_numColumns);
        _previewProvider = previewProvider;
        _horizontalSpacing = horizontalSpacing;
        _verticalSpacing = verticalSpacing;
        _paddingLeft = horizontalSpacing;
        _paddingRight = horizontalSpacing;

        for(int i = 0; i < numColumns; ++i) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            CoverView coverView = (CoverView)inflater.inflate(R.layout.view_cover, null);
            coverView.setLoadPriorityGenerator(loadPriorityGenerator);
            _coverViews.add(coverView);
            addView(coverView);
        }
    }


    /**
     * position must be below the column count, or the list throws.
     */
    public CoverView getCoverView(int position) {
        return _coverViews.get(position);
    }

    public int getNumColumns() {
        return _numColumns;
    }

    public int getCoverWidth() {
        return _coverWidth;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Children are bottom-aligned, each ending vertical spacing above the row's bottom; x
        // steps by cover width plus spacing, so width 1000, spacing 10 and 3 columns place covers
        // at 10, 340 and 670.
        int x = _paddingLeft;
        for(int i = 0; i < _numColumns; ++i) {
            CoverView coverView = getCoverView(i);
            coverView.layout(x, 
                    getMeasuredHeight() - coverView.getMeasuredHeight() - _verticalSpacing, 
                    coverView.getMeasuredWidth() + x, 
                    getMeasuredHeight() - _verticalSpacing);
            x+= _coverWidth + _horizontalSpacing;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Subtracts the inner gaps and both paddings before dividing: width 1000, spacing 10 and 3
        // columns give (1000 - 20 - 10 - 10) / 3 = 320; integer division drops any leftover
        // pixels.
        _coverWidth = (width - _horizontalSpacing * (_numColumns - 1) - _paddingLeft - _paddingRight)/ _numColumns;
        if(_coverDimension.width != _coverWidth){
            _previewProvider.setPortraitWidthToCache(_coverWidth);
        }

        int height = 0;
        for(int i = 0; i < _numColumns; ++i) {
            CoverView coverView = getCoverView(i);
            coverView.setCoverWidth(_coverWidth);
            // Makes the child redo its layout with the new cover width even when its measure spec
            // is unchanged.
            coverView.forceLayout();
            // Exact width with unspecified height, so each cover picks its own height for the
            // given width.
            coverView.measure(MeasureSpec.makeMeasureSpec(_coverWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            if(coverView.getMeasuredHeight() > height) {
                height = coverView.getMeasuredHeight();
            }
        }
        // The row height is the tallest cover plus the vertical spacing that onLayout leaves below
        // the covers.
        setMeasuredDimension(width, height + _verticalSpacing);
    }
}
