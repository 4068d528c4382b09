/*
 * Parses a folio's articles one at a time, in an order that favours articles near the reader's
 * current focus. doWork builds a priority queue ordered by WindowThenRemainderOrder and polls it
 * on the worker thread. Articles that are not yet installed get a change handler, which puts them
 * back in the queue once installed or once their part download is removed. A scroll-position
 * change sets a flag under _lock, and the loop then rebuilds the queue around the new focus index.
 * The worker waits on _lock when the queue is empty but articles are still pending; the install
 * handlers, cancel and suspend notify it, and the finally block detaches every handler.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.model.ScrollPosition;
import com.elrivik.andersen.patternbook.signal.ChangeSignalMessage;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.collection.SignalingList;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

/**
 * Parse a folio's articles, prioritizing work.
 */
public class FolioParse extends Operation<FolioParse.Progress>
{
    @Inject
    OperationFactory _operationFactory;

    /**
     * Guards replacement of _articleQueue, the reprioritize flag and the wait/notify handshake
     * between the worker loop and the signal handlers.
     */
    private final Object _lock = new Object();
    private final Folio _folio;
    /**
     * Set by the scroll handler and cleared by the worker loop, which then rebuilds the queue
     * around _currentArticleIndex.
     */
    private boolean _needToReprioritize = false;
    /**
     * Volatile because the scroll handler writes it while the worker thread reads it for logging
     * and reprioritizing.
     */
    private volatile int _currentArticleIndex;
    /**
     * Null until doWork builds it, and stays null for a folio with no articles. Reprioritizing
     * swaps in a new instance under _lock, so handlers that add under the same lock always reach
     * the current queue.
     */
    PriorityBlockingQueue<Article> _articleQueue = null;
    /**
     * Articles waiting for an isInstalled change. The loop keeps running while this set is
     * non-empty even if the queue is empty. It is a synchronized set because handlers remove
     * entries from their own threads.
     */
    private Set<Article> _needToBeInstalled = Collections.synchronizedSet(new HashSet<Article>());

    public FolioParse(Folio folio, int initialArticleIndex)
    {
        super(false);

        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;

        _folio = folio;
        _currentArticleIndex = initialArticleIndex;

        setOwner(_folio);
    }

    public String getFolioId()
    {
        return _folio.getId();
    }

