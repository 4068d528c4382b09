/*
 * Builds the app's custom views. The 2D scroll view and the folio drawer are inflated from layout
 * resources, and the article view is constructed directly.
 */
package com.elrivik.andersen.patternbook.utils.factories;

import android.content.Context;
import android.view.LayoutInflater;

import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.folioview.toc.TocListView;
import com.elrivik.andersen.patternbook.folioview.view.ArticleView;
import com.elrivik.andersen.patternbook.folioview.view.FolioDrawerLayout;
import com.elrivik.andersen.patternbook.folioview.view.ScrollView2D;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewFactory {
    @Inject
    public ViewFactory(){}

    public ScrollView2D createScrollView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with a null parent ignores the root element's layout parameters. The cast
        // throws ClassCastException if the layout root is not a ScrollView2D.
        return (ScrollView2D) inflater.inflate(R.layout.view_scroll_2d,null);
    }

    public ArticleView createArticleView(Context context) {
        return new ArticleView(context);
    }

    public FolioDrawerLayout createFolioView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // After inflation, the TocListView found by item_toc_list is given this drawer, so the
        // returned view arrives already linked to it.
        FolioDrawerLayout folioDrawerLayout = (FolioDrawerLayout) inflater.inflate(R.layout.view_folio, null);
        ((TocListView) folioDrawerLayout.findViewById(R.id.item_toc_list)).setDrawerLayout(folioDrawerLayout);
        return folioDrawerLayout;
    }
}
