/*
 * Collects analytics events from activity lifecycle callbacks and from public track methods, and
 * queues them to a background HandlerThread that passes each one to the injected OmnitureTracker
 * through an event signal. Whether tracking is on is computed lazily from the analytics preference
 * and from app settings, and is cached until that preference changes. The first check that finds
 * tracking enabled starts the thread, creates the signal and fills the session-wide keys. Every
 * event starts as a snapshot of those keys plus current network status and orientation.
 * Folio-related events also take the folio and article state last stored through setFolio,
 * setArticleInformation and trackFolioContentView.
 */
package com.elrivik.andersen.patternbook.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.common.base.Strings;
import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.SupportedOrientations;
import com.elrivik.andersen.patternbook.foliomodel.parser.OverlayType;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.Signal;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ConfigurationUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.PreferencesService;
import com.elrivik.andersen.patternbook.utils.Version;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A single instance acts as the activity lifecycle listener, the preference change listener and
 * the callback of its own background Handler, so all three paths share the cached enabled flag and
 * the handler.
 */
@Singleton
public class TrackerService implements Application.ActivityLifecycleCallbacks, SharedPreferences.OnSharedPreferenceChangeListener, Handler.Callback {

    // Analytics Keys
    private String _publicationId;
    private String _segmentId;
    private String _visitorId;
    private String _viewerVersion;
    private String _appVersion;
    private String _osVersions;
    private AnalyticsMarketPlace _distributionChannel;
    private AnalyticsMarketPlace _marketplace;
    private ViewerType _viewerType;
    private String _charSet;
    private String _currencyCode;
    private String _reportSuiteId;
    private String _trackerServer;

    // Analytics Keys for Folio tracking
    private String _folioId;
    private String _folioName;
    private PurchaseType _entitlementCategory;
    private String _subscriberId;
    private String _subscriberType;

    /**
     * Title of the current article, with an "AD: " prefix when setArticleInformation marks it as
     * an ad; getBasicEvent copies it into adTitle or stackTitle according to _isStackAd.
     */
    private String _contentTitle;
    /**
     * Updated only by trackFolioContentView and reused for later folio events and by
     * trackFolioOverlayStartedAtCurrentPosition; it stays 0 until the first content view.
     */
    private int _screenIndex;
    private int _stackIndex;
    private boolean _isStackAd;
    private LayoutType _folioLayoutType;
    private SupportedOrientations _folioSupportedOrientations;

    /**
     * Null means the enabled status has not been computed yet. setTrackerEnabled puts it back to
     * null so that the next check reads the preference and settings again.
     */
    private Boolean _analyticsEnabled = null;
    private HandlerThread _thread;
    /**
     * Non-null only after checkAnalyticsEnabledAndInitIfNeeded has found tracking enabled; it also
     * marks that _thread, _eventSignal and the session keys are set up.
     */
    private Handler _handler;
    /**
     * Created lazily together with the handler. Its only listener added here is _defaultTracker,
     * and it is dispatched only on the handler thread.
     */
    private SignalFactory.SignalImpl<TrackEvent> _eventSignal;
    private SignalFactory.SignalImpl<Boolean> _trackerEnabledStatusSignal;

    /**
     * Set from isChangingConfigurations when the folio activity stops and cleared when it resumes,
     * so it is true only while that activity is being recreated for a configuration change.
     */
    private boolean _folioActivityChangingConfiguration;
    /**
     * These are field-injected, so they are not yet set while the constructor runs; that is why
     * anything needing settings or device data waits for the lazy initialization.
     */
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    SettingsService _settingsService;
    @Inject
    PreferencesService _preferenceService;
    @Inject
    OmnitureTracker _defaultTracker;

    /**
     * Only the two constructor parameters can be used here. Registering for lifecycle and
     * preference callbacks at this point means activity events can arrive before the first enabled
     * check.
     */
    @Inject
    public TrackerService(PreferencesService preferencesService, SignalFactory signalFactory) {
        MainApplication.getApplication().registerActivityLifecycleCallbacks(this);
        _preferenceService = preferencesService;
        _preferenceService.registerOnChangedListener(this);
        _signalFactory = signalFactory;
        _trackerEnabledStatusSignal = _signalFactory.createSignal();
    }

