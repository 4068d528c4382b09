/*
 * Single shared factory that builds the controllers used to show a folio and its articles. The
 * article, article-content and folio controllers are built only from the caller's arguments. The
 * back-stack manager and the HUD controller also receive helpers that Dagger injects into this
 * object's fields after construction. Those two create methods therefore depend on field injection
 * having completed; a factory made with new and never injected would pass null helpers.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import android.app.Activity;
import android.content.Context;

import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory that creates the view controllers and hands them the injected helpers and signals.
 */
@Singleton
public class ViewControllerFactory {

    /**
     * Package-private so the inject adapter can assign it without reflection.
     */
    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    SettingsService _settingsService;


    @Inject
    public ViewControllerFactory() {
    }

    public ArticleViewController createArticleController(Article article,
                                                         int articleIndex,
                                                         Context context,
                                                         int sectionChapterIndex,
                                                         boolean isStartArticle,
                                                         float dpi,
                                                         Dimension pageSize) {
        // Each call returns a new controller, and none of the injected helpers are passed to it.
        ArticleViewController result = new ArticleViewController(article, articleIndex, context, sectionChapterIndex, isStartArticle, dpi, pageSize);
        return result;
    }

    public ArticleContentViewController createArticleContentController(
            Article article,
            Context context,
            int sectionChapterIndex,
            boolean isStartArticle,
            float dpi,
            Dimension pageSize) {
        // Same arguments as the article controller except the article index.
        return new ArticleContentViewController(article, context, sectionChapterIndex, isStartArticle,dpi, pageSize);
    }

    public FolioViewController createFolioController(Folio source,
                                                     Context context) {
        return new FolioViewController(source, context);
    }

    public FolioBackStackManager createBackStackManager(Folio source) {
        // The injected signal factory and view utilities are shared by every manager this factory
        // creates.
        return new FolioBackStackManager(source, _signalFactory, _folioViewUtils);
    }

    public HudViewController createHudViewController(Activity activity, Folio source) {
        // initWithFolio runs before the controller is returned, so callers receive a controller
        // already bound to the folio.
        HudViewController result = new HudViewController(activity, _settingsService);
        result.initWithFolio(source);
        return result;
    }


}
