/*
 * Drives navigation inside a folio: it moves the folio between articles, places an article at a
 * boundary tile or at a fractional page, interprets navto: and goto: URIs, and opens other URIs in
 * the in-app browser or hands them to an external handler. setCurrentFolio must be called first,
 * because most public methods call verifyInitialized, which throws IllegalStateException while no
 * folio is set. In right-binding folios the article order is reversed, and so is the page order of
 * horizontally laid out articles, so indices are mirrored in several places. Positions are applied
 * through setScrollPosition on the Article or the Folio, with this controller passed as the
 * source. Back-stack queries and navigation are delegated to a manager that the factory creates
 * for each folio.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import com.elrivik.andersen.patternbook.InAppBrowserActivity;
import com.elrivik.andersen.patternbook.LibraryActivity;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.ScrollPosition;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.collection.SignalingList;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.UriUtils;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Coordinates folio and article navigation, including handling of fragments on URIs.
 */
@Singleton
public class NavigationController
{

    /**
     * Stays null until setCurrentFolio is called, and verifyInitialized checks it. Because it is
     * volatile, a folio set on one thread is visible to calls made on another.
     */
    private volatile Folio _folio = null;
    /**
     * Replaced with a new manager from the factory every time the folio changes.
     */
    private volatile FolioBackStackManager _backStackManager = null;

    @Inject FolioViewUtils _folioViewUtils;
    @Inject FolioViewModel _folioViewModel;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject ExternalIntentHandler _externalIntentHandler;

    @Inject public NavigationController() { }

    /**
     * Instructs the controller what the current folio is.
     * @param currentFolio The active folio
     */
    public void setCurrentFolio(Folio currentFolio) {
        _folio = currentFolio;
        // _folio is assigned first, so the factory receives the new folio rather than the previous
        // one.
        _backStackManager = _controllerFactory.createBackStackManager(_folio);
    }

    /**
     * Boundaries are tile positions in layout order: FIRST is tile 0 and LAST is the final tile.
     * For flattened right-binding articles, callers swap them so that they match reading order.
     */
    public static enum ArticleBoundary
    {
        FIRST,
        LAST
    }

    public static enum SetFolioPositionOptions
    {
        NONE,
        RESET_ARTICLE_POSITION
    }

    /**
     * Scrolls the article to the offset of its first or last tile in the current orientation. A
     * null boundary or article throws IllegalArgumentException. If the tile list is null, it only
     * logs a warning; if no valid offset is found, it does nothing.
     */
    public void setArticlePosition(final Article article, final ArticleBoundary boundary, final ScrollPosition.ScrollPositionOptions options) {
        verifyInitialized();

        if (boundary == null) {
            throw new IllegalArgumentException("boundary argument should not be null.");
        }
        if (article == null) {
            throw new IllegalArgumentException("article argument should not be null.");
        }

        // May need to adjust this to account for header/footer tile.
        List<Tile> articleTiles = _folioViewUtils.getCurrentArticleTiles(article);
        if (articleTiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
        }
        else {
            // For example, with 5 tiles FIRST gives index 0 and LAST gives 4. With an empty list
            // LAST gives -1, getOffsetForTileIndex returns -1, and no position is set.
            final int tileIx = (boundary == ArticleBoundary.FIRST) ? 0 : articleTiles.size() - 1;
            final int tileOffset = getOffsetForTileIndex(article, tileIx);
            if (tileOffset >= 0) {
                final ScrollPosition pos = new ScrollPosition(tileOffset, tileIx, tileIx, tileIx);
                pos.setOptions(options);
                article.setScrollPosition(pos, this, true);
            }
        }
    }

    public void setArticlePosition(final Article article, final ArticleBoundary boundary)
    {
        setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
    }