    /**
     * Synchronized because it is called from the UI thread, from the handler thread in
     * handleMessage and from public track methods. It computes and caches the enabled flag and, on
     * the first true result, builds the thread, handler and signal and fills the session keys.
     * When the flag is false it returns false and creates nothing.
     */
    private synchronized boolean checkAnalyticsEnabledAndInitIfNeeded() {
        if (_analyticsEnabled == null) {
            // We haven't calculated the analytics enabled status, so do it now
            _analyticsEnabled = checkAnalyticsEnabled();
        }

        if (_analyticsEnabled) {
            // An existing handler means initialization already ran, so later calls cost only this
            // check.
            if (_handler != null) {
                return true;
            } else {
                DpsLog.d(DpsLogCategory.ANALYTICS, "Tracking event: Starting, thread loop created.");
                // getLooper blocks until the started thread has its looper, so the handler below
                // is bound to the background thread and not to the caller's.
                _thread = new HandlerThread("TrackerService Thread");
                _thread.start();

                Looper looper = _thread.getLooper();
                _handler = new Handler(looper, this);

                // The signal is created before the properties are filled. Both happen under the
                // same lock that guards _handler, so no event can be queued before the session
                // keys are set.
                _eventSignal = _signalFactory.createSignal();
                _eventSignal.add(_defaultTracker);
                initTrackerServiceProperties();
                return true;
            }
        }
        return false;
    }

    /**
     * Called on any preference change. Only a key containing the analytics-enabled resource string
     * resets the cached status and notifies subscribers with the freshly computed value.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        String analyticsTrackerEnabled = MainApplication.getAppContext().getString(R.string.analytics_tracker_enabled);
        // The new value is read with a default of false, so a missing entry counts as opting out.
        if(key.contains(analyticsTrackerEnabled)) {
            setTrackerEnabled(sharedPreferences.getBoolean(analyticsTrackerEnabled, false));
            _trackerEnabledStatusSignal.dispatch(getTrackerEnabled());
        }
    }

    public Signal<Boolean> getTrackerEnabledSignal() { return _trackerEnabledStatusSignal; }

    /**
     * Tracking is off if the opt-in dialog setting is true and the user has not opted in
     * (preference null or false), or if no account id is configured. For example, dialog true with
     * preference null gives false, while dialog null with an account id set gives true.
     */
    private Boolean checkAnalyticsEnabled() {
        Boolean analyticsUseropted = _preferenceService.getBoolean(R.string.analytics_tracker_enabled);
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        // A null dialog setting counts as no opt-in being required.
        if(showOptInDialog != null && showOptInDialog && (analyticsUseropted == null || !analyticsUseropted))
            return false;
        else if(_settingsService.getString("Analytics/AccountId") == null)
            return false;
        else
            return true;
    }

    /**
     * Clearing the cache makes the next check read the preference again. When enabling,
     * trackAnalyticsEnabled performs that check, starts the thread if needed and queues an
     * ANALYTICS_ENABLED event. When disabling, the thread is kept, but later checks return false
     * and events are dropped.
     */
    protected synchronized void setTrackerEnabled(boolean trackerEnabled) {
        _analyticsEnabled = null;   // Reset the enabled setting
        if(trackerEnabled) {
            trackAnalyticsEnabled();
        }
    }

    /**
     * Runs the lazy check first so that the cached flag is never null when it is unboxed on
     * return.
     */
    public synchronized boolean getTrackerEnabled() {
        checkAnalyticsEnabledAndInitIfNeeded();
        return _analyticsEnabled;
    }

