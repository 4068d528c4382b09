/*
 * Follows the reader's place in a folio for analytics: the folio, the focused article, the
 * reported screen and which pages of that article have been seen, reporting changes to
 * TrackerService. updateAnalyticsContentInformation is the entry point. HTML articles also attach
 * this object to their HtmlAssetView, which calls htmlContentHeightUpdated and
 * markPageViewedForHtmlContent. Seen pages are set in the article's pages-viewed BitSet, and once
 * every index below the page count is set, end of article is tracked. All position state resets
 * when the folio id changes or the folio view exits outside a configuration change.
 */
package com.elrivik.andersen.patternbook.analytics;

import com.elrivik.andersen.patternbook.content.HtmlAssetView;
import com.elrivik.andersen.patternbook.content.IContent;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.ScrollPosition;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsFolioController {
   @Inject TrackerService _trackerService;
   @Inject FolioViewUtils _folioViewUtils;

   // Article information
   private int _currentStackIndex = -1;
   /**
    * -1 means no screen has been reported yet.
    */
   private int _currentScreenIndex = -1;
   private Article _currentArticle = null;
   /**
    * Bit i is set once page i has been seen; null until an article is taken up.
    */
   private BitSet _pagesViewedForCurrentArticle = null;
   /**
    * Integer.MAX_VALUE while the page count is unknown, so nextClearBit can never reach it and end
    * of article is not tracked.
    */
   private int _currentArticleNumberOfPages = Integer.MAX_VALUE;

   private HtmlAssetView _htmlView = null;
   /**
    * 0 means the view height is unknown; markPageViewedForHtmlContent then returns early instead
    * of dividing by it.
    */
   private int _htmlViewHeight = 0;

   private String _folioId = null;

   /**
    * The tracker is detached before the view reference is dropped, so the old view stops calling
    * back into this object.
    */
   private void clearCurrentPosition() {
      _folioId = null;
      _currentStackIndex = -1;
      _currentScreenIndex = -1;
      _currentArticle = null;
      _pagesViewedForCurrentArticle = null;
      _currentArticleNumberOfPages = Integer.MAX_VALUE;
      _htmlViewHeight = 0;
      if (_htmlView != null) {
         _htmlView.detachAnalyticsContentTracker();
      }
      _htmlView = null;
   }

   private void updateFolioInformation(final Folio folio) {
      // Only a different folio id resets state, so setFolio is called once per folio change.
      if (_folioId == null || !_folioId.equals(folio.getId())) {
         clearCurrentPosition();
         _folioId = folio.getId();

         _trackerService.setFolio(_folioId, folio.getIssueId(),
                 PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(),
                 folio.getSubscriberType(), folio.getSupportedOrientations());
      }
   }

   public void updateAnalyticsContentInformation(final Article article, final boolean isHtmlArticle,
                                                 final IContent content) {
      final Folio folio = article.getFolio();
      updateFolioInformation(folio);

      // Only the article currently in focus is tracked
      final int index = article.getIndex();
      // Articles other than the folio's focused one leave the tracked article unchanged.
      if (index != folio.getScrollPosition().getFocusIndex()) {
         return;
      }

      // We only want to update the article if it's a different one
      final boolean articleOrPositionChanged = _currentStackIndex != index;

      // Compared by stack index only: returning to an index after viewing another article counts
      // as a change, staying on it does not.
      if (articleOrPositionChanged) {
         updateArticleInformation(index, isHtmlArticle, content, article, folio);
      }

      updatePageInformation(articleOrPositionChanged, isHtmlArticle, folio);
   }

   private void updateArticleInformation(final int index, final boolean isHtmlArticle, final IContent content,
                                         final Article article, final Folio folio) {

      // Detach the analytics content tracker, if any
      if (_htmlView != null) {
         _htmlView.detachAnalyticsContentTracker();
      }

      _trackerService.setArticleInformation(article.getTitle(), article.isAdvertisement(), index,
              _folioViewUtils.getCurrentArticleLayoutPolicy(article));

      // These fields are set before the HTML and page-count steps, which read them.
      _currentStackIndex = index;
      _currentArticle = article;

      if (isHtmlArticle) {
         processHtmlArticle(content);
      } else {
         _htmlView = null;
         _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle);
      }

      _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();

      if (_pagesViewedForCurrentArticle == null) {
         DpsLog.e(DpsLogCategory.ANALYTICS, "[Get Pages Viewed] Pages viewed bitset is null!");
      }
   }

   private void processHtmlArticle(final IContent content) {
      if (content instanceof HtmlAssetView) {
         _htmlView = (HtmlAssetView)content;

         final int contentHeight = _htmlView.getContentHeight();
         _htmlViewHeight = _htmlView.getHeight();

         if (contentHeight <= 0 || _htmlViewHeight <= 0) {
            // Unknown number of pages yet
            _currentArticleNumberOfPages = Integer.MAX_VALUE;
            _htmlViewHeight = 0;
         } else {
            // Page count is content height over view height, rounded up; e.g. 2500 / 1000 = 2.5,
            // giving 3 pages.
            _currentArticleNumberOfPages = (int)Math.ceil((double)contentHeight / _htmlViewHeight);
         }

         // The second argument tells the view whether the content height was still unknown.
         _htmlView.setAnalyticsContentTracker(this, contentHeight <= 0);
      } else {
         DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not " +
                 "HtmlAssetView!", _currentStackIndex);
         _htmlView = null;
      }
   }

   /**
    * Needs an attached _htmlView and a positive viewHeight, since it reads the view's scroll
    * offset and divides by the height.
    */
   public void htmlContentHeightUpdated(final int contentHeight, final int viewHeight) {
      _htmlViewHeight = viewHeight;
      _currentArticleNumberOfPages = (int)Math.ceil((double)contentHeight / _htmlViewHeight);
      final int scrollY = _htmlView.getScrollY();
      markPageViewedForHtmlContent(scrollY);
   }

   public void markPageViewedForHtmlContent(final int scrollY) {
      if (_htmlViewHeight == 0) {
         return;
      }

      // Scroll offset in pages; e.g. scrollY 2300 with height 1000 gives 2.3, rounded to page 2.
      final float scrollPos = (float)scrollY / _htmlViewHeight;

      // Workaround: mark end of article reached if the user has scrolled to the last but one page
      final int possiblePageIndex = Math.round(scrollPos);
      // With 4 pages and scrollPos 2.3, page 2 is marked, and since 2.3 > 2 and ceil(2.3) = 3 is
      // the last index, page 3 is marked too.
      if (possiblePageIndex <= _currentArticleNumberOfPages - 1) {
         markPageViewed(possiblePageIndex);

         if (scrollPos > possiblePageIndex && Math.ceil(scrollPos) == _currentArticleNumberOfPages - 1) {
            markPageViewed(_currentArticleNumberOfPages - 1);
         }
      }
   }

   private void updatePageInformation(final boolean articleOrPositionChanged, final boolean isHtmlArticle,
                                      final Folio folio) {
      final boolean isCurrentArticleSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
      final ScrollPosition position = _currentArticle.getScrollPosition();

      // Smooth-scrolling articles always report screen 0, so scrolling within them sends no
      // further content views.
      int newIndex = isCurrentArticleSmoothscrolling ? 0 : position.getFocusIndex();
      if (articleOrPositionChanged || _currentScreenIndex != newIndex) {
         // Has the user viewed another page's content or is this the first time the content is viewed in this session?
          // If so, notify Omniture of the visibility of the ELX screen contained in the current page
         _trackerService.trackFolioContentView(newIndex);
         _currentScreenIndex = newIndex;
      }

      if (!isHtmlArticle) {
         // Mark the new page as viewed
         markPageViewed(position.getFocusIndex());

         // Same workaround for smooth-scrolling articles
         if (isCurrentArticleSmoothscrolling && position.getLastIndex() == _currentArticleNumberOfPages - 1) {
            markPageViewed(_currentArticleNumberOfPages - 1);
         }
      } else {
         if (_htmlView != null) {
            int scrollY = _htmlView.getScrollY();
            markPageViewedForHtmlContent(scrollY);
         }
      }
   }

   /**
    * Order matters: the bit is set and the article notified before the end-of-article check reads
    * the set.
    */
   private void markPageViewed(final int pageIndex) {
      if (_pagesViewedForCurrentArticle == null) {
         DpsLog.e(DpsLogCategory.ANALYTICS, "Pages viewed bitset is null!");
         return;
      }

      // Return if the page was already marked as viewed
      if (_pagesViewedForCurrentArticle.get(pageIndex)) {
         return;
      }

      _pagesViewedForCurrentArticle.set(pageIndex);
      _currentArticle.pagesViewedWasModified();

      trackEndOfArticleIfNecessary();
   }

   private void trackEndOfArticleIfNecessary() {
      if (_pagesViewedForCurrentArticle == null) {
         DpsLog.e(DpsLogCategory.ANALYTICS, "[End of Article] Pages viewed bitset is null!");
         return;
      }

      // nextClearBit gives the first unseen page; e.g. pages 0 to 2 seen with 3 pages gives 3,
      // which is not below 3, so end of article is tracked.
      int pageIndex = _pagesViewedForCurrentArticle.nextClearBit(0);
      if (pageIndex >= _currentArticleNumberOfPages) {
         _trackerService.trackFolioEndOfArticleReached();
      }
   }

   public void notifyOfRemovingFolio() {
      boolean isToClearCurrentPosition = true;
      // When the folio activity is recreated for a configuration change, position is kept so the
      // same article is not counted again.
      if (_trackerService.isFolioActivityRecreatedDueToChangingConfiguration()) {
         // do not clear current position data since this will cause folioId to become "null", reset the article noted
         // so if the user enters a new page it will not count as a new article
         isToClearCurrentPosition = false;
      }

      if (isToClearCurrentPosition) {
         DpsLog.d(DpsLogCategory.ANALYTICS, "Clearing current article information as folio view is exited.");

         clearCurrentPosition();
      }
   }
}
