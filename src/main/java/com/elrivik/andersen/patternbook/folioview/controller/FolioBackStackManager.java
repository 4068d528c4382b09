/*
 * Keeps a capped history of reading positions for one folio and lets the caller step back through
 * it. Scroll signals from the folio and from horizontal articles, plus manifest-loaded changes on
 * articles, all lead into saveCurrentReadingPosition. That method compares the folio's and the
 * focus article's current positions with the top of the stack and pushes a snapped copy when
 * either has moved. goBackToLastSavedLocation pops the top entry and scrolls the folio and article
 * to the entry beneath it, naming itself as sender so the handlers do not record that scroll
 * again. Two signals report each save and each back navigation.
 */
package com.elrivik.andersen.patternbook.folioview.controller;

import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.model.ScrollPosition;
import com.elrivik.andersen.patternbook.signal.ChangeSignalMessage;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import java.util.List;
import java.util.Stack;

/**
 * Keeps track of where the user has read recently so that they can be navigated to those locations.
 * This will contain the logic to determine where the user's reading focus is so that they can be
 * brought back to that focus if necessary.
 */
public class FolioBackStackManager {
    // History of the user's saved reading positions
    private Stack<ReadingPosition> _readingPositions = new Stack<>();
    private Folio _folio = null;

    /**
     * Shared marker meaning no article position was recorded; goBackToLastSavedLocation tests for
     * it by reference, so entries must hold this same instance rather than an equal copy.
     */
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);

    // Signal that is dispatched any time that the user's new reading position is saved
    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    // Signal fired when going back to the last reading position
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    // Save a new position every time the folio is navigated
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> newPosition) {
            // Ignore position changes made by this manager itself
            if (newPosition.getSender() != FolioBackStackManager.this) {
                // Without this sender check, restoring a position in goBackToLastSavedLocation
                // would push that same position straight back onto the stack.
                saveCurrentReadingPosition();
            }
        }
    };

    /**
     * Attached only to articles whose current layout policy is HORIZONTAL, so page moves inside
     * those articles are recorded as well as moves between articles.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            if (message.getSender() != FolioBackStackManager.this) {
                saveCurrentReadingPosition();
            }
        }
    };

    // When an article's manifest finishes loading, start tracking that article
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            // Scans one dispatch's batch of changes for the manifest-loaded property.
            for (PropertyChange<Article> change : changes) {
                if (change.getPropertyName().equals("isArticleManifestLoaded")) {
                    parsedArticle(change.getChangedObject());
                    // Only the first matching change is handled, so parsedArticle runs at most
                    // once per dispatch.
                    break;
                }
            }
        }
    };


    FolioViewUtils _folioViewUtils;

    /**
     * A null folio is rejected at once; folioViewUtils is not checked but is dereferenced for
     * every loaded article and on every save.
     */
    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
        if (folio == null)
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");

        _folioViewUtils = folioViewUtils;
        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
        _folio = folio;
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);

        // Start tracking all of the folio's articles
        for (Article article : _folio.getArticles()) {
            // Every article gets the change handler, loaded or not, so articles that finish
            // loading later are handled through parsedArticle.
            article.getChangedSignal().add(_changeHandler);
            // An article that is already loaded will not send the manifest-loaded change, so the
            // work of parsedArticle is repeated inline here.
            if (article.isArticleManifestLoaded()) {
                // If the article is already loaded, checked it here
                if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
                    article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);

                int articleIndex = _folio.getArticles().indexOf(article);
                // If it's already the focus article, save its position
                if (articleIndex == _folio.getScrollPosition().getFocusIndex()) {
                    saveCurrentReadingPosition();
                }
            }
        }
    }

    private void parsedArticle(Article article) {
        if (_folioViewUtils.getCurrentArticleLayoutPolicy(article) == LayoutType.HORIZONTAL)
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);

        // If it's already the focus article, save its position
        if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
            saveCurrentReadingPosition();
        }
        }

    /**
     * Pushes onto the top of the stack; the top entry always stands for the user's current
     * position.
     */
    private void saveReadingPosition(ReadingPosition newPosition) {
        _readingPositions.push(newPosition);
        // Only keep the last 26 locations
        final int NUM_SAVED_READING_POSITIONS = 26;
        if (_readingPositions.size() > NUM_SAVED_READING_POSITIONS) {
            // Stack is backed by Vector and index 0 is its bottom, so the oldest entry is dropped;
            // the 27th push removes the very first save.
            _readingPositions.remove(0);
        }
        // Only dispatch the signal that a new reading position is saved if there is more than one
        // reading position
        if (canGoToPreviousReadingPosition()) {
            // After the very first save the stack holds one entry, so no signal is sent until
            // there is something to go back to.
            _newPositionSavedSignal.dispatch(null);
        }
    }

    private void saveCurrentReadingPosition() {
        boolean shouldAddNewReadingPosition = false;

        ReadingPosition currentPosition;

        // No position saved yet: start from the folio's current position
        if (_readingPositions.isEmpty()) {
            // On the first call the folio's live position becomes the baseline; its focus index
            // then matches itself, so the saved folio position is that live, unsnapped position.
            currentPosition = new ReadingPosition();
            currentPosition.folioPosition = _folio.getScrollPosition();
            shouldAddNewReadingPosition = true;
        } else  // Otherwise compare against the current position
        {
            currentPosition = _readingPositions.peek();
        }

        // First check the book position
        ScrollPosition previousFolioPosition = currentPosition.folioPosition;
        int previousFocusIndex = previousFolioPosition.getFocusIndex();
        int newFocusIndex = _folio.getScrollPosition().getFocusIndex();
        ReadingPosition newReadingPosition = new ReadingPosition();
        // Starts as the previous folio position, so an unchanged focus index carries the same
        // value forward.
        newReadingPosition.folioPosition = previousFolioPosition;

        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

        // A right-bound folio still at its beginning position is not saved
        if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(previousFolioPosition)) {
            // This also overrides the true set for an empty stack, so nothing is saved while a
            // right-bound folio sits at BEGINNING.
            shouldAddNewReadingPosition = false;
        } else if (newFocusIndex != previousFocusIndex) {
            // If the book position has changed,
            newReadingPosition.folioPosition = new ScrollPosition(newFocusIndex * folioDimensions.width,
                                                                  newFocusIndex, newFocusIndex, newFocusIndex);
            // Example: with a width of 1024 and focus moving from 2 to 5, the saved folio position
            // is ScrollPosition(5120, 5, 5, 5).
            shouldAddNewReadingPosition = true;
        }

        // Now check the reading position of the current article
        Article currentArticle = _folio.getArticles().get(newFocusIndex);
        // newFocusIndex must be a valid index into the article list, or get throws.
        LayoutType articleLayout = _folioViewUtils.getCurrentArticleLayoutPolicy(currentArticle);
        if (articleLayout != null) {
            if (articleLayout == LayoutType.HORIZONTAL) {
                // For an entry that has no recorded article position, this reads the marker, which
                // was built with -1 for every argument.
                int previousArticleFirstIndex = currentPosition.articlePosition.getFirstIndex();
                    ScrollPosition articlePosition = currentArticle.getScrollPosition();
                    int firstIndex = articlePosition.getFirstIndex();
                    int lastIndex = articlePosition.getLastIndex();
                    if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articlePosition)) {
                        // A right-bound article at BEGINNING cancels any save, even one already
                        // triggered by a change of focus article.
                        shouldAddNewReadingPosition = false;
                    } else if (firstIndex < previousArticleFirstIndex && lastIndex < previousArticleFirstIndex) {
                        // Moved backwards within the article
                        newReadingPosition.articlePosition = new ScrollPosition(lastIndex * folioDimensions.width,
                                                                                lastIndex, lastIndex, lastIndex);
                        shouldAddNewReadingPosition = true;
                    } else if (firstIndex > previousArticleFirstIndex && lastIndex > previousArticleFirstIndex) {
                        // Example: previous first index 4 and now pages 6 to 7 in view; both are
                        // above 4, so the article snaps to page 6 at 6 times the folio width.
                        newReadingPosition.articlePosition = new ScrollPosition(firstIndex * folioDimensions.width,
                                                                                firstIndex, firstIndex, firstIndex);
                        shouldAddNewReadingPosition = true;
                    } else {
                        // The visible range still covers the previous first page, so the live
                        // position is kept but does not trigger a save by itself.
                        newReadingPosition.articlePosition = articlePosition;
                    }
            }
        } else {
            // Without a layout policy nothing is saved
            shouldAddNewReadingPosition = false;
        }

        // Only save the new reading position
        if (shouldAddNewReadingPosition) {
            // Articles that are not horizontal keep the default article marker, so going back
            // restores only the folio position for them.
            saveReadingPosition(newReadingPosition);
        }
    }

    /**
     * Capable of going back sequentially to all previous articles and their parts that the user has
     * read or looked at.
     */
    public void goBackToLastSavedLocation() {
        if (canGoToPreviousReadingPosition()) {
            // The popped top entry is the current position; the entry beneath it becomes both the
            // target and the new top.
            _readingPositions.pop();
            // This gets the last reading position without taking it off the stack
            ReadingPosition lastKnownLocation = _readingPositions.peek();

            // Reference comparison against the shared marker; it skips article scrolling when no
            // article position was recorded.
            if (lastKnownLocation.articlePosition != DEFAULT_ARTICLE_POSITION) {
                Article lastArticle = _folio.getArticles().get(lastKnownLocation.folioPosition.getFocusIndex());
                // Passing this as sender makes _horizontalArticlePositionChangedHandler ignore the
                // change.
                lastArticle.setScrollPosition(lastKnownLocation.articlePosition, this, true);
            }

            // The folio is scrolled after the article, again as sender this, so
            // _folioPositionChangedHandler ignores it.
            _folio.setScrollPosition(lastKnownLocation.folioPosition, this, true);
            // Dispatch a signal to notify that the last location was gone to
            _navigatedBackSignal.dispatch(null);
        }
    }

    public boolean canGoToPreviousReadingPosition() {
        // Two entries are needed because the top one is the current position and going back must
        // leave one beneath it.
        return (_readingPositions.size() >= 2);
    }

    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }

    /**
     * Inner class whose fields are public and mutable; a fresh instance starts at BEGINNING with
     * the no-article marker.
     */
    private class ReadingPosition {
        public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
        public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
    }
}
