/*
 * Supplies the application-wide objects for a Dagger 1 object graph, built around the running
 * MainApplication that is passed to the constructor. The application instance is handed out as
 * Application, MainApplication and Context, and its resources and object graph are reached through
 * it. The @Singleton providers build one shared instance per graph of the database helper,
 * download manager, animator factory, connectivity manager, authentication provider, image loader
 * and scheduled executor. Three providers call back into the application's graph (provideGraph,
 * the open helper and the authentication provider), so the application must already hold its graph
 * before those bindings are requested. The module annotation declares which classes the graph may
 * inject and which classes get their static fields filled.
 */
package com.elrivik.andersen.patternbook;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.adobe.dps.sdk.ViewerSdkService;
import com.adobe.reader.ARApp;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiscCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.elrivik.andersen.patternbook.analytics.AnalyticsAppStartCloseMonitor;
import com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController;
import com.elrivik.andersen.patternbook.analytics.AnalyticsOverlayTrackingMonitor;
import com.elrivik.andersen.patternbook.analytics.OmnitureTracker;
import com.elrivik.andersen.patternbook.analytics.TrackerService;
import com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayStartTracker;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker;
import com.elrivik.andersen.patternbook.analytics.overlays.VideoOverlayTracker;
import com.elrivik.andersen.patternbook.auth.AuthProgressDialogFactory;
import com.elrivik.andersen.patternbook.auth.AuthenticationFragment;
import com.elrivik.andersen.patternbook.auth.AuthenticationHandler;
import com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.content.AssetView;
import com.elrivik.andersen.patternbook.content.ContentFactory;
import com.elrivik.andersen.patternbook.content.CrossfadeView;
import com.elrivik.andersen.patternbook.content.HtmlAssetView;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.MemoryManager;
import com.elrivik.andersen.patternbook.content.RendererFactory;
import com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory;
import com.elrivik.andersen.patternbook.content.overlays.AnimatorSetFactory;
import com.elrivik.andersen.patternbook.content.overlays.BackgroundAudioService;
import com.elrivik.andersen.patternbook.content.overlays.ButtonOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.CrossfadeOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.CustomVideoControls;
import com.elrivik.andersen.patternbook.content.overlays.CustomVideoView;
import com.elrivik.andersen.patternbook.content.overlays.FullscreenCustomVideoControls;
import com.elrivik.andersen.patternbook.content.overlays.FullscreenVideoActivity;
import com.elrivik.andersen.patternbook.content.overlays.ImageOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.ImagePanOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.ImageSequenceOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.MultiStateOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.ScrollableFrameOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.SlideshowAnimator;
import com.elrivik.andersen.patternbook.content.overlays.VideoOverlayView;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayActionTasks;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.entitlement.DirectEntitlementParser;
import com.elrivik.andersen.patternbook.entitlement.DirectEntitlementService;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.entitlement.EntitlementXmlParser;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader;
import com.elrivik.andersen.patternbook.folioview.FolioActivity;
import com.elrivik.andersen.patternbook.folioview.controller.ArticleContentViewController;
import com.elrivik.andersen.patternbook.folioview.controller.ArticleViewController;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewController;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.controller.NavigationController;
import com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory;
import com.elrivik.andersen.patternbook.folioview.model.ContentViewModel;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.model.VideoOverlayViewModel;
import com.elrivik.andersen.patternbook.folioview.toc.TocListAdapter;
import com.elrivik.andersen.patternbook.folioview.toc.TocListItemView;
import com.elrivik.andersen.patternbook.folioview.toc.TocListView;
import com.elrivik.andersen.patternbook.folioview.view.ArticleInfoView;
import com.elrivik.andersen.patternbook.folioview.view.ScrollView2D;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.BitmapPool;
import com.elrivik.andersen.patternbook.jsapi.AnalyticsApi;
import com.elrivik.andersen.patternbook.jsapi.ConfigurationApi;
import com.elrivik.andersen.patternbook.jsapi.DeviceApi;
import com.elrivik.andersen.patternbook.jsapi.DialogApi;
import com.elrivik.andersen.patternbook.jsapi.FolioDataApi;
import com.elrivik.andersen.patternbook.jsapi.JsApiMediator;
import com.elrivik.andersen.patternbook.jsapi.LibraryApi;
import com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator;
import com.elrivik.andersen.patternbook.jsapi.ReadingApi;
import com.elrivik.andersen.patternbook.jsapi.ReadingApiMediator;
import com.elrivik.andersen.patternbook.jsapi.SettingsApi;
import com.elrivik.andersen.patternbook.jsapi.TransactionApi;
import com.elrivik.andersen.patternbook.library.CoverGridView;
import com.elrivik.andersen.patternbook.library.CoverView;
import com.elrivik.andersen.patternbook.library.EntitlementBannerView;
import com.elrivik.andersen.patternbook.library.FolioOpenController;
import com.elrivik.andersen.patternbook.library.HtmlLibraryView;
import com.elrivik.andersen.patternbook.library.PreviewCachingStrategyFactory;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.library.model.LibraryViewModel;
import com.elrivik.andersen.patternbook.library.operation.ArticleParse;
import com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload;
import com.elrivik.andersen.patternbook.library.operation.BaseSectionDownload;
import com.elrivik.andersen.patternbook.library.operation.DownloadManager;
import com.elrivik.andersen.patternbook.library.operation.FolioArchive;
import com.elrivik.andersen.patternbook.library.operation.FolioDownload;
import com.elrivik.andersen.patternbook.library.operation.FolioParse;
import com.elrivik.andersen.patternbook.library.operation.FolioPurchase;
import com.elrivik.andersen.patternbook.library.operation.FolioUpdate;
import com.elrivik.andersen.patternbook.library.operation.GetFolioInfo;
import com.elrivik.andersen.patternbook.library.operation.LibraryUpdate;
import com.elrivik.andersen.patternbook.library.operation.LoadPreview;
import com.elrivik.andersen.patternbook.library.operation.OperationFactory;
import com.elrivik.andersen.patternbook.library.operation.OperationManager;
import com.elrivik.andersen.patternbook.library.operation.PartDownload;
import com.elrivik.andersen.patternbook.library.operation.PersistenceUtils;
import com.elrivik.andersen.patternbook.library.operation.RegisterReceipt;
import com.elrivik.andersen.patternbook.library.operation.SectionDownload;
import com.elrivik.andersen.patternbook.library.operation.SectionUpdate;
import com.elrivik.andersen.patternbook.library.operation.SignIn;
import com.elrivik.andersen.patternbook.library.operation.SignOut;
import com.elrivik.andersen.patternbook.library.operation.StackDownloadManager;
import com.elrivik.andersen.patternbook.library.operation.Subscribe;
import com.elrivik.andersen.patternbook.library.operation.ViewFolio;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider;
import com.elrivik.andersen.patternbook.library.preview.FolioPreviewProviderDependencyFactory;
import com.elrivik.andersen.patternbook.library.settings.SettingsActivity;
import com.elrivik.andersen.patternbook.library.settings.SettingsFragment;
import com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment;
import com.elrivik.andersen.patternbook.logging.LoggingService;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.model.OtherFolioPart;
import com.elrivik.andersen.patternbook.model.Section;
import com.elrivik.andersen.patternbook.model.Subscription;
import com.elrivik.andersen.patternbook.net.HttpUrlConnectionFactory;
import com.elrivik.andersen.patternbook.pdf.MuPdfLibrary;
import com.elrivik.andersen.patternbook.pdf.PdfManager;
import com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper;
import com.elrivik.andersen.patternbook.persistence.ModelObjectCache;
import com.elrivik.andersen.patternbook.persistence.PersistenceManager;
import com.elrivik.andersen.patternbook.persistence.UpgradeHelper;
import com.elrivik.andersen.patternbook.placeholder.SdcardBrowserActivity;
import com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.signal.collection.SignalingArrayList;
import com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.AlertUtils;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.DeviceUtils;
import com.elrivik.andersen.patternbook.utils.ExternalIntentHandler;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.FolioDescriptorUtils;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.JsonUtils;
import com.elrivik.andersen.patternbook.utils.MediaUtils;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.NotificationHelper;
import com.elrivik.andersen.patternbook.utils.PreferencesService;
import com.elrivik.andersen.patternbook.utils.RenditionUtils;
import com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory;
import com.elrivik.andersen.patternbook.utils.StorageLocation;
import com.elrivik.andersen.patternbook.utils.StorageLocationFactory;
import com.elrivik.andersen.patternbook.utils.TimeUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;
import com.elrivik.andersen.patternbook.utils.factories.ScrollerFactory;
import com.elrivik.andersen.patternbook.utils.factories.StreamFactory;
import com.elrivik.andersen.patternbook.utils.factories.ViewFactory;
import com.elrivik.andersen.patternbook.web.WebViewUtils;
import com.elrivik.andersen.patternbook.webview.DpsAbstractWebView;
import com.elrivik.andersen.patternbook.webview.DpsWebViewClient;
import com.elrivik.andersen.patternbook.webview.DpsWebViewGestureListener;
import com.elrivik.andersen.patternbook.webview.DpsWebViewJavascriptInterface;
import com.elrivik.andersen.patternbook.webview.InAppBrowserFragment;
import com.elrivik.andersen.patternbook.webview.JavascriptEventToViewerGesture;

