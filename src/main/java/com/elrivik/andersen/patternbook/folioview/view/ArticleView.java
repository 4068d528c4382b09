package com.elrivik.andersen.patternbook.folioview.view;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * Container for one article: holds either the article's info view or its content scroll view.
 */
public class ArticleView extends FrameLayout {

    public ArticleView(Context context) {
        super(context);
    }
}
