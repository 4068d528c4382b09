/*
 * Wires overlay views in an article to each other and runs their actions. Registered views are
 * kept in a map keyed by overlay id plus article index. When a view registers, each binding it
 * declares is hooked up to its target view. A match binding listens for the target's property
 * changes and reports whether a value matched; an on-event binding listens for the target's events
 * and schedules an action task. A binding whose target is not yet registered is parked and
 * replayed when that target registers. Pausing the folio activity cancels tasks and blocks
 * scheduling until resume, while destroying it or changing the folio clears all state.
 */
package com.elrivik.andersen.patternbook.content.overlays.binding;

import android.app.Activity;
import android.view.View;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.content.overlays.IOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.binding.IBindableOverlayView.Event;
import com.elrivik.andersen.patternbook.content.overlays.binding.IBindableOverlayView.PropertyChange;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.BaseOverlayAction;
import com.elrivik.andersen.patternbook.foliomodel.BindableOverlay;
import com.elrivik.andersen.patternbook.foliomodel.IOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.MatchOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

// Main binding and action runner
@Singleton
public class OverlayBindingActionService
{
	// Overlay
	public static class OverlayHashKey
	{
		/**
		 * Holds "id@articleIndex" from makeId; for example, overlay "btn1" in the article with
		 * index 3 gives "btn1@3". equals and hashCode use this string, so separately built keys
		 * find the same map entry.
		 */
		private final String _key;
		
		public OverlayHashKey(Article article, Overlay overlay)
		{
			_key = makeId(article, overlay.id);
		}
		
		public OverlayHashKey(Article article, String overlayId)
		{
			_key = makeId(article, overlayId);
		}
		
		@Override
		public int hashCode()
		{
			return _key.hashCode();
		}
		
		@Override
		public boolean equals(Object object)
		{
			return object instanceof OverlayHashKey 
				? _key.equals(((OverlayHashKey) object)._key)
				: false;
		}
		
		@Override
		public String toString()
		{
			return _key;
		}
	}
	
	// Services
	private final OverlayActionTaskScheduler _taskScheduler;

	@Inject ActivityLifecycleService _activityLifecycleService;
	
	// Methods
	@Inject
	public OverlayBindingActionService(BackgroundExecutor executor)
	{
		// The package-private constructor below lets a caller supply its own scheduler.
		this(new OverlayActionTaskScheduler(executor, 10));
	}
	
	OverlayBindingActionService(OverlayActionTaskScheduler taskScheduler)
	{
		// Injects itself from the application graph first, so that _activityLifecycleService is
		// set before the three subscriptions below use it.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_taskScheduler = taskScheduler;
		_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
		_activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
		_activityLifecycleService.getActivityResumedSignal().add(_activityResumedHandler);
	}
	
	public void setCurrentFolio(Folio folio)
	{
		// Compares by reference, so passing the current folio again keeps every registration; a
		// different folio, or null, clears them.
		if (folio != _currentFolio)
		{
			_currentFolio = folio;
			reset();
		}
	}
	
