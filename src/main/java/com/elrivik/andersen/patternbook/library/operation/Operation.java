package com.elrivik.andersen.patternbook.library.operation;

import com.j256.ormlite.field.DatabaseField;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.library.operation.exceptions.OperationException;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Section;
import com.elrivik.andersen.patternbook.persistence.PostConstruct;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ModificationKey;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The purpose of an Operation is to provide tracking capabilities to a component that
 * wants to perform a longer task in a Thread. 
 * When used together with OperationManager and a valid ORMLite Database connection,
 * the task will be saved to a database enabling it to resume / retry if the application
 * closes.
 * 
 * The tracking capability include having multiple clients subscribe to events from an Operation,
 * or querying the state and progress of an operation.
 * 
 * Progress and state is provided through a Signal. 
 * 
 * When creating a custom Operation class make sure to override doWork()
 *  
 * A Cancelable operation should provide safe cleanup after a cancel or suspension
 * @see {@link Operation#checkForInterruption()}
 * 
 *
 */
@SuppressWarnings("rawtypes")
public class Operation<T> implements PostConstruct, Runnable
{
	static public class DoubleStartException extends Exception
	{
		private static final long serialVersionUID = 8758051277016709586L;

		public DoubleStartException(String message)
		{
			super(message);
		}
	};

	/**
	 * CancellationException to signal that the Operation was request to stop.
	 * Should not be considered an error state.
	 *
	 */
	static public class SuspensionException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	}
	
	static public class PausedException extends CancellationException
	{
		private static final long serialVersionUID = 1L;
	}
	
	@Inject BackgroundExecutor 	 _executor;
	@Inject OperationManager	 _operationManager;
	@Inject SignalFactory        _signalFactory;
	
	protected OperationOwner _owner;
	
	/** Signal Controller */
	private SignalFactory.SignalImpl<Operation<T>> _workDoneSignal;
	private SignalFactory.SignalImpl<Operation<T>> _removedSignal;
	private SignalFactory.SignalImpl<Operation<T>> _progressSignal;
	private SignalFactory.SignalImpl<Operation<T>> _stateChangeSignal;
	
	private CountDownLatch _latch = new CountDownLatch(1);
	protected AtomicBoolean _started = new AtomicBoolean(false);
	private boolean _hasPostConstructed = false;
	
	@DatabaseField(columnName = "id", id= true)
	private String 				_id 					= null;
	private Object				_stateLock				= new Object();
	@DatabaseField(columnName = "state")
	private OperationState 		_state 					= OperationState.INITIALIZED;
	private Throwable 					_throwable 				= null;	
	protected T 				_progress 				= null;
	@DatabaseField(columnName = "isCancelable")
	protected boolean 			_isCancelable 			= false;
	@DatabaseField(columnName = "isPausable")
	protected boolean 			_isPausable 			= false;
	@DatabaseField(columnName = "isDeterminate")
	protected boolean 			_isDeterminate 			= false;
	@DatabaseField(columnName = "isFailureTerminal")
	protected boolean 			_isFailureTerminal 		= true;
	@DatabaseField(columnName = "isStateChanging")
	private boolean 		    _isStateChanging		= false;
	protected ModificationKey   _key 					= null;
	
	
	protected final Object _idLock 					= new Object();
	protected final Object _throwableLock 			= new Object();
	protected final Object _progressLock 			= new Object();
	protected final Object _isFailureTerminalLock 	= new Object();
	
	public static Operation<?> getOperationById(OperationOwner opOwner, String id) throws SQLException
	{
		Operation<?> operation = null;
		if(opOwner instanceof Folio)
		{
			operation = FolioDownload.getDao().queryForId(id);
			if(operation != null)
			{
				return operation;
			}

			operation = FolioUpdate.getDao().queryForId(id);
			if(operation != null)
			{
				return operation;
			}

			operation = FolioArchive.getDao().queryForId(id);
			if(operation != null)
			{
				return operation;
			}

			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Folio [%s]", id);
		}
		else if(opOwner instanceof Section)
		{
			operation = SectionDownload.getDao().queryForId(id);
			if(operation != null)
			{
				return operation;
			}

			operation = SectionUpdate.getDao().queryForId(id);
			if(operation != null)
			{
				return operation;
			}
			DpsLog.w(DpsLogCategory.DATABASE, "Unable to load Operation associated with Section [%s]", id);
		}

		return null;
	}
	
	
	/** Constructor required by ormlite */
	public Operation()
	{}
	
	protected Operation(boolean isStateChanging)
	{
		_isStateChanging = isStateChanging;
	}
	
	@Override
	public void postConstruct() 
	{
		_hasPostConstructed = true;
		if(isActive()) setState(OperationState.PAUSED);
		
		_workDoneSignal   = _signalFactory.createSignal();
		_removedSignal    = _signalFactory.createSignal();
		_progressSignal   = _signalFactory.createSignal();
		_stateChangeSignal= _signalFactory.createSignal();
		
		_operationManager.registerOperation(this);
	}
	
	@Override
	public boolean shouldPostConstruct()
	{
		return !_hasPostConstructed;
	}

	
	/**
	 * Mark this Operation as performed toward OperationOwner
	 * @param o
	 */
	public void setOwner(OperationOwner o)
	{
		if(o != null)
		{
			_owner = o;
			_owner.registerOperation(this);
		}
	}
	
	/**
	 * Do some work in background, completion is reported by a listener
	 */
	public void start(Executor executor) throws DoubleStartException
	{
		if(_started.getAndSet(true))
		{
			throw new DoubleStartException("An Operation can't be started more than once");
		}
		executor.execute(this);
	}

	/**
	 * Do work, should only be called by the executor
	 */
	@Override
	public void run()
	{
		Thread thread 		  = Thread.currentThread();
		String originalName = thread.getName();
				
		thread.setName(getClass().getSimpleName() + "@" + Integer.toHexString(this.hashCode()));
		_started.set(true);
		
		try
		{
			if(!compareAndSetState(OperationState.INITIALIZED, OperationState.ACTIVE))
			{
				//We were interrupted before we started work
				checkForInterruption();
			}
			doWork();
			
			if(!compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED))
			{
				//We were interrupted just before completing
				checkForInterruption();
				compareAndSetState(OperationState.ACTIVE, OperationState.COMPLETED);
			}
		}
		catch(SuspensionException e)
		{
			setState(OperationState.SUSPENDED);
		}
		catch(CancellationException e)
		{
			setState(OperationState.CANCELLED);
		}
		catch(Throwable t)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, t);

			synchronized(_throwableLock)
			{
				_throwable = t;
			}
			setState(OperationState.FAILED);

			if(isFailureTerminal())
			{
				cleanUp();
			}
		}

		try
		{
			triggerCompletion(false);
		}
		catch(OperationException e)
		{
			DpsLog.e(DpsLogCategory.OPERATIONS, e);
		}
		
		//Reset thread name
		thread.setName(originalName);
	}
	
	@SuppressWarnings("uncheked")
	protected void triggerCompletion(boolean forceCompletion) throws OperationException
	{
		if(_started.getAndSet(false))
		{
			if(_latch.getCount() == 0)
			{
				throw new OperationException(ViewerExceptionCode.DOUBLE_COMPLETION, "triggerCompletion has already been called!");
			}

			_latch.countDown();
			_workDoneSignal.dispatch(this);
		}
		
		if(!forceCompletion && getState() == OperationState.FAILED)
		{
			if(!isFailureTerminal())
				return;
		}
		
		//Otherwise we are either:
		// successful, cancelled or failed&Terminal
		_owner.operationComplete(this);
		_operationManager.operationComplete(this);
		_removedSignal.dispatch(this);
    }
	
	/**
	 * Override this method to define the work of the operation
	 * This method will not be triggered more than once by normal use.
	 * @throws Throwable 
	 */
	protected void doWork() throws Throwable
	{
		/* DO WORK IN OVERRIDDEN VERSION */
	}
	
	/**
	 * Call this method at safe points of your operation to halt it if it was interrupted.
	 * 
	 * If this.suspend() or this.cancel() was issued the Exception thrown will be Suspension or Cancellation
	 * 
	 * If this.pause() was issued this blocks until the operation is resumed, or throws PausedException if throwOnPause is true
	 * @throws InterruptedException if waiting for resume was interrupted without a cancel or suspend
	 */
	protected synchronized void checkForInterruption(boolean throwOnPause) throws InterruptedException
	{
		if(wasInterrupted())
		{
			if(isPaused())
			{
				try
				{
					if(throwOnPause)
					{
						throw new PausedException();
					}
					else
					{
						waitForResume();
					}
				}
				catch(InterruptedException ie)
				{
					if(isCancelled())
					{
						cleanUp();
						throw new CancellationException();
					}

					if(isSuspended())
					{
						throw new SuspensionException();
					}
					throw ie;
				}
			}
			else if(isCancelled())
			{
				cleanUp();
				throw new CancellationException();
			}
			else
			{
				throw new SuspensionException();
			}
		}
	}
	
	protected void checkForInterruption() throws InterruptedException
	{
		checkForInterruption(false);
	}
	
	protected boolean wasInterrupted()
	{
		synchronized(_stateLock)
		{
			return _state == OperationState.PAUSED || _state == OperationState.CANCELLED || _state == OperationState.SUSPENDED;
		}
	}

	protected void waitForResume() throws InterruptedException
	{
		while(getState() == OperationState.PAUSED)
		{
			wait();
			synchronized(_stateLock)
			{
				if(_state == OperationState.CANCELLED || _state == OperationState.SUSPENDED)
				{
					throw new InterruptedException("Operation was halted via cancel or suspend");
				}
			}
		}
	}

	protected void updateProgress(T progress)
	{
		synchronized(_progressLock)
		{
			setProgress(progress);

			if(_progressSignal != null){
				_progressSignal.dispatch(this);
			}
		}
	}

	protected void setProgress(T progress)
	{
		synchronized(_progressLock)
		{
			_progress = progress;
		}
	}
	
	/**
	 * Override this method to do cleanup work,
	 * make sure the work here is fail safe and can be executed without side effects
	 */
	protected void cleanUp()
	{
	}
	

	/**
	 * Set the state to newState if current state is equal to target.
	 * @return true if current state was equal to target
	 */
	public boolean compareAndSetState(OperationState target, OperationState newState)
	{
		synchronized (_stateLock)
		{
			if(_state.equals(target))
			{
				setState(newState);
				return true;
			}
			return false;
		}
	}

	public boolean pause()
	{
		synchronized (_stateLock)
		{
			if(!_state.equals(OperationState.PAUSED) && 
			    _isPausable && 
			   (_state.equals(OperationState.ACTIVE) || _state.equals(OperationState.INITIALIZED)))
			{
				setState(OperationState.PAUSED);
				return true;
			}
			else if(_state.equals(OperationState.PAUSED))
			{
				return true;
			}
		}
		return false;
	}

	public boolean resume()
	{
		boolean resumed = false;
		synchronized (this)
		{
			synchronized (_stateLock)
			{
				if(_state.equals(OperationState.PAUSED))
				{
					setState(OperationState.ACTIVE);
					notifyAll();
					resumed = true;
				}
			}
		}
		
		if(!_started.get()){
			try
			{
				setState(OperationState.ACTIVE);
				_throwable = null;
				_latch     = new CountDownLatch(1);
				start(_executor);
				return true;
			}
			catch(DoubleStartException e)
			{
				DpsLog.w(DpsLogCategory.OPERATIONS, e, "Tried to start this operation [%s], but it was already started.", this);
			}
		}
		return resumed;
	}
	
	public boolean cancel()
	{
		if(!_isCancelable)
		{
			return false;
		}

		boolean wasFailed;
		boolean wasCancelled;
		synchronized (_stateLock)
		{
			wasFailed = _state == OperationState.FAILED;
			wasCancelled = _state == OperationState.CANCELLED;
			setState(OperationState.CANCELLED);
		}

		// A running operation notices the cancel itself; otherwise clean up and complete here
		if((_started.get() && !wasFailed) || wasCancelled)
		{
			synchronized (this)
			{
				notifyAll();
			}
		}
		else
		{
			cleanUp();
			try
			{
				triggerCompletion(true);
			}
			catch(OperationException e)
			{
				DpsLog.e(DpsLogCategory.OPERATIONS, e);
			}
		}

		return true;
	}
	
	public boolean suspend()
	{
		setState(OperationState.SUSPENDED);

		synchronized (this)
		{
			notifyAll();
		}

		// A running operation notices the suspend itself and completes on its worker
		if(!_started.get())
		{
			_executor.execute(new Runnable()
			{
				@Override
				public void run() {
					try
					{
						triggerCompletion(true);
					}
					catch(OperationException e)
					{
						DpsLog.e(DpsLogCategory.OPERATIONS, e);
					}
				}
			});
		}
		return true;
	}
	
	public String getId()
	{
		synchronized(_idLock)
		{
			return _id;
		}
	}
	
	public void setId(String id)
	{
		synchronized(_idLock)
		{
			_id = id;
		}
	}
	
	public OperationOwner getOwner()
	{
		return _owner;
	}
	
	public OperationState getState()
	{
		synchronized (_stateLock)
		{
			return _state;
		}
	}
	
	protected OperationState setState(OperationState state)
	{
		synchronized (_stateLock)
		{
			OperationState old = _state;
			if(!_state.equals(state)){
				_state = state;
				if(_stateChangeSignal != null){
					_stateChangeSignal.dispatch(this);
				}
			}
			return old;
		}
	}

	public boolean isActive()
	{
		return getState() == OperationState.ACTIVE;
	}
	
	public boolean isCancelled()
	{
		return getState() == OperationState.CANCELLED;
	}
	
	public boolean isPaused()
	{
		return getState() == OperationState.PAUSED;
	}

	public boolean isSuspended()
	{
		return getState() == OperationState.SUSPENDED;
	}

	/**
	 * Quick Method to check if Operation has reached COMPLETED or a later state
	 */
	public boolean isDone()
	{
		return getState().compareTo(OperationState.COMPLETED) >= 0;
	}

	public boolean isCancelable()
	{
		return _isCancelable;
	}

	public boolean isPausable()
	{
		return _isPausable;
	}

	public boolean isDeterminate()
	{
		return _isDeterminate;
	}

	public boolean isFailureTerminal()
	{
		synchronized(_isFailureTerminalLock)
		{
			return _isFailureTerminal;
		}
	}
	
	public T getProgress()
	{
		synchronized(_progressLock)
		{
			return _progress;
		}
	}
	
	public Throwable getThrowable()
	{
		synchronized(_throwableLock)
		{
			return _throwable;
		}
	}

	public boolean isStateChanging()
	{
		return _isStateChanging;
	}

	/**
	 * Use Me to wait for an operation to be done, use isDone() or getThrowable() to see if it succeeded 
	 */
	public Signal<Operation<T>> getWorkDoneSignal(){
		return _workDoneSignal;
	}

	/**
	 * Use Me to listen for changes in state. 
	 */
	public Signal<Operation<T>> getStateChangeSignal(){
		return _stateChangeSignal;
	}

	/**
	 * Use Me to wait for the removal of an Operation. 
	 */
	public Signal<Operation<T>> getRemovedSignal(){
		return _removedSignal;
	}

	/**
	 * Use Me to listen for any progress signaled.
	 */
	public Signal<Operation<T>> getProgressSignal(){
		return _progressSignal;
	}
	
	/**
	 * Stores the ModificationKey associated with this operation.
	 */
	public void provideKey(ModificationKey key)
	{
		_key = key;
	}
}
