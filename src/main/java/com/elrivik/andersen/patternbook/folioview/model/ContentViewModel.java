/*
 * Base for view models that wrap one non-null model object and its article, giving subclasses a
 * shared read/write lock and an injected signal factory.
 */
package com.elrivik.andersen.patternbook.folioview.model;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

public abstract class ContentViewModel<T> {
    /**
     * Lets setters choose whether to fire their change signal.
     */
    public enum DispatchChange {
        YES,
        NO
    }

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _writeLock = _lock.writeLock();
    protected final Lock _readLock = _lock.readLock();

    public final T model;
    public final Article article;

    @Inject
    SignalFactory _signalFactory;

    public ContentViewModel(T model, Article article) {
        if (model == null) {
            throw new IllegalArgumentException("Overlay must not be null");
        }
        this.model = model;
        this.article = article;
        // Injection runs inside this constructor, so _signalFactory is already set when subclass
        // field initializers execute after super returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
}
