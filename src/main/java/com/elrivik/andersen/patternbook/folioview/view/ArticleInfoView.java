/*
 * A layout that shows an article's kicker, title, author and description, plus a status line and a
 * progress bar for the article's download. setArticle binds the text and hooks up any download
 * already running. setDistanceFromFocusArticle(0) schedules _dwellingRunnable on the injected
 * executor, and any other distance tears everything down through removeContent. The runnable and
 * the signal handlers may run off the UI thread, so they change the status text only through
 * post(). The handlers are kept as fields so that the same instances can be removed later. That
 * means every add in addSignalHandlers needs a matching remove in removeSignalHandlers.
 */
package com.elrivik.andersen.patternbook.folioview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adobe.widget.ProgressBar;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.ViewerException;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioDownloadProgress;
import com.elrivik.andersen.patternbook.library.operation.Operation;
import com.elrivik.andersen.patternbook.library.operation.OperationState;
import com.elrivik.andersen.patternbook.library.operation.PartDownload;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.PropertyChange;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.AlertUtils;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

public class ArticleInfoView extends LinearLayout {

    @Inject
    ScheduledExecutorService _executor;
    /**
     * Holds the last scheduled dwelling task so that removeContent can cancel it.
     */
    ScheduledFuture<?> _future;
    @Inject
    AlertUtils _alertUtils;
    /**
     * Field initializers run after the LinearLayout constructor, so getResources() is already
     * available here.
     */
    final String WAITING_TO_DOWNLOAD = getResources().getString(R.string.article_download_ready);
    final String INITIALIZE_DOWNLOAD = getResources().getString(R.string.article_download_init);
    private final DpsLogCategory LOG_CAT = DpsLogCategory.FOLIO_VIEW;
    private Article _article;
    private TextView _downloadState;
    private ProgressBar _progressBar;
    /**
     * The last percentage shown; the progress handler redraws only when the computed value differs
     * from it.
     */
    private int _downloadPercent = 0;
    /**
     * Runs on the executor 300 ms after the view becomes the focus article. It subscribes to
     * article changes before reading the current operation, so an operation that starts in between
     * still reaches _articleChangeHandler.
     */
    Runnable _dwellingRunnable = new Runnable() {
        @Override
        public void run() {
            _article.getChangedSignal().add(_articleChangeHandler);
            Operation articleOp = _article.getCurrentStateChangingOperation();
            // A live article download makes the change listener unnecessary, so it is removed and
            // the download's own signals are used instead. The current state is dispatched at once
            // so that an existing failure is shown immediately.
            if (articleOp instanceof PartDownload && !articleOp.isSuspended() && !articleOp.isCancelled()) {
                _article.getChangedSignal().remove(_articleChangeHandler);
                PartDownload articleDownload = (PartDownload) articleOp;
                addSignalHandlers(articleDownload);
                _articleDownloadStateChangeHandler.onDispatch(articleDownload);
            } else {
                // With no usable article download, the view shows the waiting text and keeps
                // _articleChangeHandler registered until one appears.
                post(new Runnable() {
                    @Override
                    public void run() {
                        _downloadState.setText(WAITING_TO_DOWNLOAD);
                        _downloadState.setVisibility(View.VISIBLE);
                    }
                });
            }

            final Operation folioOp = _article.getFolio().getCurrentStateChangingOperation();
            // An ongoing folio download is asked to move this article ahead and is watched for
            // failure.
            if (folioOp instanceof FolioDownload) {
                ((FolioDownload) folioOp).getWorkDoneSignal().add(_folioDownloadDoneHandler);
                ((FolioDownload) folioOp).prioritizeArticle(_article);
                // A paused or failed folio download is resumed only through the metered-connection
                // warning: the first callback resumes it and the second hides the status text.
                if (folioOp.getState() == OperationState.PAUSED || folioOp.getState() == OperationState.FAILED) {
                    _alertUtils.warnUserIfMeteredConnectionBeforeDownload(new Runnable() {
                        @Override
                        public void run() {
                            folioOp.resume();
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            _downloadState.setVisibility(View.INVISIBLE);
                        }
                    });
                }
            } else {
                DpsLog.e(LOG_CAT, "Folio download cannot be null unless ArticleInfoView is alive. %s, %s", _article.getId(), folioOp);
            }
        }
    };
    private final Signal.Handler<Operation<FolioDownloadProgress>> _folioDownloadDoneHandler = new Signal.Handler<Operation<FolioDownloadProgress>>() {
        @Override
        public void onDispatch(final Operation<FolioDownloadProgress> fodOp) {
            // Only failures whose cause is a ViewerException with a non-null user-facing message
            // change the status text; every other state is ignored.
            if (fodOp.getState() == OperationState.FAILED) {
                Throwable throwable = fodOp.getThrowable();
                if (throwable instanceof ViewerException) {
                    final String stateMsg = ((ViewerException) throwable).getUserFacingErrorMessage();
                    if (stateMsg != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                _downloadState.setText(stateMsg);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }
        }
    };
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(final Operation<PartDownload.Progress> artOp) {
            PartDownload.Progress progress = artOp.getProgress();
            // The product is computed in long before dividing, so large byte counts do not
            // overflow; for example, 512,000 of 2,048,000 bytes gives 51,200,000 / 2,048,000 = 25.
            int downloadProgPercent = (int) (progress.getBytesDownloaded() * 100L / progress.getTotalBytes());

            // Repeated signals with the same percentage do nothing; a fresh download at 0% that is
            // replayed from initContentView also does nothing.
            if (downloadProgPercent != _downloadPercent) {
                // The status text is swapped for the bar on the first non-zero update, or whenever
                // the text is showing, such as after a waiting or error message.
                if (_downloadPercent == 0 || _downloadState.getVisibility() == View.VISIBLE) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            _downloadState.setVisibility(INVISIBLE);
                            _progressBar.setVisibility(VISIBLE);
                        }
                    });
                }