    @Override
    public void doWork() throws Throwable
    {
        final boolean isRightToLeft = _folio.isRightBinding();

        synchronized( _lock )
        {
            // Returns null when the folio has no articles; otherwise the focus index is clamped
            // into the article range.
            _articleQueue = buildPrioritizedArticleList(_folio.getArticles(), _currentArticleIndex, isRightToLeft);
        }

        if (_articleQueue == null)
        {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Folio parse with no articles is meaningless. Aborting.");
            return;
        }

        try
        {
            // The scroll handler is registered only after the queue exists, because the loop is
            // what consumes the flag it sets.
            _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Starting parse of %d articles, current article index = %d",
                    _articleQueue.size(), _currentArticleIndex);

            boolean shouldWaitOnCountdownLatch = false;

            // An empty queue with pending installs keeps the loop alive, so the worker can wait
            // below until a handler re-queues an article.
            while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
            {
                checkForInterruption(true);

                synchronized( _lock )
                {
                    if (_needToReprioritize)
                    {
                        _needToReprioritize = false;

                        // Once the worker has waited for installs, or when at most one article is
                        // left, reordering is skipped. The continue re-checks the loop condition
                        // without polling this round.
                        if (shouldWaitOnCountdownLatch || _articleQueue.size() <= 1)
                        {
                            continue;
                        }

                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: Reprioritizing parse of %d articles, current article index = %d",
                                _articleQueue.size(), _currentArticleIndex);
                        // drainTo moves every remaining article into a new queue ordered around
                        // the new focus. The field is reassigned under _lock, so handlers add to
                        // the new queue.
                        _articleQueue = reprioritizeArticleList(_articleQueue, _currentArticleIndex, isRightToLeft);
                    }
                }

                // Polled outside the lock; null means every remaining article is still waiting to
                // be installed.
                Article nextArticle = _articleQueue.poll();

                if (nextArticle == null)
                {
                    synchronized (_lock)
                    {
                        // The loop guards against spurious wakeups. It ends when a handler adds an
                        // article, or when cancel or suspend notify after moving the state away
                        // from ACTIVE.
                        while (_articleQueue.size() == 0 && getState().equals(OperationState.ACTIVE))
                            _lock.wait();

                        // Stays true for the rest of the run, so later scroll changes no longer
                        // reorder the queue.
                        shouldWaitOnCountdownLatch = true;
                    }
                }
                else if (!nextArticle.isArticleManifestLoaded())
                {
                    // Articles whose manifest is already loaded are dropped without work. An
                    // article is parsed at once only when it is installed and a new state-changing
                    // operation is allowed.
                    if (nextArticle.isInstalled() && nextArticle.isNewStateChangingOperationAllowed())
                    {
                        parseArticle(nextArticle);
                    }
                    else
                    {
                        // Subscribing before re-checking means an install that finishes between
                        // the first check and the subscription is not missed. If the re-check
                        // passes, the handler is removed and the article is parsed here.
                        addSignalHandler(nextArticle);

                        if (nextArticle.isInstalled() && nextArticle.isNewStateChangingOperationAllowed())
                        {
                            removeSignalHandler(nextArticle);
                            parseArticle(nextArticle);
                        }
                    }
                }
            }
        }
        catch (Throwable t)
        {
            if (t instanceof CancellationException)
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation cancelled.");
            else if (t instanceof SuspensionException)
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "FolioParse operation suspended.");
            // Rethrown unchanged after logging, so the failure still propagates out of doWork.
            throw t;
        }
        finally
        {
            // Runs on success, error, cancel or suspend, so no handler can touch the queue or the
            // pending set after doWork returns.
            _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);

            synchronized ( _lock )
            {
                for (Article article : _needToBeInstalled)
                {
                    article.getChangedSignal().remove(_changeHandler);
                }

                _needToBeInstalled.clear();
            }
        }

        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
    }

    @Override
    public boolean cancel()
    {
        boolean cancelled = false;

        // Notifies only when the base cancel succeeded, waking the worker from _lock.wait so it
        // sees the state is no longer ACTIVE.
        if (super.cancel())
        {
            synchronized( _lock )
            {
                _lock.notify();
                cancelled = true;
            }
        }

        return cancelled;
    }

    @Override
    public boolean suspend()
    {
        boolean paused = false;

        if (super.suspend())
        {
            // wake the thread waiting on the lock
            // to allow it to exit doWork
            synchronized( _lock )
            {
                _lock.notify();
                paused = true;
            }
        }

        return paused;
    }

    /**
     * Progress report carrying the article that was just parsed, passed to updateProgress.
     */
    public static final class Progress
    {
        private Article _article;

        Progress(Article article)
        {
            _article = article;
        }
    }

    /**
     * Marks the queue for reprioritizing only when the focus index actually changes, so repeated
     * events for the same article cause no rebuild.
     */
    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler =
            new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message)
        {
            ScrollPosition scrollPosition = message.getNewValue();

            int newCurrentArticleIndex = scrollPosition.getFocusIndex();
            synchronized( _lock )
            {
                if (_currentArticleIndex != newCurrentArticleIndex)
                {
                    _currentArticleIndex = newCurrentArticleIndex;
                    _needToReprioritize = true;
                }
            }
        }
    };

    /**
     * Reacts only to the "isInstalled" property once it is true. If a state-changing operation is
     * still attached, queueing waits for that operation's removal signal; otherwise the article is
     * queued, unsubscribed and the worker is woken.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> propertyChanges)
        {
            for (PropertyChange<Article> propertyChange : propertyChanges)
            {
                if (propertyChange.getPropertyName().equals("isInstalled"))
                {
                    Article article = propertyChange.getChangedObject();

                    if (article.isInstalled())
                    {
                        // Wait for the part download to be removed before queueing the article
                        if (article.getCurrentStateChangingOperation() != null)
                        {
                            // The cast requires the attached operation to be a PartDownload; any
                            // other type throws ClassCastException here. addOnce fires the done
                            // handler a single time.
                            PartDownload partDownloadOperation = (PartDownload)article.getCurrentStateChangingOperation();
                            partDownloadOperation.getRemovedSignal().addOnce(_partDownloadDoneHandler);
                        }
                        else
                        {
                            synchronized( _lock )
                            {
                                _articleQueue.add(article);
                                // Removing the article from _needToBeInstalled shifts it to the
                                // queue side of the loop condition.
                                removeSignalHandler(article);
                                _lock.notify();
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Fires when the part download is removed. Its owner must be an Article. If the article is
     * still not installed, it stays in _needToBeInstalled with its change handler attached.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler =
            new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> partDownloadOperation)
        {
            Article article = (Article) partDownloadOperation.getOwner();

            // queue the article for parsing once it is installed
            if (article.isInstalled())
            {
                synchronized(_lock)
                {
                    _articleQueue.add(article);
                    removeSignalHandler(article);
                    _lock.notify();
                }
            }
        }
    };

    /**
     * Runs an ArticleParse synchronously on the worker thread and rethrows whatever throwable it
     * recorded. It then requires the article's orientations to match the folio's, and reports
     * progress only after both checks pass.
     */
    private void parseArticle(Article article) throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: About to parse %d (%s)", article.getIndex(), article.getId());

        ArticleParse articleParse = _operationFactory.createArticleParse(article, _folio.isRightBinding());
        articleParse.run();

        Throwable throwable = articleParse.getThrowable();
        if (throwable != null)
        {
            // bubble up this error so we can handle it properly at a higher level
            throw throwable;
        }

        // every article must support the folio's orientations
        if (_folio.getSupportedOrientations() != article.getOrientations())
        {
            throw new IllegalStateException("Folio contains articles that do not support all of the folio's orientations!");
        }

        updateProgress(new Progress(article));
    }

    /**
     * Tracking the article and subscribing together keeps _needToBeInstalled in step with the
     * attached handlers; removeSignalHandler undoes both.
     */
    private void addSignalHandler(Article article)
    {
        _needToBeInstalled.add(article);
        article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandler(Article article)
    {
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);

    }

    /**
     * Orders articles so the focus article comes first. When the focus is above 0, articles within
     * 3 of it come next, nearest first. Then forward articles come before backward ones, nearest
     * first. Example with focus 5, left-to-right: 5, then 6 before 4, then 8 before 2 (both
     * distance 3), then 9 before 1. With focus 0 there is no window, so order is ascending index.
     */
    private static final class WindowThenRemainderOrder implements Comparator<Article>
    {
        final int _initialArticleIndex;
        final boolean _isRightToLeft;

        WindowThenRemainderOrder(int initialArticleIndex, boolean isRightToLeft)
        {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightToLeft;
        }

        @Override
        public int compare(Article lhs, Article rhs)
        {
            // The -1 default is what is returned when lhs is the focus article.
            int result = -1;

            int leftArticleIndex = lhs.getIndex();
            if (leftArticleIndex == _initialArticleIndex)
            {
                return result;
            }

            int rightArticleIndex = rhs.getIndex();
            if (rightArticleIndex == _initialArticleIndex)
            {
                result = 1;
                return result;
            }

            int leftDistance = Math.abs(leftArticleIndex - _initialArticleIndex);
            int rightDistance = Math.abs(rightArticleIndex - _initialArticleIndex);

            boolean isLeftForward = leftArticleIndex > _initialArticleIndex;
            boolean isRightForward = rightArticleIndex > _initialArticleIndex;


            // favour the items within the immediate sliding window range
            final int SLIDING_WINDOW_RANGE = 3;
            boolean isLeftWithinCurrentFocusSlidingWindow = false;
            boolean isRightWithinCurrentFocusSlidingWindow = false;

            // A focus of 0 disables the window, leaving only the forward/backward and distance
            // rules.
            boolean hasAutoFocus = _initialArticleIndex > 0;
            if (hasAutoFocus)
            {
                isLeftWithinCurrentFocusSlidingWindow = leftDistance <= SLIDING_WINDOW_RANGE;
                isRightWithinCurrentFocusSlidingWindow = rightDistance <= SLIDING_WINDOW_RANGE;
            }

            if (isLeftWithinCurrentFocusSlidingWindow && isRightWithinCurrentFocusSlidingWindow)
            {
                // On the same side, the nearer article wins; equal distance on the same side means
                // the same index, which yields 1.
                if (isLeftForward == isRightForward)
                {
                    if (leftDistance < rightDistance)
                    {
                        result = -1;
                    }
                    else
                    {
                        result = 1;
                    }
                }
                else if (_isRightToLeft)
                {
                    // Right-to-left folios put the backward article first inside the window; for
                    // example, with focus 5, 4 precedes 6.
                    int i = isLeftForward ? 1 : -1;
                    result = i;
                }
                else
                {
                    // Left-to-right folios put the forward article first inside the window.
                    int i = isLeftForward ? -1 : 1;
                    result = i;
                }
            }
            else if (isLeftWithinCurrentFocusSlidingWindow)
            {
                result = -1;
            }
            else if (isRightWithinCurrentFocusSlidingWindow)
            {
                result = 1;
            }
            else if (isLeftForward && !isRightForward)
            {
                // left side is ahead
                result = -1;
            }
            else if (!isLeftForward && isRightForward)
            {
                // right side is ahead
                result = 1;
            }
            // left and right are both ahead or both are behind
            else if (_isRightToLeft)
            {
                // Both outside the window and on the same side, so the nearer article comes first.
                int i = leftDistance < rightDistance ? -1 : 1;
                result = i;
            }
            else
            {
                int i = leftDistance < rightDistance ? -1 : 1;
                result = i;
            }

            return result;
        }
    }

    /**
     * Returns null for an empty list, which doWork treats as nothing to parse. The focus index is
     * clamped into range, so 12 becomes 9 for ten articles and -1 becomes 0.
     */
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(SignalingList<Article> articlesList, int currentArticleIndex, boolean isRightToLeft)
    {
        PriorityBlockingQueue<Article> articleQueue = null;

        int initialCapacity = articlesList.size();
        if (initialCapacity >= 1)
        {
            int focusIndex = Math.max(0, Math.min(currentArticleIndex, initialCapacity - 1));
            Comparator<Article> comparator = new WindowThenRemainderOrder(focusIndex, isRightToLeft);
            articleQueue = new PriorityBlockingQueue<Article>(initialCapacity, comparator);

            for (int i = 0; i < initialCapacity; i++)
            {
                Article article = articlesList.get(i);
                articleQueue.add(article);
            }
        }

        return articleQueue;
    }

    /**
     * drainTo empties oldQueue into the new queue, whose comparator uses the new focus. The index
     * is not clamped here.
     */
    static PriorityBlockingQueue<Article> reprioritizeArticleList(PriorityBlockingQueue<Article> oldQueue, int currentArticleIndex, boolean isRightToLeft)
    {
        int initialCapacity = oldQueue.size();
        Comparator<Article> comparator = new WindowThenRemainderOrder(currentArticleIndex, isRightToLeft);
        PriorityBlockingQueue<Article> newQueue = new PriorityBlockingQueue<Article>(initialCapacity, comparator);
        oldQueue.drainTo(newQueue);

        return newQueue;
    }
}
