/*
 * Receives analytics TrackEvent signals, sets up the measurement tracker from the first event it
 * sees, and sends each of the event's types to its own handler. Most handlers send either a
 * page-view hit through track() or a link hit through trackLink(); both fill eVars and props from
 * getEvarsList and then reset the non-persisted values. A table keyed by folio fulfillment id
 * drops repeated or out-of-order download events. The last content view is cached and replayed
 * when the folio activity starts again after an app close. Video events go through the shared
 * media tracker, whose delegate callback turns media states into milestone hits.
 */
package com.elrivik.andersen.patternbook.analytics;

import android.database.sqlite.SQLiteException;

import com.adobe.adms.measurement.ADMS_Measurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurement;
import com.adobe.adms.mediameasurement.ADMS_MediaMeasurementDelegate;
import com.adobe.adms.mediameasurement.ADMS_MediaState;
import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.signal.Signal;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Singleton, so one instance holds the tracker, the download table and the cached content view for
 * the whole app.
 */
@Singleton
public class OmnitureTracker implements ADMS_MediaMeasurementDelegate, Signal.Handler<TrackEvent>
{
	/**
	 * Set by the inject adapter after construction, so it is still null inside the constructor;
	 * handleOnInit then registers this object with it.
	 */
	@Inject
	AnalyticsAppStartCloseMonitor _appStateMonitor;
	@Inject 
	AnalyticsOverlayTrackingMonitor _overlayMonitor;
	
	/**
	 * Created lazily by handleOnInit, which onDispatch calls before any handler runs, so the
	 * handlers can use it without checking for null.
	 */
	private CustomAppMeasurement _tracker = null;
	/**
	 * Shared media measurement instance, configured in handleOnInit and used by the video handlers
	 * and the delegate callback.
	 */
	private ADMS_MediaMeasurement _mediaTracker = null;
	/**
	 * Maps folio fulfillment id to download state; start and resume add entries, complete, fail
	 * and cancel remove them, and several handlers ignore ids that are not present.
	 */
	private Hashtable<String, FolioDownloadAnalyticsState> _activeDownloads = new Hashtable<String, FolioDownloadAnalyticsState>();
	/**
	 * The last content view event. After an APP_CLOSE while the folio activity is started,
	 * it is dispatched again when the folio activity starts again.
	 */
	private TrackEvent _lastContentViewEvent;
	/**
	 * Set on APP_CLOSE while the folio activity is started, cleared by a newer content view or by
	 * folio activity destruction; while true, the next folio activity start replays
	 * _lastContentViewEvent.
	 */
	private boolean _needToSendLastContentViewEvent;
	/**
	 * True from a folio activity start until that activity is destroyed.
	 */
	private boolean _folioViewActivityStarted;
	
	/**
	 * Does nothing, because the configuration (report suite, server, charset, currency) only
	 * arrives with the first event.
	 */
	@Inject
	public OmnitureTracker()
	{
		
	}

