/*
 * Tracks the operations that are currently registered, keyed by id, and hands out ids to
 * operations that arrive without one. Registration and completion take the write lock, so map
 * changes and id generation never overlap. Ids come from a UUID request kept running on the
 * background executor. The constructor starts the first request and each id taken starts the next,
 * so a registration may find one ready instead of waiting for it.
 */
package com.elrivik.andersen.patternbook.library.operation;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap;
import com.elrivik.andersen.patternbook.signal.collection.SignalingMap;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class OperationManager
{
    private ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    private Lock _readLock = _lock.readLock();
    private Lock _writeLock = _lock.writeLock();
    /**
     * The key is the operation id; a second registration with the same id replaces the earlier
     * entry.
     */
    private SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
    private FutureTask<String> _uuidRequest = null;
    private Callable<String> _uuidCallable = new Callable<String>() {
        @Override
        public String call() throws Exception
        {
            // Ids have the form Native- followed by the 36-character random UUID text.
            return "Native-" + UUID.randomUUID();
        }
    };

    BackgroundExecutor _executor;


    @Inject
    public OperationManager(BackgroundExecutor executor)
    {
        _executor = executor;

        // Begin requesting a UUID in the background so that one is
        // always available.
        _uuidRequest = new FutureTask<String>(_uuidCallable);
        _executor.execute(_uuidRequest);
    }

    public SignalingMap<String, Operation<?>> getCurrentOperations()
    {
        _readLock.lock();

        try
        {
            return _currentOperations;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    void registerOperation(Operation<?> operation)
    {
        _writeLock.lock();

        try
        {
            // Only null ids are replaced; an id set by the caller is kept as given.
            if (operation.getId() == null)
            {
                try
                {
                    operation.setId(generateOperationId());
                }
                catch (final InterruptedException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS,
                            e,
                            "Unexpected InterruptionException when generating Operation ID");
                }
                catch (final ExecutionException e)
                {
                    DpsLog.e(DpsLogCategory.OPERATIONS,
                            e,
                            "Unexpected ExecutionException when generating Operation ID");
                }
            }

            _currentOperations.put(operation.getId(), operation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    void operationComplete(Operation<?> operation)
    {
        _writeLock.lock();

        try
        {
            _currentOperations.remove(operation.getId());
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    private String generateOperationId() throws InterruptedException,
            ExecutionException
    {
        try
        {
            // Blocks until the background UUID is ready; a failure inside the callable surfaces
            // here as ExecutionException.
            final String result = _uuidRequest.get();
            return result;
        }
        finally
        {
            // This runs in finally, so a new request is queued even when get throws and the next
            // caller always has something to wait on. The write lock held by registerOperation
            // keeps two callers from swapping the field at once.
            _uuidRequest = new FutureTask<String>(_uuidCallable);
            _executor.execute(_uuidRequest);
        }
    }
}