import dagger.ObjectGraph;
import dagger.Provides;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Singleton;

@SuppressWarnings({
        "unused",
        "UnusedDeclaration"
})
@dagger.Module(
        injects = {
                ActivityLifecycleService.class,
                AlertUtils.class,
                AnalyticsAppStartCloseMonitor.class,
                AnalyticsApi.class,
                AnalyticsFolioController.class,
                AnalyticsOverlayTrackingMonitor.class,
                ApplicationOpenHelper.class,
                Article.class,
                ArticleContentViewController.class,
                ArticleInfoView.class,
                ArticleParse.class,
                ArticleViewController.class,
                AssetView.class,
                AuthenticationFragment.class,
                AuthenticationHandler.class,
                AuthenticationHandlerFactory.class,
                AuthProgressDialogFactory.class,
                BackgroundAudioService.class,
                BackgroundExecutor.class,
                BitmapFactory.class,
                BitmapPool.class,
                BitmapUtils.class,
                ButtonOverlayView.class,
                SettingsService.class,
                ContentFactory.class,
                ContentLifecycleDelegateFactory.class,
                ContentViewModel.class,
                CoverGridView.class,
                CoverView.class,
                CrossfadeOverlayView.class,
                CrossfadeView.class,
                CustomVideoControls.class,
                CustomVideoView.class,
                DeviceApi.class,
                ConfigurationApi.class,
                DeviceUtils.class,
                DialogApi.class,
                DirectEntitlementParser.class,
                DirectEntitlementService.class,
                DistributionService.class,
                DpsAbstractWebView.class,
                DpsWebViewClient.class,
                DpsWebViewGestureListener.class,
                DpsWebViewJavascriptInterface.class,
                EntitlementBannerView.class,
                EntitlementService.class,
                EntitlementXmlParser.class,
                ExternalIntentHandler.class,
                FileUtils.class,
                Folio.class,
                FolioActivity.class,
                FolioArchive.class,
                FolioDescriptorUtils.class,
                FolioFactory.class,
                FolioDataApi.class,
                FolioDownload.class,
                FolioOpenController.class,
                FolioParse.class,
                FolioPreviewProvider.class,
                FolioPreviewProviderDependencyFactory.class,
                FolioPurchase.class,
                FolioUpdate.class,
                FolioViewController.class,
                FolioViewModel.class,
                FolioViewUtils.class,
                FolioXmlReader.class,
                GetFolioInfo.class,
                FullscreenCustomVideoControls.class,
                FullscreenVideoActivity.class,
                HtmlLibraryFragment.class,
                HtmlLibraryView.class,
                HtmlAssetView.class,
                HttpUrlConnectionFactory.class,
                HttpUtils.class,
                ImageOverlayView.class,
                ImagePanOverlayView.class,
                ImageSequenceOverlayView.class,
                JavascriptEventToViewerGesture.class,
                JsApiMediator.class,
                JsonUtils.class,
                LibraryActivity.class,
                LibraryApi.class,
                LibraryApiMediator.class,
                LibraryModel.class,
                LibraryUpdate.class,
                LibraryViewModel.class,
                LoadPreview.class,
                LoggingService.class,
                MediaPlaybackManager.class,
                MediaUtils.class,
                MemoryManager.class,
                ModelObjectCache.class,
                MultiStateOverlayView.class,
                NativeLibraryFragment.class,
                NavigationController.class,
                NetworkUtils.class,
                NotificationHelper.class,
                OmnitureTracker.class,
                OperationFactory.class,
                OperationManager.class,
                OtherFolioPart.class,
                OverlayActionTasks.OpenLinkActionTask.class,
                OverlayActionTasks.ParallelActionTask.class,
                OverlayBindingActionService.class,
                OverlayStartTracker.class,
                OverlayTracker.class,
                PartDownload.class,
                PdfManager.class,
                PersistenceManager.class,
                PersistenceUtils.class,
                PreviewCachingStrategyFactory.class,
                PreferencesService.class,
                PurchasingServiceFactory.class,
                ReadingApi.class,
                ReadingApiMediator.class,
                RegisterReceipt.class,
                RendererFactory.class,
                RenditionUtils.class,
                ScrollableFrameOverlayView.class,
                ScrollerFactory.class,
                ScrollView2D.class,
                SdcardBrowserActivity.class,
                ViewerSdkService.SdkBinder.class,
                Section.class,
                SectionDownload.class,
                SectionUpdate.class,
                SettingsActivity.class,
                SettingsApi.class,
                SettingsFragment.class,
                SharedPreferencesFactory.class,
                SignalFactory.class,
                SignIn.class,
                SignOut.class,
                StorageLocation.class,
                StorageLocationFactory.class,
                StorageSelectorFragment.class,
                com.elrivik.andersen.patternbook.utils.StorageUtils.class,
                InAppBrowserFragment.class,
                SlideshowAnimator.class,
                StackDownloadManager.class,
                StreamFactory.class,
                Subscription.class,
                Subscribe.class,
                TransactionApi.class,
                ThreadUtils.class,
                TocListAdapter.class,
                TocListView.class,
                TocListItemView.class,
                TrackerService.class,
                TrackerServiceUtils.class,
                TimeUtils.class,
                UpgradeHelper.class,
                VideoOverlayTracker.class,
                VideoOverlayView.class,
                VideoOverlayViewModel.class,
                ViewControllerFactory.class,
                ViewerSdkService.class,
                ViewFactory.class,
                ViewFolio.class,
                WebOverlayView.class,
                WebViewActivity.class,
                WebViewUtils.class,
        },
        library = true,
        staticInjections = {
                BitmapFactory.class,
                FolioViewUtils.class,
                BaseFolioDownload.class,
                BaseSectionDownload.class,
                FolioArchive.class,
                Article.class,
                Folio.class,
                MuPdfLibrary.class,
                OtherFolioPart.class,
                Section.class,
                SignalingHashMap.class,
                SignalingArrayList.class,
                Subscription.class,
                ARApp.class
        }
)
public class ApplicationModule {