	/**
	 * Null events are ignored. One event can carry several types, and each is handled in list
	 * order, so an event with two types can produce two hits.
	 */
	@Override
	public void onDispatch(TrackEvent event)
	{
		if (event != null)
		{
			if (event.activity != null)
			{
				event.activity.getCacheDir();
			}

			try
			{
				// Only this first event's configuration values are used; later events cannot
				// reconfigure the tracker.
				if (_tracker == null)
				{
					handleOnInit(event);
				}

				// Types with no case here, such as FOLIO_VIDEO_SEGMENT and FOLIO_DOWNLOAD_HELPER,
				// fall through the switch and do nothing.
				for (TrackEventType eventType : event.eventTypes)
				{
					switch (eventType)
					{
					case ANALYTICS_ENABLED:
						handleAnalyticsEnabled(event);
						break;
					case ACTIVITY_START:
						handleActivityStart(event);
						break;

					case ACTIVITY_PAUSE:
						handleActivityPaused(event);
						break;

					case ACTIVITY_RESUME:
						handleActivityResumed(event);
						break;

					case ACTIVITY_STOP:
						handleActivityStop(event);
						break;

					case ACTIVITY_DESTROYED:
						handleActivityDestroyed(event);
						break;

					case APP_START:
						handleAppStart(event);
						break;

					case APP_INSTALL:
						handleAppInstall(event);
						break;

					case APP_CLOSE:
						handleAppClose(event);
						break;

					// Both purchase phases become link hits; trackApplicationLevelEvent also sets
					// the currency when the event contains FOLIO_PURCHASE_COMPLETE.
					case FOLIO_PURCHASE_START:
					case FOLIO_PURCHASE_COMPLETE:
						handleFolioPurchaseEvent(event);
						break;

					case FOLIO_DOWNLOAD_START:
						handleFolioDownloadStart(event);
						break;

					case FOLIO_DOWNLOAD_FAIL:
						handleFolioDownloadFail(event);
						break;

					case FOLIO_DOWNLOAD_RESUME:
						handleFolioDownloadResume(event);
						break;

					case FOLIO_DOWNLOAD_PAUSE:
						handleFolioDownloadPause(event);
						break;

					case FOLIO_DOWNLOAD_COMPLETE:
						handleFolioDownloadComplete(event);
						break;

					case FOLIO_DOWNLOAD_RECOVERABLE_ERROR:
						handleFolioDownloadRecoverable(event);
						break;

					case FOLIO_DOWNLOAD_CANCEL:
						handleFolioDownloadCancelled(event);
						break;

					case FOLIO_CONTENT_VIEW:
						handleFolioContentView(event);
						break;

					case FOLIO_ARTICLE_END_REACHED:
						handleFolioArticleEndReached(event);
						break;

					case FOLIO_OVERLAY_START:
						handleFolioOverlayStart(event);
						break;

					case FOLIO_OVERLAY_STOP:
						handleFolioOverlayStopped(event);
						break;

					// Both click types share one handler, which checks for APP_URL_CLICK to choose
					// between a link hit and a content hit.
					case FOLIO_URL_CLICK:
					case APP_URL_CLICK:
						handleUrlClick(event);
						break;

					case FOLIO_VIDEO_START:
						handleFolioVideoOverlayStart(event);
						break;

					case FOLIO_VIDEO_STOP:
						handleFolioVideoOverlayStopped(event);
						break;

					case FOLIO_VIDEO_PAUSE:
						handleFolioVideoOverlayPaused(event);
						break;

					case FOLIO_VIDEO_RESUME:
						handleFolioVideoOverlayResumed(event);
						break;

					case AUDIO_STARTED:
					case AUDIO_STOPPED:
						handleFolioAudioOverlayEvent(event);
						break;

					case CUSTOM:
					case CUSTOM_EVENT1:
					case CUSTOM_EVENT2:
					case CUSTOM_EVENT3:
					case CUSTOM_EVENT4:
					case CUSTOM_EVENT5:
					case CUSTOM_EVENT6:
					case CUSTOM_EVENT7:
					case CUSTOM_EVENT8:
					case CUSTOM_EVENT9:
					case CUSTOM_EVENT10:
						handleCustomEvent(event);
						break;
					}
				}
			}
			catch (SQLiteException e)
			{
				// Logged and not rethrown, so the remaining types of this event are skipped but
				// later events are still handled.
				DpsLog.e(DpsLogCategory.ANALYTICS, e);
			}
		}
	}
	