                _downloadPercent = downloadProgPercent;

                // the bar turns indeterminate once the download reaches 100%
                if (downloadProgPercent < 100) {
                    _progressBar.setIndeterminate(false);
                    _progressBar.setProgress(downloadProgPercent);
                } else {
                    _progressBar.setIndeterminate(true);
                }
            }
        }
    };
    private final Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadStateChangeHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            // Every state change is logged, but only FAILED with a ViewerException cause puts the
            // exception's user-facing message into the status text.
            DpsLog.d(LOG_CAT, "article (%s) download state is %s", _article, operation.getState().toString());
            if (operation.getState() == OperationState.FAILED) {
                Throwable throwable = operation.getThrowable();
                if (throwable instanceof ViewerException) {
                    final String errorMsg = ((ViewerException) throwable).getUserFacingErrorMessage();

                    post(new Runnable() {
                        @Override
                        public void run() {
                            _downloadState.setText(errorMsg);
                            _downloadState.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };
    /**
     * Fires when the article download is removed. It detaches all three download handlers and
     * stops watching the folio download's failures for this article.
     */
    private Signal.Handler<Operation<PartDownload.Progress>> _articleDownloadDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            removeSignalHandlers((PartDownload) operation);
            DpsLog.d(LOG_CAT, "article (%s) download is done", _article);
            Folio folio = _article.getFolio();
            if (folio != null) {
                Operation folioOp = folio.getCurrentStateChangingOperation();
                if (folioOp instanceof BaseFolioDownload) {
                    ((BaseFolioDownload) folioOp).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
                }
            }
        }
    };
    /**
     * One-shot listener: it waits for the article's currentStateChangingOperation to become a
     * PartDownload, then hooks that download, shows the initializing text and unsubscribes itself.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> propertyChanges) {
            for (PropertyChange<Article> propertyChange : propertyChanges) {
                if (propertyChange.getPropertyName().equals("currentStateChangingOperation")) {
                    Operation articleOp = (Operation) propertyChange.getNewValue();
                    if (articleOp instanceof PartDownload) {
                        addSignalHandlers((PartDownload) articleOp);
                        post(new Runnable() {
                            @Override
                            public void run() {
                                _downloadState.setText(INITIALIZE_DOWNLOAD);
                                _downloadState.setVisibility(View.VISIBLE);
                            }
                        });
                        _article.getChangedSignal().remove(_articleChangeHandler);
                        DpsLog.d(LOG_CAT, "article (%s) download operation is initiated.", _article);
                    }
                }
            }
        }
    };

    /**
     * Both constructors take attributes for inflation, and both inject right after super so that
     * the executor and alert helper exist before setArticle is called.
     */
    public ArticleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bootstrapInjection(context);
    }

    public ArticleInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bootstrapInjection(context);
    }

    /**
     * This requires the application context to be a MainApplication.
     */
    private void bootstrapInjection(Context context) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
    }


    /**
     * Must be called after the child views are inflated, because initContentView looks them up. It
     * must also be called before removeContent or setDistanceFromFocusArticle, since both
     * dereference _article.
     */
    public void setArticle(Article article) {
        _article = article;
        initContentView();
    }

    private void initContentView() {
        _downloadState = (TextView) findViewById(R.id.text_briefing_status);
        _progressBar = (ProgressBar) findViewById(R.id.progress_bar_briefing);

        ((TextView) findViewById(R.id.text_briefing_kicker)).setText(_article.getKicker());
        ((TextView) findViewById(R.id.text_briefing_title)).setText(_article.getTitle());
        ((TextView) findViewById(R.id.text_briefing_author)).setText(_article.getAuthor());
        ((TextView) findViewById(R.id.text_briefing_description)).setText(_article.getDescription());

        // An article that is already downloading gets its handlers attached now, and its state and
        // progress are replayed so the view shows them without waiting for the next signal.
        Operation articleDownload = _article.getCurrentStateChangingOperation();
        if (articleDownload instanceof PartDownload) {
            addSignalHandlers((PartDownload) articleDownload);
            _articleDownloadStateChangeHandler.onDispatch((PartDownload) articleDownload);
            _articleDownloadProgressHandler.onDispatch((PartDownload) articleDownload);
        }

        DpsLog.d(LOG_CAT, "==============================================");
        DpsLog.d(LOG_CAT, "| article: %s", _article);
        DpsLog.d(LOG_CAT, "| kicker: %s", _article.getKicker());
        DpsLog.d(LOG_CAT, "| title: %s", _article.getTitle());
        DpsLog.d(LOG_CAT, "| author: %s", _article.getAuthor());
        DpsLog.d(LOG_CAT, "| desc: %s", _article.getDescription());
        DpsLog.d(LOG_CAT, "==============================================");
    }

    /**
     * Undoes all the registrations made by initContentView, _dwellingRunnable and
     * setDistanceFromFocusArticle. It does not reset the text or the progress bar.
     */
    public void removeContent() {
        if (_future != null) {
            // Passing false lets a dwelling task that is already running finish instead of
            // interrupting it.
            _future.cancel(false);
        }

        Operation articleDownload = _article.getCurrentStateChangingOperation();
        if (articleDownload instanceof PartDownload) {
            removeSignalHandlers((PartDownload) articleDownload);
        }

        _article.getChangedSignal().remove(_articleChangeHandler);
        Folio folio = _article.getFolio();
        if (folio != null) {
            Operation folioOp = folio.getCurrentStateChangingOperation();
            if (folioOp instanceof FolioDownload) {
                ((FolioDownload) folioOp).getWorkDoneSignal().remove(_folioDownloadDoneHandler);
            }
        }
    }

    /**
     * When this view is the focus article (distance 0), schedules the dwelling
     * task after 300 ms and listens to a running article download.
     * Otherwise cancels the task and stops listening to the download.
     */
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle) {
        if (distanceFromFocusArticle == 0) {
            // The download handlers are attached right away, so progress shows during the 300 ms
            // before the dwelling task runs.
            _future = _executor.schedule(_dwellingRunnable, 300, TimeUnit.MILLISECONDS);
            Operation articleDownload = _article.getCurrentStateChangingOperation();

            if (articleDownload instanceof PartDownload) {
                addSignalHandlers((PartDownload) articleDownload);
            }
        } else {
            removeContent();
        }
    }

    private void addSignalHandlers(PartDownload articleDownload) {
        articleDownload.getStateChangeSignal().add(_articleDownloadStateChangeHandler);
        articleDownload.getProgressSignal().add(_articleDownloadProgressHandler);
        articleDownload.getRemovedSignal().add(_articleDownloadDoneHandler);
    }

    private void removeSignalHandlers(PartDownload articleDownload) {
        articleDownload.getStateChangeSignal().remove(_articleDownloadStateChangeHandler);
        articleDownload.getProgressSignal().remove(_articleDownloadProgressHandler);
        articleDownload.getRemovedSignal().remove(_articleDownloadDoneHandler);
    }
}