    // The running application that the application, context, resources, graph, open helper and
    // authentication providers read from; it stays null when the module is built with the
    // no-argument constructor.
    private MainApplication _app = null;

    /**
     * @param app our running application
     */
    public ApplicationModule(MainApplication app) {
        // Kept for the module's whole lifetime; no provider replaces it, so every binding that
        // hands out the application returns this same object.
        _app = app;
    }

    // With this constructor _app stays null, so provideApplication, provideMainApplication and
    // provideContext return null, and the providers that call a method on _app (graph, resources,
    // open helper, authentication provider) throw NullPointerException. A graph meant to serve the
    // app has to be created with the one-argument constructor.
    public ApplicationModule() {
    }

    // Unscoped, so Dagger calls this for each injection point, which costs nothing because it
    // always returns the same stored object.
    @Provides
    Application provideApplication() {
        return _app;
    }

    // Binds the concrete subclass as well, so injected classes can reach MainApplication methods
    // such as getApplicationGraph without casting an Application.
    @Provides
    MainApplication provideMainApplication() {
        return _app;
    }

    // Hands out the graph the application keeps, letting injected classes look up further objects
    // with get or inject. It returns whatever getApplicationGraph holds at the moment of the call,
    // so an injection that runs before the application has stored its graph receives that earlier
    // value.
    @Provides
    ObjectGraph provideGraph() {
        return _app.getApplicationGraph();
    }