    /**
     * Runs on the background thread. Because enabled status is checked again here, events queued
     * before the user opted out are discarded instead of reaching the tracker.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            // Code 1 is the only message code this class queues. Any other code, or a disabled
            // tracker, returns false and leaves the message to the Handler's own handleMessage.
            if (msg.what == 1) {
                _eventSignal.dispatch((TrackEvent) msg.obj);
                return true;
            }
        }

        return false;
    }

    /**
     * Runs once, during the first enabled check, and fills the fields that getBasicEvent copies
     * into every event. Setting values are trimmed before use.
     */
    private void initTrackerServiceProperties() {

        AnalyticsMarketPlace marketPlace = AnalyticsMarketPlace.getAnalyticsMarketplace(_settingsService.getMarketplace());
        String accountId = _settingsService.getString("Analytics/AccountId");

        // With no account id the report suite becomes just the fixed prefix, because
        // setReportSuiteId only appends non-empty ids.
        if (accountId != null) {
            accountId = accountId.trim();
            this.setReportSuiteId(accountId);
        } else {
            this.setReportSuiteId("");
        }

        String segmentId = _settingsService.getString("Analytics/SegmentId");
        if (segmentId != null) {
            segmentId = segmentId.trim();
            this.setSegmentId(segmentId);
        }

        Context context = MainApplication.getAppContext();
        String publicationId = _settingsService.getString("Analytics/PublicationId");
        // Without a configured publication id, the app's package name is used instead.
        if(publicationId == null)
            publicationId = context.getPackageName();
        publicationId = publicationId.trim();
        this.setPublicationId(publicationId);

        // The installer package name reported by the package manager decides the distribution
        // channel, which is kept separate from the marketplace taken from settings.
        String channel = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        AnalyticsMarketPlace distributionMarket = AnalyticsMarketPlace.getDistributionChannel(channel);
        if (ConfigurationUtils.isDevelopmentBuild(context)) {
            this.setViewerType(ViewerType.DEVELOPMENT);
        } else {
            this.setViewerType(ViewerType.DISTRIBUTION);
        }

        this.setAppVersion(_deviceUtils.getMarketingVersion());
        this.setOsVersion(Build.VERSION.RELEASE+"");

        this.setDistributionChannel(distributionMarket);
        this.setMarketplace(marketPlace);
        this.setViewerVersion(MainApplication.VIEWER_VERSION);
        this.setVisitorId(_deviceUtils.getDeviceId());

        // Character set, currency code and tracker server are fixed. Purchase events may replace
        // currencyCode with a per-event value.
        this.setCharSet("UTF-8");
        this.setCurrencyCode("USD");
        this.setTrackerServer("dps.sc.omtrdc.net");
    }

    // Main tracking methods
    private boolean trackAnalyticsEnabled() {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        // Network info is refreshed before the event is built so that getBasicEvent reads current
        // online status.
        _networkUtils.updateNetworkInfo();

        // The event carries the current activity from MainApplication rather than one passed by a
        // lifecycle callback.
        final TrackEvent event = getBasicEvent(TrackEventType.ANALYTICS_ENABLED);
        event.activity = MainApplication.getCurrentActivity();
        event.activityClassName = event.activity.getLocalClassName();

        final Message msg = _handler.obtainMessage(1, event);
        return _handler.sendMessage(msg);
    }