	/**
	 * Builds a 76-slot list so that each eVar number indexes it directly; slot 0 and any number
	 * not assigned below stay null. For example, contentTitle goes into slot 7 and is sent as
	 * eVar7 and prop7.
	 */
	public static ArrayList<String> getEvarsList(TrackEvent event)
	{
		ArrayList<String> arr = new ArrayList<String>();
		final int MAX_EVARS = 75; // eVars go 1-75;

		// The inclusive bound gives indices 0 to 75, and add(i, null) appends because i always
		// equals the current size.
		for (int i = 0; i <= MAX_EVARS; i++)
		{
			arr.add(i, null);
		}

		arr.set(1, event.getName());
		// For app version "x" and OS version "y", slot 2 holds "x;Android-y".
		arr.set(2, event.applicationVersion + ";Android-" + event.osVersion);
		arr.set(3, event.publicationId);
		arr.set(4, event.folioFulfillmentId);
		arr.set(5, event.stackId);
		arr.set(6, event.screenId);
		arr.set(7, event.contentTitle);
		arr.set(8, event.overlayName);
		// Enum-valued fields are stored as strings; a null field leaves the slot null, and
		// setEventData then skips it.
		arr.set(9, (event.overlayType != null) ? event.overlayType.toString() : null);
		arr.set(10, (event.networkStatus != null) ? event.networkStatus.toString() : null);
		arr.set(11, (event.orientation != null) ? event.orientation.toString() : null);
		arr.set(12, AnalyticsEventHelper.getEventContext(event));

		arr.set(14, event.folioName);
		arr.set(15, event.adTitle);
		arr.set(16, event.contentType);
		arr.set(17, event.stackTitle);
		arr.set(18, event.segmentId);
		arr.set(19, (event.purchaseType != null) ? event.purchaseType.toString() : null);
		arr.set(20, (event.errorType != null) ? event.errorType.toString() : null);
		arr.set(21, (event.downloadState != null) ? event.downloadState.toString() : null);
		arr.set(22, event.sharingMode);
		arr.set(25, (event.distributionChannel != null) ? event.distributionChannel.toString() : null);
		arr.set(26, event.videoName);
		
		arr.set(30, event.viewerVersion);
		arr.set(31, event.url);
		arr.set(32, (event.urlDestination != null) ? event.urlDestination.toString() : null);
		arr.set(33, (event.viewerType != null) ? event.viewerType.toString() : null);

		arr.set(40, event.subscriberId);
		arr.set(41, event.subscriberType);
		arr.set(42, event.visitorId);
		arr.set(46, event.custom1);
		arr.set(47, event.custom2);
		arr.set(48, event.custom3);
		arr.set(49, event.custom4);
		arr.set(50, event.custom5);
		arr.set(71, event.custom6);
		arr.set(72, event.custom7);
		arr.set(73, event.custom8);
		arr.set(74, event.custom9);
		arr.set(75, event.custom10);
		arr.set(58, event.startupSource);
		arr.set(59, event.pushNotificationId);
		arr.set(60, (event.engagementType != null) ? event.engagementType.toString() : null);
		arr.set(62, event.pushNotificationType);
		arr.set(64, event.downloadSource);

		return arr;
	}

	/**
	 * Produces "eVar1,prop1,eVar2,prop2,...,eVar75,prop75", the list of variables the media
	 * tracker sends with its own hits.
	 */
	private String getListOfAllEvarsAndProps()
	{
		StringBuffer evarList = new StringBuffer();
		final int MAX_EVARS = 75; // eVars go 1-75;
		evarList.append("eVar1,prop1");
		for (int index = 2; index <= MAX_EVARS; index++)
		{
			evarList.append(",eVar");
			evarList.append(index);
			evarList.append(",prop");
			evarList.append(index);
		}
		return evarList.toString();
	}

	/**
	 * Copies visitor, events and products, then writes each non-empty slot from 1 to 75 into both
	 * the eVar and the prop of the same number. Empty slots leave the tracker's existing value in
	 * place, which after clearForNextEvent is only persisted data.
	 */
	private void setEventData(String visitorId, String eventString, String prodString, ArrayList<String> evarList)
	{
		_tracker.setVisitorId(visitorId);
		_tracker.setEvents(eventString);
		_tracker.setProducts(prodString);
		final int MAX_EVARS = 75; // eVars go 1-75
		for (int index = 1; index <= MAX_EVARS; index++)
		{
			if (!Strings.isNullOrEmpty(evarList.get(index)))
			{
				_tracker.setEvar(index, evarList.get(index));
				_tracker.setProp(index, evarList.get(index));
			}
		}
	}
	
	/**
	 * Sends a page-view style hit, using the page name as app state. Requires _tracker to be
	 * initialized, which onDispatch ensures.
	 */
	public void trackContentEvent(TrackEvent event)
	{
		DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: %s (for overlay:%s) on stack %s screen %s",
				event.eventTypes.toString(), (event.overlayName != null) ? event.overlayName : "-", event.stackId,
				event.screenId);

		ArrayList<String> arr = getEvarsList(event);
		setEventData(event.visitorId, event.getEventsString(), AnalyticsEventHelper.getProductsString(event), arr);
		_tracker.setAppState(AnalyticsEventHelper.getOmniturePageName(event));

		_tracker.track();