	public void registerOverlay(Article article, Overlay overlayData, View view)
	{
		if (view instanceof IOverlayView)
		{
			OverlayHashKey hashKey = new OverlayHashKey(article, overlayData);
			IOverlayView overlayView = (IOverlayView) view;
			// A second registration under the same key is ignored, and the view registered first
			// stays.
			if (!_overlays.containsKey(hashKey))
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlayData.id);
				_overlays.put(hashKey, (IOverlayView) view);
				// A null target filter processes every binding on the view.
				hookupListeners(article, overlayView, null);
				if (overlayView instanceof IBindableOverlayView)
				{
					((IBindableOverlayView) overlayView).registerChildrenForBinding(this);
				}
			}
			else
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlayData.id);
			}
		}
		else
		{
			DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
		}
	}
	
	public void unregisterOverlay(Article article, Overlay overlayData)
	{
		DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlayData.id);
		OverlayHashKey hashKey = new OverlayHashKey(article, overlayData);
		// remove returns null for an unknown key, and removeListeners then does nothing because
		// the instanceof check fails.
		IOverlayView actualView = _overlays.remove(hashKey);
		removeListeners(actualView);
		_eventHandlers.remove(hashKey);
		_changeHandlers.remove(hashKey);
		if (actualView != null && actualView instanceof IBindableOverlayView) {
			((IBindableOverlayView) actualView).unregisterChildrenForBinding(this);
		}
	}
	
	public void reset()
	{
		DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");
		// Tasks are cancelled before views are cleared, so no queued action runs against a view
		// that was dropped. The foreground flag is left unchanged.
		_taskScheduler.cancelAll();
		for (IOverlayView view : _overlays.values())
		{
			removeListeners(view);
		}
		_overlays.clear();
		_pendingHookups.clear();
		_eventHandlers.clear();
		_changeHandlers.clear();
	}
	
	public synchronized View getOverlayById(Article article, String overlayId)
	{
		OverlayHashKey hashKey = new OverlayHashKey(article, overlayId);
		IOverlayView view = _overlays.get(hashKey);
		// Returns null when no overlay is registered under the key, or when the registered view is
		// not an android View.
		return view instanceof View 
			? (View) view 
			: null;
	}
	
	public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type eventType, String overlayId)
	{
		// Builds its id with makeId, the same way scheduleAction does, so it reaches the tasks
		// that scheduleAction queued.
		_taskScheduler.cancelTasksByIdAndEventType(makeId(article, overlayId), eventType);
	}
	
	private void scheduleAction(BaseOverlayAction action, IOverlayView view, Article article, Overlay overlayData, final OnEventOverlayBinding.Type eventType)
	{
		synchronized(_taskScheduler)
		{
			// While the folio activity is paused, the action is dropped rather than queued for
			// later.
			if (!_isActivityInForeground)
			{
				DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; activity is in the background");
			}
			else
			{
				String overlayId = overlayData.id;
				// Create
				Runnable task = OverlayActionTasks.createTaskForAction(action, view, overlayId, eventType, this);
				// createTaskForAction may return null, and then nothing is cancelled or scheduled.
				if (task != null)
				{
					// Cancel existing actions, if applicable
					String taskId = makeId(article, overlayId);
					// Tasks already scheduled under this source overlay's id are cancelled first,
					// so the new task takes their place.
					_taskScheduler.cancelTasksById(taskId);
					
					_taskScheduler.schedule(task, taskId, eventType);
				}
			}
		}
	}
	
	private void removeListeners(IOverlayView overlayView)
	{
		if (overlayView instanceof IBindableOverlayView)
		{
			IBindableOverlayView bindableOverlayView = (IBindableOverlayView) overlayView;
			// removeAll drops every handler on the view's signals, including handlers added for
			// other overlays that target this view.
			bindableOverlayView.getEventSignal().removeAll();
			bindableOverlayView.getPropertyChangeSignal().removeAll();
		}
	}
	
	/**
	 * Handler lists are keyed by the target overlay and only grow until unregisterOverlay or reset
	 * removes them.
	 */
	private void registerEventHandler(Article article, String overlayId, Signal.Handler<Event> eventHandler)
	{
		OverlayHashKey hashKey = new OverlayHashKey(article, overlayId);
		List<Signal.Handler<Event>> handlers = _eventHandlers.get(hashKey);
		if (handlers == null)
		{
			handlers = new ArrayList<Signal.Handler<Event>>();
			_eventHandlers.put(hashKey, handlers);
		}
		handlers.add(eventHandler);
	}
	
	private void registerChangeHandler(Article article, Overlay overlayData, Signal.Handler<PropertyChange> changeHandler)
	{
		OverlayHashKey hashKey = new OverlayHashKey(article, overlayData);
		List<Signal.Handler<PropertyChange>> handlers = _changeHandlers.get(hashKey);
		if (handlers == null)
		{
			handlers = new ArrayList<Signal.Handler<PropertyChange>>();
			_changeHandlers.put(hashKey, handlers);
		}
		handlers.add(changeHandler);
	}
	
	private void addPendingHookup(Article article, String targetId, IOverlayView view)
	{
		OverlayHashKey hashKey = new OverlayHashKey(article, targetId);
		// Keyed by the missing target's id; the set keeps each waiting view only once, however
		// many of its bindings name that target.
		Set<IOverlayView> pendingHookups = _pendingHookups.get(hashKey);
		if (pendingHookups == null)
		{
			pendingHookups = new HashSet<IOverlayView>();
			_pendingHookups.put(hashKey, pendingHookups);
		}
		pendingHookups.add(view);
	}

	/**
	 * onlyTargetId limits processing to bindings that name that target. A null value processes
	 * every binding.
	 */
	private void hookupListeners(Article article, IOverlayView view, String onlyTargetId)
	{
		Overlay overlayData = view.getData();
		String overlayId = overlayData.id;
		if (overlayData instanceof BindableOverlay)
		{
			BindableOverlay bindableOverlay = (BindableOverlay) overlayData;
			if (bindableOverlay.bindings != null)
			{
				for (IOverlayBinding baseBinding : bindableOverlay.bindings)
				{
					processBinding(article, baseBinding, view, onlyTargetId);
				}
			}
		}
		
		OverlayHashKey hashKey = new OverlayHashKey(article, overlayId);
		// Removing the set means it is replayed only once. For example, if A binds to B before B
		// registers, A waits under B's key. Registering B then reruns A's bindings with
		// onlyTargetId "B", so A's other bindings are not hooked up twice.
		Set<IOverlayView> pendingHookups = _pendingHookups.remove(hashKey);
		if (pendingHookups != null)
		{
			for (IOverlayView pendingView : pendingHookups)
			{
				hookupListeners(article, pendingView, overlayId);
			}
		}
	}
	
	// Processes the binding, and if it can be made then it will do so. Otherwise it will be set as "pending"
	private void processBinding(final Article article, final IOverlayBinding baseBinding, final IOverlayView view, String onlyTargetId)
	{
		if (baseBinding instanceof MatchOverlayBinding)
		{
			// Matcher hookup
			final MatchOverlayBinding binding = (MatchOverlayBinding) baseBinding;
			if (onlyTargetId == null || onlyTargetId.equals(binding.target))
			{
				// Find the view with this id -- if it is not found, then we will wait until another view with that ID is registered
				IOverlayView targetView;
				// A null target binds the overlay to its own property changes.
				if (binding.target != null)
				{
					targetView = _overlays.get(new OverlayHashKey(article, binding.target));
				}
				else
				{
					targetView = view;
				}
				if (targetView != null)
				{
					// If either view is not bindable, the binding is skipped silently and is not
					// parked.
					if (targetView instanceof IBindableOverlayView && view instanceof IBindableOverlayView)
					{
						final IBindableOverlayView bindableView = (IBindableOverlayView) targetView;
						final IBindableOverlayView hookupView = (IBindableOverlayView) view;
						Signal.Handler<PropertyChange> handler = new Signal.Handler<PropertyChange>()
						{
							@Override
							public void onDispatch(PropertyChange instance)
							{
								// The identity check makes a handler left from an earlier
								// registration do nothing once its source view has been
								// unregistered or replaced.
								if (binding.attributeToMatch.equals(instance.name)
									&& _overlays.get(new OverlayHashKey(article, view.getData())) == view)
								{
									if (binding.valueToMatch != null)
									{
										// Passes true when the changed value equals valueToMatch,
										// and false otherwise.
										hookupView.handleMatch(binding, binding.valueToMatch.equals(instance.value));
									}
									else
									{
										DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
									}
								}
							}
						};
						
						registerChangeHandler(article, targetView.getData(), handler);
						bindableView.getPropertyChangeSignal().add(handler);
					}
				}
				else
				{
					// Only reached after a failed lookup, so binding.target is non-null here.
					addPendingHookup(article, binding.target, view);
				}
			}
		}
		else if (baseBinding instanceof OnEventOverlayBinding)
		{
			// Action hookup
			OnEventOverlayBinding binding = (OnEventOverlayBinding) baseBinding;
			if (onlyTargetId == null || onlyTargetId.equals(binding.target))
			{
				IOverlayView targetView;
				if (binding.target != null)
				{
					targetView = _overlays.get(new OverlayHashKey(article, binding.target));
				}
				else
				{
					targetView = view;
				}
				if (targetView != null)
				{
					addEventHandler(article, targetView, view, binding);
				}
				else
				{
					// Save it for later
					addPendingHookup(article, binding.target, view);
				}
			}
		}
	}
	
	private void addEventHandler(final Article article, IOverlayView targetView, final IOverlayView sourceView, final OnEventOverlayBinding eventBinding)
	{
		// A target that is not bindable has no event signal, so the binding is dropped.
		if (!(targetView instanceof IBindableOverlayView))
		{
			return;
		}
		IBindableOverlayView bindableTargetView = (IBindableOverlayView) targetView;
		Signal.Handler<Event> eventHandler = new Signal.Handler<Event>()
		{
			@Override
			public void onDispatch(Event instance)
			{
				Overlay overlayData = sourceView.getData();
				// The event type is compared by reference, and the source view must still be the
				// one registered under its key.
				if (eventBinding.type == instance.type
					&& _overlays.get(new OverlayHashKey(article, overlayData)) == sourceView)
				{
					scheduleAction(eventBinding.action, sourceView, article, overlayData, instance.type);
				}
			}
		};
		bindableTargetView.getEventSignal().add(eventHandler);
		registerEventHandler(article, targetView.getData().id, eventHandler);
	}
	
	static String makeId(Article article, String id)
	{
		// Uses the article's index, not the article object, so equal ids in different articles get
		// different keys.
		return id + "@" + article.getIndex();
	}
	
	// Members
	private Folio _currentFolio;
	private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();
	private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
	private Map<OverlayHashKey, List<Signal.Handler<Event>>> _eventHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<Event>>>();
	private Map<OverlayHashKey, List<Signal.Handler<PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Signal.Handler<PropertyChange>>>();
	/**
	 * Starts true so actions can be scheduled before any lifecycle signal arrives.
	 */
	private boolean _isActivityInForeground = true;
	
	// Listeners
	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity instance)
		{
			// Only the folio activity's lifecycle affects the service; other activities are
			// ignored.
			if (instance instanceof FolioActivity)
			{
				// Takes the same lock as scheduleAction, so no task can be scheduled between
				// clearing the flag and cancelAll.
				synchronized(_taskScheduler)
				{
					_isActivityInForeground = false;
					_taskScheduler.cancelAll();
				}
			}
		}
	};
	private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity instance)
		{
			if (instance instanceof FolioActivity)
			{
				// Destroying the folio activity clears every registration, pending hookup and
				// task.
				reset();
			}
		}
	};
	private final Signal.Handler<Activity> _activityResumedHandler = new Signal.Handler<Activity>()
	{
		@Override
		public void onDispatch(Activity instance)
		{
			if (instance instanceof FolioActivity)
			{
				synchronized(_taskScheduler)
				{
					_isActivityInForeground = true;
				}
			}
		}
	};
}