    /**
     * The integer part of pageIx selects a tile and the fraction selects a point inside it along
     * the layout axis. A negative page, an invalid article index, a null tile list or a page at or
     * beyond the tile count is logged and ignored.
     */
    public void setArticlePosition(final int articleIx, final double pageIx, final boolean pageShouldBeRTL) {
        verifyInitialized();

        if (pageIx < 0) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW,
                    "Ignoring request to navigate to page %f in article index %s.", pageIx, articleIx);
            return;
        }

        if (!isArticleIndexValid(articleIx)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW,
                    "Ignoring request to navigate to invalid article index %s.", articleIx);
            return;
        }

        final Article article = _folio.getArticles().get(articleIx);
        final List<Tile> articleTiles = _folioViewUtils.getCurrentArticleTiles(article);

        // May need to adjust this to account for header/footer tile.
        if (articleTiles == null) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIx);
        }
        else if (pageIx >= articleTiles.size()) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW,
                    "Ignoring request to navigate to page %f in article index %s.", pageIx, articleIx);
        }
        else {
            double newPageIx = pageIx;
            if(pageShouldBeRTL) {
                if(_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                    // Horizontal right-binding articles are laid out in reverse page order
                    newPageIx = (articleTiles.size() - pageIx - 1);
                }
            }
            // For example, newPageIx 2.5 on a horizontal tile with left 2000 and width 1000 gives
            // tileOffset 2000 + round(0.5 × 1000) = 2500.
            final double offsetIntoPage = newPageIx - Math.floor(newPageIx);
            final Rect tile = articleTiles.get((int)Math.floor(newPageIx)).bounds;

            int tileOffset;
            if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) {
                tileOffset = tile.left + (int)Math.round(offsetIntoPage * tile.width());
            }
            else {
                tileOffset = tile.top + (int)Math.round(offsetIntoPage * tile.height());
            }

            final ScrollPosition pos = new ScrollPosition(tileOffset, (int) newPageIx, (int) newPageIx, (int)newPageIx);
            // Unlike the boundary overload, whose default options are NONE, a page jump always
            // forces the scale reset and the lifecycle update.
            pos.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
            article.setScrollPosition(pos, this, true);
        }
    }

    public void setFolioPosition(Article article) {
        this.setFolioPosition(article, SetFolioPositionOptions.NONE);
    }

    /**
     * An article id that is not in the folio resolves to -1, and the int overload then returns
     * without doing anything.
     */
    public void setFolioPosition(Article article, SetFolioPositionOptions options) {
        verifyInitialized();
        int articleIx = getArticleIndexById(_folio, article.getId());
        setFolioPosition(articleIx, options);
    }

    public void setFolioPosition(int articleIx, SetFolioPositionOptions options) {
        verifyInitialized();

        // An out-of-range index is ignored silently and logs nothing, unlike setArticlePosition.
        if (articleIx < 0 || articleIx >= _folio.getArticles().size()) {
            return;
        }

        Article article = _folio.getArticles().get(articleIx);

        // With RESET_ARTICLE_POSITION, the article's scroll position is first reset to its starting boundary
        // (the last tile for flattened right-binding articles) before the folio moves to it.
        if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
            // The reading start of a flattened right-binding article is its last tile, so the
            // reset goes there and not to tile 0.
            ArticleBoundary boundary = isFlattenedAndRightBinding(article) ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
            setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        {
            // Move the folio to the article's page.
            int pageWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
            // Each article takes one folio page width. For example, index 3 with a page width of
            // 768 gives offset 2304.
            int offset = articleIx * pageWidth;
            ScrollPosition pos = new ScrollPosition(offset, articleIx, articleIx, articleIx);

            _folio.setScrollPosition(pos, this, true);
        }
    }

    public void handleNavToUri(Uri uri) {
        int articleIndex = 0;
        String articleId = null;
        String fragment = null;

        verifyInitialized();

        if (!"navto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
            return;
        }

        articleId = uri.getAuthority();
        articleIndex = getArticleIndexById(_folio, articleId);
        fragment = uri.getFragment();

        final List<String> qualifierSegments = uri.getPathSegments();
        // "relative" with no path segment does not take this branch; it falls through and is
        // treated as an ordinary article id.
        if (articleId.equalsIgnoreCase("relative") && qualifierSegments != null && !qualifierSegments.isEmpty()) {
            // navto:relative/<qualifier>, e.g. first, last, next, previous, a number, current or reset
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);
            if (qualifierSegments.size() != 1) {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri, qualifierSegments.size());
                return;
            }

            final String pathString = qualifierSegments.get(0);
            DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, pathString);

            // The folio's focus index serves as the index of the article currently shown. The
            // qualifiers that follow are compared against it so that moving to the current article
            // is skipped.
            final int currentFolioPos = _folio.getScrollPosition().getFocusIndex();
            if (pathString.equalsIgnoreCase("first")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, pathString);

                // In a right-binding folio the first article in reading order is the one with the
                // highest index.
                int newFolioPos = _folio.isRightBinding() ? _folio.getArticles().size() - 1 : 0;

                if (newFolioPos == currentFolioPos) {
                    // already at the first article; no action
                }
                else {
                    handleFragments(fragment, newFolioPos);
                    setFolioPosition(newFolioPos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            }
            else if (pathString.equalsIgnoreCase("last")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, pathString);

                int newFolioPos = _folio.isRightBinding() ? 0 : _folio.getArticles().size() - 1;

                if (newFolioPos == currentFolioPos) {
                    // already at the last article; no action
                }
                else {
                    handleFragments(fragment, newFolioPos);
                    setFolioPosition(newFolioPos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            }
            else if (pathString.equalsIgnoreCase("next")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", uri, pathString, _folio.getScrollPosition().getFocusIndex());

                // Moving to the next article decreases the index in right-binding folios. From
                // index 0 that gives -1, which is invalid, so nothing happens.
                int newFolioPos = _folio.isRightBinding() ? currentFolioPos - 1 : currentFolioPos + 1;

                if (isArticleIndexValid(newFolioPos) && newFolioPos != currentFolioPos) {
                    handleFragments(fragment, newFolioPos);
                    setFolioPosition(newFolioPos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            }
            else if (pathString.equalsIgnoreCase("previous")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, pathString);

                int newFolioPos = _folio.isRightBinding() ? currentFolioPos + 1 : currentFolioPos - 1;

                if (isArticleIndexValid(newFolioPos) && newFolioPos != currentFolioPos) {
                    handleFragments(fragment, newFolioPos);
                    setFolioPosition(newFolioPos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            }
            else if (isInteger(pathString)) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, pathString);
                // Numbers are counted in reading order. For example, in a right-binding folio of
                // 10 articles, "2" maps to 10 - 2 - 1 = 7. A negative number such as "-1" passes
                // isInteger but fails isArticleIndexValid.
                int pathInt = _folio.isRightBinding() ? _folio.getArticles().size() - Integer.parseInt(pathString) - 1 : Integer.parseInt(pathString);
                if (isArticleIndexValid(pathInt) && pathInt != currentFolioPos) {
                    handleFragments(fragment, pathInt);
                    setFolioPosition(pathInt, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
                }
            }
            else if (pathString.equalsIgnoreCase("current")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, pathString);

                // Only the "current" qualifier lets the fragment be "next" or "previous" to step
                // one page within the article. setFolioPosition runs even though the article does
                // not change.
                handleFragments(fragment, currentFolioPos, true);
                setFolioPosition(currentFolioPos, fragment == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
            }
            else if (pathString.equalsIgnoreCase("reset")) {
                DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, pathString);

                // Resetting also restarts the folio activity, unlike the other qualifiers.
                resetToBeginningOfFolio();
            }
            else {
                DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri, pathString);
            }
        }
        else {
            // When a fragment is present the options must be NONE. RESET_ARTICLE_POSITION would
            // move the article back to its boundary and undo the position that handleFragments has
            // just set.
            handleFragments(fragment, articleIndex);
            setFolioPosition(articleIndex, fragment == null ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
        }
    }



    /**
     * Opens HTML (or untyped) URIs in the in-app browser when {@code preferInAppBrowser} is true;
     * everything else is passed to the external intent handler.
     */
    public void handleUri(Uri uri, boolean preferInAppBrowser) {
        String mimeType = UriUtils.getMimeType(uri);
        // A URI with no detectable MIME type also opens in-app. Lower-casing with the English
        // locale lets a value such as "text/HTML" match as well. The folio does not need to be set
        // for this method.
        if (preferInAppBrowser && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
                intent.putExtra("url", uri.toString());
                // SINGLE_TOP reuses the browser activity when it is already on top instead of
                // stacking another instance.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                currentActivity.startActivity(intent);
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
            }
        }
        else {
            _externalIntentHandler.handleUri(uri);
        }
    }


    /**
     * Only two exact, case-sensitive authority and path pairs are acted on; any other goto: URI is
     * ignored without logging.
     */
    public void handleGoToUri(Uri uri) {

        verifyInitialized();

        if (!"goto".equalsIgnoreCase(uri.getScheme())) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
            return;
        }

        String authority = uri.getAuthority();
        String path = uri.getPath();

        if((authority.compareTo("ApplicationViewState")==0) &&
                (path.compareTo("/library")==0)){
            // goto:ApplicationViewState/library
            gotoLibrary();
        }else if((authority.compareTo("FolioNavigation")==0) &&
                (path.compareTo("/lastview")==0)){
            // goto:FolioNavigation/lastview
            goToLastSavedPosition();
        }

    }

    public void gotoLibrary() {

        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {
            Intent intent = new Intent(currentActivity, LibraryActivity.class);
            // CLEAR_TOP with SINGLE_TOP brings an existing library activity forward and finishes
            // the activities above it, instead of creating a new instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            currentActivity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
        }
    }




    /**
     * Navigate back to the last saved position.
     */
    public void goToLastSavedPosition() {
        verifyInitialized();
        // Uses the manager that was built for the folio given in the most recent setCurrentFolio
        // call.
        _backStackManager.goBackToLastSavedLocation();
    }

    /**
     * @return {@code true} if it is possible to navigate to a previous reading position by calling
     * {@link #goToLastSavedPosition()}.
     */
    public boolean canGoToPreviousReadingPosition(){
        verifyInitialized();
        return _backStackManager.canGoToPreviousReadingPosition();
    }

    /**
     * A signal which is raised when a new Folio position is saved.
     */
    public Signal<Void> getNewPositionSavedSignal() {
        verifyInitialized();
        return _backStackManager.getNewPositionSavedSignal();
    }

    /**
     * A signal which is raised when navigating back to a saved location.
     */
    public Signal<Void> getNavigatedBackSignal() {
        verifyInitialized();
        return _backStackManager.getNavigatedBackSignal();
    }


    private void handleFragments(String fragment, int articleIx) {
        handleFragments(fragment, articleIx, false);
    }

    /**
     * A fragment is read in this order: a null fragment does nothing; an invalid index is logged;
     * an HTML article receives it as a named anchor; "first" or "last" becomes a boundary; "next"
     * or "previous" is accepted only when allowed; anything else is parsed as a fractional page
     * number.
     */
    private void handleFragments(String fragment, int articleIx, boolean allowJumpToNextPreviousPages) {
        if (fragment == null) {
            return;
        }

        if (!isArticleIndexValid(articleIx)) {
            DpsLog.w(DpsLogCategory.FOLIO_VIEW,
                    "Ignoring request to handle fragment %s page of unknown article index %s.", fragment, articleIx);
            return;
        }

        final Article article = _folio.getArticles().get(articleIx);
        if (_folioViewUtils.isCurrentArticleHTML(article)) {
            article.setNamedAnchor(fragment);
        } else {
            ArticleBoundary boundary = parseBoundary(fragment);
            if (boundary != null) {
                if (isFlattenedAndRightBinding(article)) {
                    // Mirroring maps reading order onto layout order. "first" in a flattened
                    // right-binding article becomes the LAST tile, which is where reading starts.
                    boundary = (boundary == ArticleBoundary.FIRST) ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
                }

                setArticlePosition(article, boundary);
            }
            else if(allowJumpToNextPreviousPages && fragment.equalsIgnoreCase("next")) {
                // Page numbers here are in reading order. setArticlePosition mirrors them back
                // into tile order for horizontal articles in right-binding folios, which is the
                // same condition getCurrentFocusedPageNumber used to un-mirror them.
                final int currentTileIx = getCurrentFocusedPageNumber(article);
                final int bumpedTileIx = currentTileIx + 1;
                final int numberTiles = _folioViewUtils.getCurrentArticleNumberOfPages(article);
                if (bumpedTileIx >= 0 && bumpedTileIx <= numberTiles) {
                    setArticlePosition(articleIx, bumpedTileIx, _folio.isRightBinding());
                }
            }
            else if(allowJumpToNextPreviousPages && fragment.equalsIgnoreCase("previous")) {
                final int currentTileIx = getCurrentFocusedPageNumber(article);
                final int bumpedTileIx = currentTileIx - 1;
                final int numberTiles = _folioViewUtils.getCurrentArticleNumberOfPages(article);
                if (bumpedTileIx >= 0 && bumpedTileIx <= numberTiles) {
                    setArticlePosition(articleIx, bumpedTileIx, _folio.isRightBinding());
                }
            }
            else {
                try {
                    // For example, "2.5" places the view halfway through the third page. Text that
                    // does not parse, such as "next" when stepping is not allowed, only logs a
                    // warning.
                    double pageIx = Double.parseDouble(fragment);
                    setArticlePosition(articleIx, pageIx, _folio.isRightBinding());
                } catch (NumberFormatException nfe) {
                    DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
                }
            }
        }
    }

    /**
     * Returns the tile's left edge for horizontal layouts and its top edge otherwise, or -1 when
     * the tiles are null or the index is out of range.
     */
    private int getOffsetForTileIndex(Article article, int tileIndex) {
        List<Tile> articleTiles = _folioViewUtils.getCurrentArticleTiles(article);

        // May need to adjust this to account for header/footer tile.
        int offset = -1;
        if (articleTiles != null && tileIndex >= 0 && tileIndex < articleTiles.size()) {
            offset = (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL) ?
                    articleTiles.get(tileIndex).bounds.left :
                    articleTiles.get(tileIndex).bounds.top;
        }
        return offset;
    }

    /**
     * Ids are compared case-insensitively and the first match wins. No match, including a null
     * articleId, returns -1.
     */
    private int getArticleIndexById(Folio folio, String articleId) {
        SignalingList<Article> articles = folio.getArticles();
        int articleIndex = -1;
        for (int i = 0; i < articles.size(); i++) {
            if (articles.get(i).getId().equalsIgnoreCase(articleId)) {
                articleIndex = i;
                break;
            }
        }

        return articleIndex;
    }

    private void verifyInitialized() {
        if ( _folio == null ) {
            throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
        }
    }

    /**
     * Matching ignores case. Any other text returns null, which callers take to mean the fragment
     * is not a boundary.
     */
    private static ArticleBoundary parseBoundary(String value) {
        if (value.equalsIgnoreCase("first")) {
            return ArticleBoundary.FIRST;
        }
        if (value.equalsIgnoreCase("last")) {
            return ArticleBoundary.LAST;
        }
        return null;
    }

    /**
     * Accepts an optional sign. Digit strings outside the int range fail to parse, so such
     * qualifiers end up in the unrecognized-qualifier branch.
     */
    private boolean isInteger(String s) {
        boolean ret = true;
        try {
            Integer.parseInt(s);
        }
        catch (NumberFormatException e) {
            ret = false;
        }
        return ret;
    }

    /**
     *  Helper method to determine whether we can navigate to a given article index.
     */
    private boolean isArticleIndexValid(int articleIx) {
        // Also checks _folio, so it returns false instead of throwing when called before a folio
        // is set.
        return (_folio != null && articleIx >= 0 && articleIx < _folio.getArticles().size());
    }

    private void resetToBeginningOfFolio() {
        // Reset the folio position
        int pos = _folio.isRightBinding() ? _folio.getArticles().size() -1 : 0;
        setFolioPosition(pos, SetFolioPositionOptions.RESET_ARTICLE_POSITION);

        // Reset the scroll position of every Article to the beginning and invalidate the lifecycle
        // If the article is RTL, reset it to the end (which is the beginning presently).
        for (Article a : _folio.getArticles()) {
            // Every article is reset, including ones not yet visited, so each one starts at its
            // reading beginning with its scale and lifecycle refreshed.
            ArticleBoundary boundary = isFlattenedAndRightBinding(a) ? ArticleBoundary.LAST : ArticleBoundary.FIRST;
            setArticlePosition(a, boundary, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
        }

        // Restart the FolioActivity, flagged as a reset.
        reopenFolioActivity();
    }

    private void reopenFolioActivity() {
        Activity currentActivity = MainApplication.getCurrentActivity();

        if (currentActivity != null) {

            Intent i = new Intent(currentActivity, FolioActivity.class);
            // CLEAR_TOP finishes the activities above an existing FolioActivity. The extras pass
            // the folio id and mark the launch as a reset.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("folioId", _folio.getId());
            i.putExtra("isResetActivity", true);

            currentActivity.startActivity(i);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the currentActivity is null");
        }
    }

    /**
     * Return the page number that's focused on-screen for a given Article, counted from its reading start.
     */
    private int getCurrentFocusedPageNumber(Article a) {
        ScrollPosition pos = a.getScrollPosition();

        if (isFlattenedAndRightBinding(a)) {
            // For example, a flattened right-binding article with 8 pages and focus index 6 gives
            // 8 - 6 - 1 = 1, which is the second page in reading order.
            return _folioViewUtils.getCurrentArticleNumberOfPages(a) - pos.getFocusIndex() - 1;
        }
        else {
            return pos.getFocusIndex();
        }
    }

    private boolean isFlattenedAndRightBinding(Article a) {
        // "Flattened" here means horizontally laid out. Vertical articles keep their page order
        // even when the folio is right-binding.
        return _folio.isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(a) == LayoutType.HORIZONTAL;
    }



}
