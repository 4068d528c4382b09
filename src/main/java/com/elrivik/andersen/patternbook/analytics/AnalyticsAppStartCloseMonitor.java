/*
 * Derives app-level analytics events from activity start and stop notifications and dispatches
 * them to one handler. initWithHandler must run first; before that both monitor methods return at
 * once. Started activity class names are kept in a list. The first start after init, or after the
 * list has emptied, dispatches APP_START, plus APP_INSTALL while the stored installed flag is
 * absent. Stopping the last listed activity, outside a configuration change, dispatches APP_CLOSE
 * and re-arms the start event.
 */
package com.elrivik.andersen.patternbook.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AnalyticsAppStartCloseMonitor {
   @Inject public AnalyticsAppStartCloseMonitor() {}

   private Signal.Handler<TrackEvent> _handler = null;
   private List<String> _startedActivities;
   private boolean _shouldDispatchStartupEvent;

   @Inject SharedPreferencesFactory _sharedPreferencesFactory;

   public void initWithHandler(final Signal.Handler<TrackEvent> handler) {
      // Only the first call takes effect; later calls keep the original handler, list and flag.
      if (_handler == null) {
         _handler = handler;
         _startedActivities = new LinkedList<String>();
         _shouldDispatchStartupEvent = true;
      }
   }

   public void monitorActivityStarted(TrackEvent event) {
      if (_handler == null) {
         return;
      }

      // Duplicates are kept, so an activity started twice needs two stops before the list can
      // empty.
      _startedActivities.add(event.activityClassName);
      if (_shouldDispatchStartupEvent) {
         event.activity.getCacheDir();
         TrackEvent startEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_START);
         _handler.onDispatch(startEvent);

         // Once the flag is written, later starts send APP_START only.
         if (isFreshInstall()) {
            TrackEvent installEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_INSTALL);
            _handler.onDispatch(installEvent);
            persistInstalledFlag();
         }

         _shouldDispatchStartupEvent = false;
      }
   }

   /**
    * Returns the live list, not a copy; it is null before initWithHandler.
    */
   public List<String> getStartedActivitiesList() {
      return _startedActivities;
   }

   private boolean isFreshInstall() {
      return !_sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs",
            Context.MODE_PRIVATE)
         .getBoolean("appInstalled", false);
   }

   private void persistInstalledFlag() {
      SharedPreferences preferences = _sharedPreferencesFactory.getSharedPreferences("AnalyticsPrefs",
            Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putBoolean("appInstalled", true);
      editor.apply();
   }

   public void monitorActivityStopped(TrackEvent event) {
      if (_handler == null) {
         return;
      }

      // A stop for a name never recorded, such as an activity started before init, removes nothing
      // and is ignored.
      if (_startedActivities.remove(event.activityClassName)) {
         // During a configuration change the start flag stays cleared, so the recreated activity
         // does not send a second APP_START.
         if (!event.isChangingConfigurations && _startedActivities.size() == 0) {
            TrackEvent closeEvent = TrackEvent.duplicateEventWithBasicProperties(event, TrackEventType.APP_CLOSE);
            _handler.onDispatch(closeEvent);
            _shouldDispatchStartupEvent = true;
         }
      }
   }
}