    /**
     * Called from onActivityStarted. It refreshes network info first and returns false without
     * queuing anything when the activity is null.
     */
    private boolean trackActivityStarted(Activity currentActivity) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }
        _networkUtils.updateNetworkInfo();

        boolean result = false;
        if (currentActivity != null) {
            final TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_START);
            event.activity = currentActivity;
            event.activityClassName = currentActivity.getLocalClassName();
            final Message msg = _handler.obtainMessage(1, event);
            result = _handler.sendMessage(msg);
        }

        return result;
    }

    /**
     * Pause and resume events carry the Activity object itself, and they do not refresh network
     * info before reading it.
     */
    private boolean trackActivityPaused(Activity currentActivity) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        final TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_PAUSE);
        event.activity = currentActivity;
        event.activityClassName = currentActivity.getLocalClassName();
        final Message msg = _handler.obtainMessage(1, event);
        return _handler.sendMessage(msg);
    }

    private boolean trackActivityResumed(Activity previousActivity) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        final TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_RESUME);
        event.activity = previousActivity;
        event.activityClassName = previousActivity.getLocalClassName();
        final Message msg = _handler.obtainMessage(1, event);
        return _handler.sendMessage(msg);
    }

    /**
     * Stop and destroy events carry only the class name and the configuration-change flag, read
     * from the activity by the callback.
     */
    private boolean trackActivityStopped(String previousClassName, boolean isChangingConfigurations) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        final TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_STOP);
        event.activityClassName = previousClassName;
        event.isChangingConfigurations = isChangingConfigurations;
        final Message msg = _handler.obtainMessage(1, event);
        return _handler.sendMessage(msg);
    }

    private boolean trackActivityDestroyed(String previousClassName, boolean isChangingConfigurations) {
        if(!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        final TrackEvent event = getBasicEvent(TrackEventType.ACTIVITY_DESTROYED);
        event.activityClassName = previousClassName;
        event.isChangingConfigurations = isChangingConfigurations;
        final Message msg = _handler.obtainMessage(1, event);
        return _handler.sendMessage(msg);
    }

    /**
     * Combines the display rotation with the device's default orientation. With a portrait
     * default, ROTATION_90 gives LANDSCAPE, or LANDSCAPE_FLIPPED on the reversed devices; with a
     * landscape default, ROTATION_90 gives PORTRAIT. Any other default orientation or rotation
     * value stays OTHER.
     */
    private AnalyticsOrientation getOrientation(Boolean isFolioEvent) {
        int rotationEnum = _deviceUtils.getCurrentRotation();
        Orientation defaultOrientation = _deviceUtils.getDefaultOrientation();
        AnalyticsOrientation orientation = AnalyticsOrientation.OTHER;
        // Amazon devices other than the two listed models report the 90 and 270 degree landscape
        // rotations swapped, so those two cases are exchanged for them.
        final boolean shouldReverse = Build.MANUFACTURER.equals("Amazon") && !Build.MODEL.equals("Kindle Fire")
                && !Build.MODEL.equals("KFOT");

        if (defaultOrientation == Orientation.PORTRAIT) {
            switch (rotationEnum) {
                case Surface.ROTATION_0:
                    orientation = AnalyticsOrientation.PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    if (shouldReverse) {
                        orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    } else {
                        orientation = AnalyticsOrientation.LANDSCAPE;
                    }
                    break;
                case Surface.ROTATION_180:
                    orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
                case Surface.ROTATION_270:
                    if (shouldReverse) {
                        orientation = AnalyticsOrientation.LANDSCAPE;
                    } else {
                        orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    }
                    break;
            }
        } else if (defaultOrientation == Orientation.LANDSCAPE) {
            // Landscape-default devices are not adjusted for the Amazon case.
            switch (rotationEnum) {
                case Surface.ROTATION_0:
                    orientation = AnalyticsOrientation.LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = AnalyticsOrientation.PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation = AnalyticsOrientation.LANDSCAPE_FLIPPED;
                    break;
                case Surface.ROTATION_270:
                    orientation = AnalyticsOrientation.PORTRAIT_FLIPPED;
                    break;
            }
        }

        // For folio events the helper is given the folio's supported orientations together with
        // the device orientation and returns the value to report.
        if (isFolioEvent) {
            orientation = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, orientation);
        }

        return orientation;
    }

    /**
     * Every public track method ends here. It checks the enabled status again and queues the event
     * on the handler thread as message code 1, returning whether the queue accepted it.
     */
    private boolean sendTrackEvent(final TrackEvent trackEvent){
        if(!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        final Message msg = _handler.obtainMessage(1, trackEvent);
        return _handler.sendMessage(msg);
    }

    /**
     * Builds a new event from the cached session keys, which are null until the first enabled
     * check has run initTrackerServiceProperties. Folio fields are copied only when the event type
     * counts as folio-related, and the indices are turned into strings, for example stack index 3
     * becomes "3".
     */
    TrackEvent getBasicEvent(final TrackEventType type) {
        final TrackEvent event = new TrackEvent(type);
        final Boolean isFolioEvent = TrackEventType.isFolioRelatedEvent(type);

        event.publicationId = _publicationId;
        event.segmentId = _segmentId;
        event.visitorId = _visitorId;
        event.viewerVersion = _viewerVersion;
        event.applicationVersion = _appVersion;
        event.osVersion = _osVersions;
        event.marketplace = _marketplace;
        event.distributionChannel = _distributionChannel;
        event.viewerType = _viewerType;
        event.currencyCode = _currencyCode;
        event.charSet = _charSet;
        event.reportSuiteId = _reportSuiteId;
        event.trackerServer = _trackerServer;

        // Online status is read when the event is built on the calling thread, not when it is
        // sent.
        event.networkStatus = _networkUtils.isOnline() ? NetworkStatus.ONLINE : NetworkStatus.OFFLINE;
        event.orientation = getOrientation(isFolioEvent);

        if (isFolioEvent) {
            event.stackId = String.valueOf(_stackIndex);
            event.folioFulfillmentId = _folioId;
            event.folioName = _folioName;
            event.screenId = String.valueOf(_screenIndex);
            event.purchaseType = _entitlementCategory;
            event.subscriberId = _subscriberId;
            event.subscriberType = _subscriberType;
            event.contentTitle = _contentTitle;
            event.folioLayoutType = _folioLayoutType;
            event.folioSupportedOrientations = _folioSupportedOrientations;

            // The article title goes into exactly one of adTitle and stackTitle, depending on
            // whether the current article was marked as an ad.
            if (_isStackAd) {
                event.adTitle = _contentTitle;
            } else {
                event.stackTitle = _contentTitle;
            }
        }

        return event;
    }

    /**
     * Adds overlay identity to a basic event and defaults the engagement to user-initiated;
     * callers may override that field afterwards.
     */
    TrackEvent getBasicOverlayEvent(final TrackEventType type, final String overlayName, final OverlayType overlayType) {
        final TrackEvent event = getBasicEvent(type);
        event.overlayName = overlayName;
        event.overlayType = overlayType;
        event.engagementType = EngagementType.USER_INITIATED;
        return event;
    }

    // Setter methods
    public void setPublicationId(String key) {
        // Session-key setters only store the value; events already built keep their own copies of
        // the strings.
        _publicationId = key;
    }

    public void setSegmentId(String key) {
        _segmentId = key;
    }

    public void setVisitorId(String key) {
        _visitorId = key;
    }

    public void setViewerVersion(Version key) {
        _viewerVersion = key.toString();
    }

    public void setAppVersion(String key) {
        _appVersion = key;
    }

    public void setOsVersion(String key) {
        _osVersions = key;
    }

    public void setDistributionChannel(AnalyticsMarketPlace key) {
        _distributionChannel = key;
    }

    public void setMarketplace(AnalyticsMarketPlace key) {
        _marketplace = key;
    }

    public void setViewerType(ViewerType key) {
        _viewerType = key;
    }

    public void setCharSet(String key) {
        _charSet = key;
    }

    public void setCurrencyCode(String key) {
        _currencyCode = key;
    }

    /**
     * The stored id always begins with the fixed prefix, and a non-empty id is appended after a
     * comma, so "abc" gives "REPORT_SUITE_ID,abc" while null or "" leaves the prefix alone.
     */
    public void setReportSuiteId(String reportSuiteId) {
        _reportSuiteId = "REPORT_SUITE_ID";

        if (reportSuiteId != null && reportSuiteId.length() > 0){
            _reportSuiteId = _reportSuiteId + "," + reportSuiteId;
        }
    }

    public void setTrackerServer(String serverAddress) {
        this._trackerServer = serverAddress;
    }

    /**
     * Stores folio context copied into later folio-related events; it is not reset between folios,
     * so values remain until the next call.
     */
    public void setFolio(String folioId, String folioName, PurchaseType entitlementCategory,
                         String subscriberId, String subscriberType, SupportedOrientations supportedOrientations) {
        _folioId = folioId;
        _folioName = folioName;
        _entitlementCategory = entitlementCategory;
        _subscriberId = subscriberId;
        _subscriberType = subscriberType;
        _folioSupportedOrientations = supportedOrientations;
    }

    /**
     * An ad title is prefixed, for example "Spring" becomes "AD: Spring". The ad flag also chooses
     * the extra content view type and whether the title is sent as adTitle or stackTitle.
     */
    public void setArticleInformation(String contentTitle, Boolean isAd, int stackIndex, LayoutType folioLayoutType) {
        if (isAd) {
            _contentTitle = "AD: " + contentTitle;
        } else {
            _contentTitle = contentTitle;
        }

        _isStackAd = isAd;
        _stackIndex = stackIndex;
        _folioLayoutType = folioLayoutType;
    }

    // Analytics Tracking Methods
    // Folio Content View event
    public boolean trackFolioContentView(int screenIndex) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        } else {
            // The screen index is stored before the event is built because getBasicEvent reads it
            // from the field. It remains the current position for later folio and overlay events.
            _screenIndex = screenIndex;
            final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_CONTENT_VIEW);
            // The event keeps FOLIO_CONTENT_VIEW and adds either the ad view or the editorial view
            // type.
            if (_isStackAd) {
                event.eventTypes.add(TrackEventType.FOLIO_AD_VIEW);
            } else {
                event.eventTypes.add(TrackEventType.FOLIO_EDIT_VIEW);
            }
            return sendTrackEvent(event);
        }
    }

    // Folio Purchases and other monetization events
    public boolean trackFolioPurchase(TrackEventType eventType, PurchaseType entitlementCategory, String productId,
                                      String folioId, String folioName, String price, String priceAmountMicros, String currencyCode) {
        // Delegates with every optional field (screen, stack, stack title and all ten custom
        // values) set to null.
        return trackFolioPurchaseExtra(eventType, entitlementCategory, productId, folioId, folioName, price, priceAmountMicros, currencyCode,
                null, null, null, null, null, null, null, null, null, null, null,
                null, null);
    }

    /**
     * Event fields set from the arguments overwrite the folio values that getBasicEvent may
     * already have copied from setFolio.
     */
    public boolean trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType entitlementCategory, String productId,
                                           String folioId, String folioName, String price, String priceAmountMicros, String currencyCode, String screenId,
                                           String stackId, String stackTitle, String customVar1, String customVar2,
                                           String customVar3, String customVar4, String customVar5, String customVar6,
                                           String customVar7, String customVar8, String customVar9, String customVar10) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        final TrackEvent event = getBasicEvent(eventType);
        event.purchaseType = entitlementCategory;
        event.productId = productId;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.folioFulfillmentId = folioId;
        event.folioName = folioName;

        // A micros amount is used only when both it and the currency code are non-empty. For
        // example, "990000" with "EUR" takes the micros path, while "990000" with "" falls back to
        // parsing the formatted price for both price and currency.
        if(!Strings.isNullOrEmpty(priceAmountMicros) && !Strings.isNullOrEmpty(currencyCode)){
            event.price = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
            event.currencyCode = currencyCode;
        }else{
            event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
            event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
        }

        event.custom1 = customVar1;
        event.custom2 = customVar2;
        event.custom3 = customVar3;
        event.custom4 = customVar4;
        event.custom5 = customVar5;
        event.custom6 = customVar6;
        event.custom7 = customVar7;
        event.custom8 = customVar8;
        event.custom9 = customVar9;
        event.custom10 = customVar10;

        return sendTrackEvent(event);
    }

    /**
     * Like trackFolioPurchaseExtra but with no purchase type or folio id, and with price and
     * currency always taken from the formatted price string.
     */
    public boolean trackCustom(TrackEventType eventType, String productId, String folioName, String price,
                               String screenId, String stackId, String stackTitle, String customVar1,
                               String customVar2, String customVar3, String customVar4,
                               String customVar5, String customVar6, String customVar7,
                               String customVar8, String customVar9, String customVar10)
    {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        }

        final TrackEvent event = getBasicEvent(eventType);
        event.productId = productId;
        event.screenId = screenId;
        event.stackId = stackId;
        event.stackTitle = stackTitle;
        event.folioName = folioName;
        event.price = AnalyticsEventHelper.getPriceFromFormattedPrice(price);
        event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);

        event.custom1 = customVar1;
        event.custom2 = customVar2;
        event.custom3 = customVar3;
        event.custom4 = customVar4;
        event.custom5 = customVar5;
        event.custom6 = customVar6;
        event.custom7 = customVar7;
        event.custom8 = customVar8;
        event.custom9 = customVar9;
        event.custom10 = customVar10;

        return sendTrackEvent(event);
    }

    // Folio Download related events for content access calculations

    public boolean trackFolioDownloadStarted(String folioId, String folioName, PurchaseType entitlementCategory,
                                             String subscriberId, String subscriberType) {
        // Nothing is sent, and false is returned, when tracking is off or the folio id is null or
        // empty.
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folioId != null && !folioId.isEmpty()) {
                final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_START);
                event.folioFulfillmentId = folioId;
                event.folioName = folioName;
                event.purchaseType = entitlementCategory;
                event.subscriberId = subscriberId;
                event.subscriberType = subscriberType;
                result = sendTrackEvent(event);
            }
        }
        return result;
    }

    /**
     * Requires both a folio and an error type. Folio details come from the Folio object, with its
     * issue id sent as the folio name, and the purchase type comes from the folio's download
     * entitlement.
     */
    public boolean trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folio != null && errorType != null) {
                final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL);
                event.folioFulfillmentId = folio.getId();
                event.folioName = folio.getIssueId();
                event.errorType = errorType;
                event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
                event.subscriberId = folio.getSubscriberId();
                event.subscriberType = folio.getSubscriberType();
                result = sendTrackEvent(event);
            }
        }
        return result;
    }

    public boolean trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folio != null && errorType != null) {
                final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR);
                event.folioFulfillmentId = folio.getId();
                event.folioName = folio.getIssueId();
                event.errorType = errorType;
                event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
                event.subscriberId = folio.getSubscriberId();
                event.subscriberType = folio.getSubscriberType();
                result = sendTrackEvent(event);
            }
        }
        return result;
    }

    /**
     * Only the folio id is added to the basic event. Any folio name or purchase type comes from
     * setFolio state when the event type counts as folio-related.
     */
    public boolean trackFolioDownloadResume(String folioId) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folioId != null && !folioId.isEmpty()) {
                final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME);
                event.folioFulfillmentId = folioId;
                result = sendTrackEvent(event);
            }
        }
        return result;
    }


    public boolean trackFolioDownloadCancelled(Folio folio) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folio != null) {
                final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL);
                event.folioFulfillmentId = folio.getId();
                event.folioName = folio.getIssueId();
                event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
                event.subscriberId = folio.getSubscriberId();
                event.subscriberType = folio.getSubscriberType();
                result = sendTrackEvent(event);
            }
        }
        return result;
    }

    /**
     * The download state given by the caller is attached; a null state is still sent as long as
     * the folio is non-null.
     */
    public boolean trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState currentState) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folio != null) {
                final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE);
                event.folioFulfillmentId = folio.getId();
                event.folioName = folio.getIssueId();
                event.downloadState = currentState;
                event.purchaseType = PurchaseType.getPurchaseType(folio.getDownloadEntitlementType());
                event.subscriberId = folio.getSubscriberId();
                event.subscriberType = folio.getSubscriberType();
                result = sendTrackEvent(event);
            }
        }
        return result;
    }

    /**
     * Matches trackFolioDownloadStarted: a non-empty folio id is required, and the other values
     * are copied as given.
     */
    public boolean trackFolioDownloadCompleted(String folioId, String folioName, PurchaseType entitlement,
                                               String subscriberId, String subscriberType) {
        boolean result = false;
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            if (folioId != null && !folioId.isEmpty()) {
                final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE);
                event.folioFulfillmentId = folioId;
                event.folioName = folioName;
                event.purchaseType = entitlement;
                event.subscriberId = subscriberId;
                event.subscriberType = subscriberType;
                result = sendTrackEvent(event);
            }
        }
        return result;
    }


    // Overlay root view event
    public boolean trackFolioOverlayView(String overlayId, OverlayType overlayType, int stackIndex, int screenIndex) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        } else {
            return false;
        }
    }

    // Overlay events
    public boolean trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType) {
        // Uses the stack index from setArticleInformation and the screen index from
        // trackFolioContentView, with no triggering overlay.
        return trackFolioOverlayStarted(overlayId, overlayType, _stackIndex, _screenIndex, EngagementType.USER_INITIATED, null, null);
    }

    /**
     * Explicit stack and screen indices replace those copied by getBasicEvent, and the engagement
     * type given here replaces the default set in getBasicOverlayEvent.
     */
    public boolean trackFolioOverlayStarted(String overlayId, OverlayType overlayType, int stackIndex,
                                            int screenIndex, EngagementType engagementType, String triggeringOverlayId, OverlayType triggeringOverlayType) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        } else {
            final TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, overlayId, overlayType);
            event.stackId = String.valueOf(stackIndex);
            event.screenId = String.valueOf(screenIndex);
            event.engagementType = engagementType;
            event.triggeringOverlayId = triggeringOverlayId;
            event.triggeringOverlayType = triggeringOverlayType;
            return sendTrackEvent(event);
        }
    }

    /**
     * Stop events keep the default user-initiated engagement and the stack and screen values
     * copied from the current state.
     */
    public boolean trackFolioOverlayStopped(String overlayId, OverlayType overlayType) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        } else {
            final TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_OVERLAY_STOP, overlayId, overlayType);
            return sendTrackEvent(event);
        }
    }

    // Video Overlay events
    public void trackFolioVideoOverlayStarted(String videoId, int stackIndex, int screenIndex, int videoLengthMs, int videoOffsetMs) {
        // The video methods return nothing, so the caller cannot tell whether the event was queued
        // or dropped.
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            final TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_START, videoId, OverlayType.VIDEO);
            event.stackId = String.valueOf(stackIndex);
            event.screenId = String.valueOf(screenIndex);
            // Integer division truncates, so 90500 ms becomes 90 s and anything under 1000 ms
            // becomes 0.
            event.videoLength = videoLengthMs / 1000;    // Pass video length in seconds
            event.videoOffset = videoOffsetMs / 1000;    // Pass video offset in seconds

            sendTrackEvent(event);
        }
    }

    public void trackFolioVideoOverlayStopped(String videoId, int stackIndex, int screenIndex, int videoOffsetMs) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            final TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_STOP, videoId, OverlayType.VIDEO);
            event.stackId = String.valueOf(stackIndex);
            event.screenId = String.valueOf(screenIndex);
            event.videoOffset = videoOffsetMs / 1000;    // Pass video offset in seconds

            sendTrackEvent(event);
        }
    }

    public void trackFolioVideoOverlayPaused(String videoId, int stackIndex, int screenIndex, int videoOffsetMs) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            final TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_PAUSE, videoId, OverlayType.VIDEO);
            event.stackId = String.valueOf(stackIndex);
            event.screenId = String.valueOf(screenIndex);
            event.videoOffset = videoOffsetMs / 1000;    // Pass video offset in seconds

            sendTrackEvent(event);
        }
    }

    public void trackFolioVideoOverlayResumed(String videoId, int stackIndex, int screenIndex, int videoOffsetMs) {
        if (checkAnalyticsEnabledAndInitIfNeeded()) {
            final TrackEvent event = getBasicOverlayEvent(TrackEventType.FOLIO_VIDEO_RESUME, videoId, OverlayType.VIDEO);
            event.stackId = String.valueOf(stackIndex);
            event.screenId = String.valueOf(screenIndex);
            event.videoOffset = videoOffsetMs / 1000;    // Pass video offset in seconds

            sendTrackEvent(event);
        }
    }

    // URL clicks
    public boolean trackURLClicks(String url, UrlDestination urlDestination, String overlayId, OverlayType overlayType) {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        } else {
            TrackEventType eventType;
            // Links inside an application overlay are counted as app URL clicks; every other
            // overlay type, including null, is counted as a folio URL click.
            if (overlayType == OverlayType.APPLICATION) {
                eventType = TrackEventType.APP_URL_CLICK;
            } else {
                eventType = TrackEventType.FOLIO_URL_CLICK;
            }
            final TrackEvent event = getBasicEvent(eventType);
            event.url = url;
            event.urlDestination = urlDestination;
            event.overlayName = overlayId;
            event.overlayType = overlayType;
            return sendTrackEvent(event);
        }
    }

    // End Of Article Reached

    public boolean trackFolioEndOfArticleReached() {
        if (!checkAnalyticsEnabledAndInitIfNeeded()) {
            return false;
        } else {
            final TrackEvent event = getBasicEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED);
            return sendTrackEvent(event);
        }
    }

    /**
     * True only between a configuration-change stop of the folio activity and the next resume of
     * that activity.
     */
    public boolean isFolioActivityRecreatedDueToChangingConfiguration() {
        return _folioActivityChangingConfiguration;
    }


    // Activity Lifecycle Callbacks
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The class name and configuration flag are read here, on the calling thread, so the
        // queued event does not depend on the activity later.
        trackActivityDestroyed(activity.getLocalClassName(), activity.isChangingConfigurations());
    }

    @Override
    public void onActivityPaused(Activity activity) {
        trackActivityPaused(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        trackActivityResumed(activity);

        // A resumed folio activity ends the recreation window that onActivityStopped may have
        // opened.
        if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
            _folioActivityChangingConfiguration = false;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        trackActivityStarted(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        trackActivityStopped(activity.getLocalClassName(), activity.isChangingConfigurations());

        // Recorded after the stop event is queued, so a recreated folio activity can ask whether
        // it came from a configuration change.
        if (activity.getLocalClassName().equals("folioview.FolioActivity")) {
            _folioActivityChangingConfiguration = activity.isChangingConfigurations();
        }
    }

}