    // Context is bound to the application itself rather than to an Activity, so long-lived
    // singletons that hold this context keep only the application-scoped one.
    @Provides
    Context provideContext() {
        return _app;
    }

    // Not scoped, so each injection point calls getResources again instead of sharing one captured
    // Resources object.
    @Provides
    Resources provideResources() {
        return _app.getResources();
    }

    // @Singleton limits this to one helper per graph, so every consumer of ApplicationOpenHelper
    // works against the same database connection holder.
    @Provides
    @Singleton
    ApplicationOpenHelper providesApplicationOpenHelper(Context context) {
        // Registers the helper class with ORMLite's OpenHelperManager before the helper is
        // requested, so the following getHelper call knows which class to construct.
        OpenHelperManager.setOpenHelperClass(ApplicationOpenHelper.class);
        // OpenHelperManager builds the helper itself and counts each getHelper call against its
        // shared instance, which is why the object arrives here with none of its dependencies set.
        ApplicationOpenHelper helper = OpenHelperManager.getHelper(context, ApplicationOpenHelper.class);

        //The helper isn't created by dagger, so inject it here.
        _app.getApplicationGraph().inject(helper);

        // Returned only after injection, so no consumer ever sees the helper with unset @Inject
        // fields; the inject call is accepted because ApplicationOpenHelper appears in the
        // module's injects list.
        return helper;
    }

