/*
 * Presents a CrossfadeView as an overlay view: the superclass does all fading between the given
 * contents over the given duration, and this class only keeps the article and overlay model so
 * getData and getArticle can report them.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;

import com.elrivik.andersen.patternbook.content.CrossfadeView;
import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final Article _article;
    private final Overlay _overlay;

    public CrossfadeOverlayView(Context context, LoadPriority.ContentType contentType, IContent fadeInContent, IContent fadeOutContent, IContent animatingContent, SignalFactory signalFactory, Article article, Overlay overlay, int animationDurationMillis) {
        // Every crossfade argument goes unchanged to the superclass; only the article and overlay
        // are kept here.
        super(context, contentType, fadeInContent, fadeOutContent, animatingContent, signalFactory, animationDurationMillis);
        _article = article;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

}