		// Without this reset, the next hit would carry this event's events, products and
		// non-persisted variables.
		clearForNextEvent();
	}
	
	
	/**
	 * Clears only the indices for which AnalyticsEventHelper.isPersistedData is false; persisted
	 * values carry over into later hits.
	 */
	private void clearForNextEvent()
	{
		_tracker.setProducts(null);
		_tracker.setEvents(null);

		final int MAX_EVARS = 75; // eVars go 1-75
		for (int index = 1; index <= MAX_EVARS; index++)
		{
			if (!AnalyticsEventHelper.isPersistedData(index))
			{
				_tracker.setEvar(index, null);
				_tracker.setProp(index, null);
			}
		}
	}

	/**
	 * Fills the variables the same way as setEventData but sets events to empty and sends no
	 * products, because the caller sends the hit through the media tracker's track call.
	 */
	private void prepareForVideoEvent(TrackEvent event)
	{
		ArrayList<String> arr = getEvarsList(event);

		_tracker.setVisitorId(event.visitorId);	
		_tracker.setEvents("");
		_tracker.setAppState(AnalyticsEventHelper.getOmniturePageName(event));
		final int MAX_EVARS = 75; // eVars go 1-75
		for (int index = 1; index <= MAX_EVARS; index++)
		{
			if (!Strings.isNullOrEmpty(arr.get(index)))
			{
				_tracker.setEvar(index, arr.get(index));
				_tracker.setProp(index, arr.get(index));
			}
		}
	}

	/**
	 * Sends a link hit with link type "o" and the page name as link name, instead of a page view.
	 */
	private void trackApplicationLevelEvent(TrackEvent event)
	{
		DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: %s", event.eventTypes.toString());
		
		ArrayList<String> arr = getEvarsList(event);
		setEventData(event.visitorId, event.getEventsString(), AnalyticsEventHelper.getProductsString(event), arr);
		
		// Currency is changed only for a completed purchase; clearForNextEvent does not reset it,
		// so the last value set stays in use for later hits.
		if(event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE))
		{
			_tracker.setCurrencyCode(event.currencyCode);
		}

		String omniturePageName = AnalyticsEventHelper.getOmniturePageName(event);
		_tracker.setAppState(omniturePageName);
		_tracker.trackLink(null, "o", omniturePageName, null, null);

		clearForNextEvent();
	}
	
	/**
	 * When analytics is enabled after an activity has already started, this records that activity;
	 * if any activity is already recorded, nothing changes.
	 */
	private void handleAnalyticsEnabled(TrackEvent event)
	{
		if(event.activity != null)
		{
			if(_appStateMonitor.getStartedActivitiesList().size() == 0)
			{
				// No activity has been recorded as started yet, so record this one
				_appStateMonitor.monitorActivityStarted(event);
			}
		}
	}
	
	private void handleActivityStart(TrackEvent event)
	{
		if (event.activity != null)
		{
			_appStateMonitor.monitorActivityStarted(event);
			
			// Exact class-name match; other activities only update the app state monitor.
			if(event.activityClassName.equals("folioview.FolioActivity"))
			{
				_folioViewActivityStarted = true;
				// Replays the cached view by re-entering onDispatch. Because that event contains
				// FOLIO_CONTENT_VIEW, handleFolioContentView clears the flag, so the replay
				// happens once.
				if(_needToSendLastContentViewEvent && _lastContentViewEvent != null)
				{
					// Update the variables that may have changed for diff network status or new orientation
					AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(_lastContentViewEvent, event);
					
					// Recall onDispatch with last CONTENT_VIEW event
					onDispatch(_lastContentViewEvent);
				}
			}
		}
	}

	private void handleActivityPaused(TrackEvent event)
	{
		// Pause and resume pass the activity lifecycle on to the tracker's session.
		_tracker.stopActivity();
	}

	private void handleActivityResumed(TrackEvent event)
	{
		_tracker.startActivity(event.activity);	
	}

	private void handleActivityStop(TrackEvent event)
	{
		_appStateMonitor.monitorActivityStopped(event);
	}
	
	private void handleActivityDestroyed(TrackEvent event)
	{
		// On a configuration change such as rotation, the cached content view is kept so it can
		// still be replayed; on a real finish it is dropped and the overlay monitor is told.
		if(event.activityClassName.equals("folioview.FolioActivity"))
		{
			_needToSendLastContentViewEvent = false;
			_folioViewActivityStarted = false;
			if(!event.isChangingConfigurations)
			{
				_lastContentViewEvent = null;
				_overlayMonitor.monitorFolioActivityIsFinishing(event);
			}
		}
	}
	
	/**
	 * Also checks for null here, so a second call cannot replace the tracker or register this
	 * object with the monitors again.
	 */
	private void handleOnInit(TrackEvent event)
	{
		if (_tracker == null)
		{
			// these values only need to be set and saved once
			_tracker = new CustomAppMeasurement(MainApplication.getApplication());
			
			// These objects need a reference to this class
			_appStateMonitor.initWithHandler(this);
			_overlayMonitor.initWithHandler(this);

			_tracker.configureMeasurement(event.reportSuiteId, event.trackerServer);
			_tracker.setCharSet(event.charSet);
			_tracker.setCurrencyCode(event.currencyCode);

			// Enable SDK offline tracking
			_tracker.setOfflineTrackingEnabled(true);
			
				// Reuses the shared instance but overwrites its mapping, variables, milestones and
				// delegate.
				if (_mediaTracker == null)
				{
					_mediaTracker = ADMS_MediaMeasurement.sharedInstance();
				}
					
				// Maps media context-data keys to variable and event slots; eVar26 matches the
				// videoName slot and eVar9 the overlayType slot used in getEvarsList.
				Hashtable<String, Object> customContextData = new Hashtable<String, Object>();
				customContextData.put("a.media.name", "eVar26,prop26");
				customContextData.put("a.media.segment", "eVar28,prop28");
				customContextData.put("a.contentType", "eVar9,prop9");
				customContextData.put("a.media.timePlayed", "event37"); 
	            customContextData.put("a.media.view", "event38");
	            customContextData.put("a.media.segmentView", "event36");
	            customContextData.put("a.media.complete", "event39");
				_mediaTracker.contextDataMapping = customContextData;
	
				_mediaTracker.trackVars = getListOfAllEvarsAndProps();
				// With segmenting on, milestone callbacks reach the delegate as "MILESTONE"
				// states, which map to FOLIO_VIDEO_SEGMENT.
				_mediaTracker.trackMilestones = "25,50,75";
				_mediaTracker.segmentByMilestones = true;
	
				// Routes ADMS_MediaMeasurementMonitor callbacks to this object.
				_mediaTracker.delegate = this;

		}
	}
	
	/**
	 * The overlay monitor sees the close before the close hit is sent. The replay flag is set only
	 * while the folio activity is started.
	 */
	private void handleAppClose(TrackEvent event)
	{
		_overlayMonitor.monitorAppClose(event);
		trackApplicationLevelEvent(event);
		
		if(_folioViewActivityStarted)
		{
			_needToSendLastContentViewEvent = true;
		}
	}

	private void handleAppStart(TrackEvent event)
	{
		trackApplicationLevelEvent(event);
	}

	private void handleAppInstall(TrackEvent event)
	{
		trackApplicationLevelEvent(event);
	}
	
	private void handleFolioPurchaseEvent(TrackEvent event)
	{
		trackApplicationLevelEvent(event);
	}
	
	/**
	 * Only the first start for an id is tracked; later starts for a running or paused id are
	 * ignored. USER_STARTED is written into the event so it is sent in slot 21.
	 */
	private void handleFolioDownloadStart(TrackEvent event)
	{
		if(!_activeDownloads.containsKey(event.folioFulfillmentId))
		{
			_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
			event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
			trackApplicationLevelEvent(event);
		}
	}

	/**
	 * Sends two hits: the failure with a state derived from the error, then a helper hit with
	 * state FAILED and no error.
	 */
	private void handleFolioDownloadFail(TrackEvent event)
	{
		if(_activeDownloads.containsKey(event.folioFulfillmentId))
		{
			_activeDownloads.remove(event.folioFulfillmentId);
			// Requires errorType to be set; its string form picks the pathing state.
			event.downloadState = AnalyticsFolioDownloadPathingState.fromString(event.errorType.toString());
			trackApplicationLevelEvent(event);
			trackFolioDownloadHelper(event, AnalyticsFolioDownloadPathingState.FAILED);
		}
	}

	/**
	 * Keeps the id but marks it paused, so a later pause for it sends nothing until a resume marks
	 * it running again.
	 */
	private void handleFolioDownloadRecoverable(TrackEvent event)
	{
		if(_activeDownloads.containsKey(event.folioFulfillmentId))
		{
			_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_PAUSED);
			event.downloadState = AnalyticsFolioDownloadPathingState.fromString(event.errorType.toString());
			trackApplicationLevelEvent(event);
			trackFolioDownloadHelper(event, AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR);
		}
	}
	
	/**
	 * Copies every property into a new FOLIO_DOWNLOAD_HELPER event and overrides its download
	 * state, leaving the original event unchanged; the parameter can also hold FAILED.
	 */
	private void trackFolioDownloadHelper(TrackEvent event, AnalyticsFolioDownloadPathingState paused)
	{
		TrackEvent helperEvent = TrackEvent.duplicateEventWithAllProperties(event, TrackEventType.FOLIO_DOWNLOAD_HELPER);
		helperEvent.downloadState = paused;
		
		// Folio Download - Helper events don't pass the error in the tracked data
		if(paused.equals(AnalyticsFolioDownloadPathingState.FAILED) || paused.equals(AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR))
		{
			helperEvent.errorType = null;
		}
		trackApplicationLevelEvent(helperEvent);
	}
	
	/**
	 * Adds or overwrites the entry without sending a hit, so a resume for an unknown id starts
	 * tracking it and a later start for that id is ignored.
	 */
	private void handleFolioDownloadResume(TrackEvent event)
	{
		_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_RUNNING);
	}

	/**
	 * Sends only a helper hit, with the event's own downloadState, and only on the change from
	 * running to paused.
	 */
	private void handleFolioDownloadPause(TrackEvent event)
	{
		if(_activeDownloads.containsKey(event.folioFulfillmentId))
		{
			if(_activeDownloads.get(event.folioFulfillmentId) != FolioDownloadAnalyticsState.DOWNLOAD_PAUSED)
			{
				_activeDownloads.put(event.folioFulfillmentId, FolioDownloadAnalyticsState.DOWNLOAD_PAUSED);
				trackFolioDownloadHelper(event, event.downloadState);
			}
		}
	}
	
	/**
	 * Always sends a hit, even for an id that is not in the table.
	 */
	private void handleFolioDownloadCancelled(TrackEvent event)
	{
		_activeDownloads.remove(event.folioFulfillmentId);
		event.downloadState = AnalyticsFolioDownloadPathingState.CANCELLED;
		trackApplicationLevelEvent(event);
	}

	/**
	 * Tracked only for a known id, so a second completion for the same id is dropped.
	 */
	private void handleFolioDownloadComplete(TrackEvent event)
	{
		if(_activeDownloads.containsKey(event.folioFulfillmentId))
		{
			_activeDownloads.remove(event.folioFulfillmentId);
			event.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;
			trackApplicationLevelEvent(event);
		}
	}
	
	private void handleFolioContentView(TrackEvent event)
	{
		// Save event
		_lastContentViewEvent = event;
		// This newer view cancels any pending replay of an older one.
		_needToSendLastContentViewEvent = false;
		
		// Track 
		trackContentEvent(event);
		
		_overlayMonitor.monitorContentView(event);
	}
	
	private void handleFolioArticleEndReached(TrackEvent event)
	{
		trackContentEvent(event);
	}

	private void handleFolioOverlayStart(TrackEvent event)
	{
		// An overlay that is already monitored is not tracked again.
		if (!_overlayMonitor.isOverlayMonitored(event))
		{
			if(event.triggeringOverlayId == null || _overlayMonitor.getEngagementTypeOfTriggeringOverlay(event) == EngagementType.USER_INITIATED)
			{
				// Only track overlays that aren't triggered or are triggered by user initiated engagements
				trackContentEvent(event);
				// Only monitor overlays if we send a content view event
				_overlayMonitor.monitorOverlayStarted(event);
			}
		}
	}
	
	private void handleFolioOverlayStopped(TrackEvent event)
	{
		// The monitor decides whether a stop hit is due; monitorOverlayStopped runs either way, so
		// its state is always updated.
		if(_overlayMonitor.shouldSendOverlayStop(event))
		{
			trackContentEvent(event);
		}
		_overlayMonitor.monitorOverlayStopped(event);
	}
	
	private void handleUrlClick(TrackEvent event)
	{
		// An event that carries both click types is sent as a link hit.
		if(event.eventTypes.contains(TrackEventType.APP_URL_CLICK))
		{	
			trackApplicationLevelEvent(event);
		}
		else
		{
			trackContentEvent(event);
		}
	}
	
	private void handleCustomEvent(TrackEvent event)
	{
		trackContentEvent(event);
	}
	
	private void handleFolioAudioOverlayEvent(TrackEvent event)
	{
		trackContentEvent(event);
	}
	
	private void handleFolioVideoOverlayStart(TrackEvent event)
	{
		// Video hits need the overlay to have been monitored by an earlier FOLIO_OVERLAY_START.
		if (!_overlayMonitor.isOverlayMonitored(event))
		{
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Start not tracked. No start event for overlay: %s", event.overlayName);
		}
		else 
		{
			// The stored start data supplies the length and offset used to open and play the media
			// session.
			TrackEvent startEvent = _overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
			_mediaTracker.open(startEvent.overlayName, startEvent.videoLength, "Android Native Player");
			_mediaTracker.play(startEvent.overlayName, startEvent.videoOffset);
		}
	}

	private void handleFolioVideoOverlayStopped(TrackEvent event)
	{
		if (!_overlayMonitor.isOverlayMonitored(event))
		{
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Stop not tracked. No start event for overlay: %s", event.overlayName);
		}
		else 
		{
			TrackEvent stopEvent = _overlayMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
			// Stops at the current offset, closes the session, then ends monitoring of the
			// overlay.
			_mediaTracker.stop(stopEvent.overlayName, stopEvent.videoOffset);
			_mediaTracker.close(stopEvent.overlayName);
			_overlayMonitor.monitorOverlayStopped(stopEvent);
		}
	}
	
	private void handleFolioVideoOverlayPaused(TrackEvent event)
	{
		if (!_overlayMonitor.isOverlayMonitored(event))
		{
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Pause not tracked. No start event for overlay: %s", event.overlayName);
		}
		else 
		{
			// A pause stops playback at the offset but keeps the session open, so a resume can
			// call play on the same name.
			_mediaTracker.stop(event.overlayName, event.videoOffset);
		}
	}
	
	private void handleFolioVideoOverlayResumed(TrackEvent event)
	{
		if (!_overlayMonitor.isOverlayMonitored(event))
		{
			DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Resume not tracked. No start event for overlay: %s", event.overlayName);
		}
		else 
		{
			_mediaTracker.play(event.overlayName, event.videoOffset);
		}
	}
	
	/**
	 * Ignores MONITOR states and maps OPEN, MILESTONE and CLOSE to video event types; any other
	 * state leaves the type null, so no hit is sent. The milestone event is looked up by media
	 * name.
	 */
	@Override
	public void ADMS_MediaMeasurementMonitor(ADMS_Measurement sender, ADMS_MediaState mediaState)
	{
		if (!mediaState.mediaEvent.equals("MONITOR"))
		{
			TrackEventType eventType = null;
			if (mediaState.mediaEvent.equals("OPEN"))
			{
				eventType = TrackEventType.FOLIO_VIDEO_START;
			}
			else if (mediaState.mediaEvent.equals("MILESTONE"))
			{
				eventType = TrackEventType.FOLIO_VIDEO_SEGMENT;
			}
			else if (mediaState.mediaEvent.equals("CLOSE"))
			{
				eventType = TrackEventType.FOLIO_VIDEO_STOP;
			}
			TrackEvent milestoneEvent = _overlayMonitor.getVideoOverlayMonitor().getMilestoneVideoEvent(mediaState.name, eventType);
			if (milestoneEvent != null)
			{
				// Skips a callback whose timePlayed equals the one stored last; for example, two
				// callbacks at the same timePlayed send only one hit. The stored value is updated
				// even when nothing is sent.
				if (eventType != null && milestoneEvent.videoTimePlayed != mediaState.timePlayed)
				{
					prepareForVideoEvent(milestoneEvent);
					_mediaTracker.track(mediaState.name);
					clearForNextEvent();
				}
				milestoneEvent.videoTimePlayed = mediaState.timePlayed;
			}
		}

	}
}