    // Binds the DownloadManager interface to StackDownloadManager, and @Singleton makes every
    // consumer share the one instance built with the application, so downloads requested by
    // different classes go through the same manager.
    @Provides
    @Singleton
    DownloadManager provideDownloadManager() {
        return new StackDownloadManager(_app);
    }

    // The factory has no dependencies; the first injection builds it and every later one reuses
    // that instance.
    @Provides
    @Singleton
    AnimatorSetFactory provideAnimatorSetFactory() {
        return new AnimatorSetFactory();
    }

    // One ConnectivityManager per graph, shared by all consumers.
    @Provides
    @Singleton
    ConnectivityManager provideConnectivityManager() {
        // Reads the system service through the static MainApplication.getAppContext() instead of
        // _app, so this binding does not depend on the constructor argument; the cast matches what
        // Android returns for CONNECTIVITY_SERVICE.
        return (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    // Chooses the authentication backend from the injected settings: when isAdobeContentViewer is
    // true the provider is DistributionService, otherwise EntitlementService. Because the result
    // is @Singleton, the choice is made at the first injection and a later settings change does
    // not switch the backend for this graph.
    @Provides
    @Singleton
    AuthenticationProvider provideAuthenticationProvider(SettingsService settingsService) {
        AuthenticationProvider authenticationProvider;

        if (settingsService.isAdobeContentViewer()) {
            // Looked up through the application's graph rather than taken as a parameter, so only
            // the chosen service is built; both services are listed in the injects list, which
            // lets get succeed for either branch.
            authenticationProvider = _app.getApplicationGraph().get(DistributionService.class);
        } else {
            authenticationProvider = _app.getApplicationGraph().get(EntitlementService.class);
        }

        return authenticationProvider;
    }

    // Configures the global ImageLoader; @Singleton keeps Dagger from running this setup more than
    // once per graph, and every consumer gets the same instance. Images are cached on disk only,
    // with the in-memory cache turned off, and the disk cache has no size limit and sits in the
    // app's individual cache directory chosen by the library's StorageUtils.
    @Provides
    @Singleton
    ImageLoader provideImageLoader() {
        Context context = MainApplication.getAppContext();
        // These display options become the default for every load that does not pass its own
        // options, so disk caching applies to all such requests.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheOnDisc(true)
                .cacheInMemory(false)
                .build();
        // Loader threads run at NORM_PRIORITY - 2, which is 5 - 2 = 3, below the default thread
        // priority. LIFO processing starts the most recently requested image first, so images
        // requested last, for example while a list scrolls, load before ones queued earlier.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(context)
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .defaultDisplayImageOptions(options)
                .discCache(
                        new UnlimitedDiscCache(StorageUtils.getIndividualCacheDirectory(context), new Md5FileNameGenerator() {
                            // Overrides the MD5 name generator so cache file names ignore query
                            // parameters: "img/a.png?w=200" and "img/a.png?w=400" both hash
                            // "img/a.png" and share one cache file, so whichever copy was saved
                            // first is returned for both requests.
                            @Override
                            public String generate(String imageUri) {
                                // Cache by the URI without its query string
                                int queryStart = imageUri.indexOf("?");
                                // indexOf returns -1 when the URI has no '?', and the URI is then
                                // hashed unchanged; otherwise only the text before the first '?'
                                // is hashed, so a later '?' inside the query has no effect.
                                return super.generate(queryStart < 0 ? imageUri : imageUri.substring(0, queryStart));
                            }
                        }))
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .build();

        // The configuration is applied to the library's process-wide instance, so init has to run
        // before that instance loads anything.
        ImageLoader.getInstance().init(config);
        // Returns the static instance rather than a new object, so code that calls
        // ImageLoader.getInstance() directly shares the configuration applied above once this
        // provider has run.
        return ImageLoader.getInstance();
    }

    // One pool shared by every consumer of ScheduledExecutorService in the graph, because the
    // provider is @Singleton.
    @Provides
    @Singleton
    ScheduledExecutorService provideScheduledExecutor() {
        // Six core threads serve all scheduled tasks, and when more than six are due at once the
        // extra ones wait for a free thread; the threads come from ThreadUtils' factory under the
        // "ScheduledExecutor" name.
        return Executors.newScheduledThreadPool(6, ThreadUtils.getNamedThreadFactory("ScheduledExecutor"));
    }

}
