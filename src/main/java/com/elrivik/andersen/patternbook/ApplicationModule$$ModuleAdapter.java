/*
 * Registers ApplicationModule's provide methods with Dagger 1's object graph. The static arrays
 * declare which classes the module may members-inject and which classes receive static injection.
 * getBindings gives the graph one Binding per provided type, keyed by its fully qualified name.
 * Each nested adapter forwards get() to the matching provide method on the shared module instance.
 * Adapters with dependencies find them by key in attach() through the Linker and report them in
 * getDependencies(), so attach must run before get().
 */
package com.elrivik.andersen.patternbook;

import android.content.Context;
import android.content.res.Resources;
import android.net.ConnectivityManager;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.elrivik.andersen.patternbook.auth.AuthenticationProvider;
import com.elrivik.andersen.patternbook.configuration.SettingsService;
import com.elrivik.andersen.patternbook.content.overlays.AnimatorSetFactory;
import com.elrivik.andersen.patternbook.library.operation.DownloadManager;
import com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper;

import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.ModuleAdapter;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;

import javax.inject.Provider;

/**
 * A {@link dagger.internal.ModuleAdapter} for {@link com.elrivik.andersen.patternbook.ApplicationModule}.
 */
public final class ApplicationModule$$ModuleAdapter extends ModuleAdapter<ApplicationModule> {
	/**
	 * Members-injection keys: each entry is the prefix members/ followed by a binary class name,
	 * with $ marking a nested class. Each names a type the graph may inject through this module.
	 * In Dagger 1, ObjectGraph.inject() on a class not listed here is rejected, so a newly
	 * injectable class needs an entry whose spelling matches its class name exactly.
	 */
	private static final String[] INJECTS = {
			"members/com.elrivik.andersen.patternbook.utils.ActivityLifecycleService",
			"members/com.elrivik.andersen.patternbook.utils.AlertUtils",
			"members/com.elrivik.andersen.patternbook.analytics.AnalyticsAppStartCloseMonitor",
			"members/com.elrivik.andersen.patternbook.jsapi.AnalyticsApi",
			"members/com.elrivik.andersen.patternbook.analytics.AnalyticsFolioController",
			"members/com.elrivik.andersen.patternbook.analytics.AnalyticsOverlayTrackingMonitor",
			"members/com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper",
			"members/com.elrivik.andersen.patternbook.model.Article",
			"members/com.elrivik.andersen.patternbook.folioview.controller.ArticleContentViewController",
			"members/com.elrivik.andersen.patternbook.folioview.view.ArticleInfoView",
			"members/com.elrivik.andersen.patternbook.library.operation.ArticleParse",
			"members/com.elrivik.andersen.patternbook.folioview.controller.ArticleViewController",
			"members/com.elrivik.andersen.patternbook.content.AssetView",
			"members/com.elrivik.andersen.patternbook.auth.AuthenticationFragment",
			"members/com.elrivik.andersen.patternbook.auth.AuthenticationHandler",
			"members/com.elrivik.andersen.patternbook.auth.AuthenticationHandlerFactory",
			"members/com.elrivik.andersen.patternbook.auth.AuthProgressDialogFactory",
			"members/com.elrivik.andersen.patternbook.content.overlays.BackgroundAudioService",
			"members/com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor",
			"members/com.elrivik.andersen.patternbook.image.BitmapFactory",
			"members/com.elrivik.andersen.patternbook.image.BitmapPool",
			"members/com.elrivik.andersen.patternbook.utils.BitmapUtils",
			"members/com.elrivik.andersen.patternbook.content.overlays.ButtonOverlayView",
			"members/com.elrivik.andersen.patternbook.configuration.SettingsService",
			"members/com.elrivik.andersen.patternbook.content.ContentFactory",
			"members/com.elrivik.andersen.patternbook.content.delegates.ContentLifecycleDelegateFactory",
			"members/com.elrivik.andersen.patternbook.folioview.model.ContentViewModel",
			"members/com.elrivik.andersen.patternbook.library.CoverGridView",
			"members/com.elrivik.andersen.patternbook.library.CoverView",
			"members/com.elrivik.andersen.patternbook.content.overlays.CrossfadeOverlayView",
			"members/com.elrivik.andersen.patternbook.content.CrossfadeView",
			"members/com.elrivik.andersen.patternbook.content.overlays.CustomVideoControls",
			"members/com.elrivik.andersen.patternbook.content.overlays.CustomVideoView",
			"members/com.elrivik.andersen.patternbook.jsapi.DeviceApi",
			"members/com.elrivik.andersen.patternbook.jsapi.ConfigurationApi",
			"members/com.elrivik.andersen.patternbook.utils.DeviceUtils",
			"members/com.elrivik.andersen.patternbook.jsapi.DialogApi",
			"members/com.elrivik.andersen.patternbook.entitlement.DirectEntitlementParser",
			"members/com.elrivik.andersen.patternbook.entitlement.DirectEntitlementService",
			"members/com.elrivik.andersen.patternbook.distribution.DistributionService",
			"members/com.elrivik.andersen.patternbook.webview.DpsAbstractWebView",
			"members/com.elrivik.andersen.patternbook.webview.DpsWebViewClient",
			"members/com.elrivik.andersen.patternbook.webview.DpsWebViewGestureListener",
			"members/com.elrivik.andersen.patternbook.webview.DpsWebViewJavascriptInterface",
			"members/com.elrivik.andersen.patternbook.library.EntitlementBannerView",
			"members/com.elrivik.andersen.patternbook.entitlement.EntitlementService",
			"members/com.elrivik.andersen.patternbook.entitlement.EntitlementXmlParser",
			"members/com.elrivik.andersen.patternbook.utils.ExternalIntentHandler",
			"members/com.elrivik.andersen.patternbook.utils.FileUtils",
			"members/com.elrivik.andersen.patternbook.model.Folio",
			"members/com.elrivik.andersen.patternbook.folioview.FolioActivity",
			"members/com.elrivik.andersen.patternbook.library.operation.FolioArchive",
			"members/com.elrivik.andersen.patternbook.utils.FolioDescriptorUtils",
			"members/com.elrivik.andersen.patternbook.model.FolioFactory",
			"members/com.elrivik.andersen.patternbook.jsapi.FolioDataApi",
			"members/com.elrivik.andersen.patternbook.library.operation.FolioDownload",
			"members/com.elrivik.andersen.patternbook.library.FolioOpenController",
			"members/com.elrivik.andersen.patternbook.library.operation.FolioParse",
			"members/com.elrivik.andersen.patternbook.library.preview.FolioPreviewProvider",
			"members/com.elrivik.andersen.patternbook.library.preview.FolioPreviewProviderDependencyFactory",
			"members/com.elrivik.andersen.patternbook.library.operation.FolioPurchase",
			"members/com.elrivik.andersen.patternbook.library.operation.FolioUpdate",
			"members/com.elrivik.andersen.patternbook.folioview.controller.FolioViewController",
			"members/com.elrivik.andersen.patternbook.folioview.model.FolioViewModel",
			"members/com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils",
			"members/com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader",
			"members/com.elrivik.andersen.patternbook.library.operation.GetFolioInfo",
			"members/com.elrivik.andersen.patternbook.content.overlays.FullscreenCustomVideoControls",
			"members/com.elrivik.andersen.patternbook.content.overlays.FullscreenVideoActivity",
			"members/com.elrivik.andersen.patternbook.HtmlLibraryFragment",
			"members/com.elrivik.andersen.patternbook.library.HtmlLibraryView",
			"members/com.elrivik.andersen.patternbook.content.HtmlAssetView",
			"members/com.elrivik.andersen.patternbook.net.HttpUrlConnectionFactory",
			"members/com.elrivik.andersen.patternbook.utils.HttpUtils",
			"members/com.elrivik.andersen.patternbook.content.overlays.ImageOverlayView",
			"members/com.elrivik.andersen.patternbook.content.overlays.ImagePanOverlayView",
			"members/com.elrivik.andersen.patternbook.content.overlays.ImageSequenceOverlayView",
			"members/com.elrivik.andersen.patternbook.webview.JavascriptEventToViewerGesture",
			"members/com.elrivik.andersen.patternbook.jsapi.JsApiMediator",
			"members/com.elrivik.andersen.patternbook.utils.JsonUtils",
			"members/com.elrivik.andersen.patternbook.LibraryActivity",
			"members/com.elrivik.andersen.patternbook.jsapi.LibraryApi",
			"members/com.elrivik.andersen.patternbook.jsapi.LibraryApiMediator",
			"members/com.elrivik.andersen.patternbook.library.model.LibraryModel",
			"members/com.elrivik.andersen.patternbook.library.operation.LibraryUpdate",
			"members/com.elrivik.andersen.patternbook.library.model.LibraryViewModel",
			"members/com.elrivik.andersen.patternbook.library.operation.LoadPreview",
			"members/com.elrivik.andersen.patternbook.logging.LoggingService",
			"members/com.elrivik.andersen.patternbook.content.MediaPlaybackManager",
			"members/com.elrivik.andersen.patternbook.utils.MediaUtils",
			"members/com.elrivik.andersen.patternbook.content.MemoryManager",
			"members/com.elrivik.andersen.patternbook.persistence.ModelObjectCache",
			"members/com.elrivik.andersen.patternbook.content.overlays.MultiStateOverlayView",
			"members/com.elrivik.andersen.patternbook.NativeLibraryFragment",
			"members/com.elrivik.andersen.patternbook.folioview.controller.NavigationController",
			"members/com.elrivik.andersen.patternbook.utils.NetworkUtils",
			"members/com.elrivik.andersen.patternbook.utils.NotificationHelper",
			"members/com.elrivik.andersen.patternbook.analytics.OmnitureTracker",
			"members/com.elrivik.andersen.patternbook.library.operation.OperationFactory",
			"members/com.elrivik.andersen.patternbook.library.operation.OperationManager",
			"members/com.elrivik.andersen.patternbook.model.OtherFolioPart",
			"members/com.elrivik.andersen.patternbook.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask",
			"members/com.elrivik.andersen.patternbook.content.overlays.binding.OverlayActionTasks$ParallelActionTask",
			"members/com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService",
			"members/com.elrivik.andersen.patternbook.analytics.overlays.OverlayStartTracker",
			"members/com.elrivik.andersen.patternbook.analytics.overlays.OverlayTracker",
			"members/com.elrivik.andersen.patternbook.library.operation.PartDownload",
			"members/com.elrivik.andersen.patternbook.pdf.PdfManager",
			"members/com.elrivik.andersen.patternbook.persistence.PersistenceManager",
			"members/com.elrivik.andersen.patternbook.library.operation.PersistenceUtils",
			"members/com.elrivik.andersen.patternbook.library.PreviewCachingStrategyFactory",
			"members/com.elrivik.andersen.patternbook.utils.PreferencesService",
			"members/com.elrivik.andersen.patternbook.purchasing.PurchasingServiceFactory",
			"members/com.elrivik.andersen.patternbook.jsapi.ReadingApi",
			"members/com.elrivik.andersen.patternbook.jsapi.ReadingApiMediator",
			"members/com.elrivik.andersen.patternbook.library.operation.RegisterReceipt",
			"members/com.elrivik.andersen.patternbook.content.RendererFactory",
			"members/com.elrivik.andersen.patternbook.utils.RenditionUtils",
			"members/com.elrivik.andersen.patternbook.content.overlays.ScrollableFrameOverlayView",
			"members/com.elrivik.andersen.patternbook.utils.factories.ScrollerFactory",
			"members/com.elrivik.andersen.patternbook.folioview.view.ScrollView2D",
			"members/com.elrivik.andersen.patternbook.placeholder.SdcardBrowserActivity",
			"members/com.adobe.dps.sdk.ViewerSdkService$SdkBinder",
			"members/com.elrivik.andersen.patternbook.model.Section",
			"members/com.elrivik.andersen.patternbook.library.operation.SectionDownload",
			"members/com.elrivik.andersen.patternbook.library.operation.SectionUpdate",
			"members/com.elrivik.andersen.patternbook.library.settings.SettingsActivity",
			"members/com.elrivik.andersen.patternbook.jsapi.SettingsApi",
			"members/com.elrivik.andersen.patternbook.library.settings.SettingsFragment",
			"members/com.elrivik.andersen.patternbook.utils.SharedPreferencesFactory",
			"members/com.elrivik.andersen.patternbook.signal.SignalFactory",
			"members/com.elrivik.andersen.patternbook.library.operation.SignIn",
			"members/com.elrivik.andersen.patternbook.library.operation.SignOut",
			"members/com.elrivik.andersen.patternbook.utils.StorageLocation",
			"members/com.elrivik.andersen.patternbook.utils.StorageLocationFactory",
			"members/com.elrivik.andersen.patternbook.library.settings.StorageSelectorFragment",
			"members/com.elrivik.andersen.patternbook.utils.StorageUtils",
			"members/com.elrivik.andersen.patternbook.webview.InAppBrowserFragment",
			"members/com.elrivik.andersen.patternbook.content.overlays.SlideshowAnimator",
			"members/com.elrivik.andersen.patternbook.library.operation.StackDownloadManager",
			"members/com.elrivik.andersen.patternbook.utils.factories.StreamFactory",
			"members/com.elrivik.andersen.patternbook.model.Subscription",
			"members/com.elrivik.andersen.patternbook.library.operation.Subscribe",
			"members/com.elrivik.andersen.patternbook.jsapi.TransactionApi",
			"members/com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils",
			"members/com.elrivik.andersen.patternbook.folioview.toc.TocListAdapter",
			"members/com.elrivik.andersen.patternbook.folioview.toc.TocListView",
			"members/com.elrivik.andersen.patternbook.folioview.toc.TocListItemView",
			"members/com.elrivik.andersen.patternbook.analytics.TrackerService",
			"members/com.elrivik.andersen.patternbook.analytics.TrackerServiceUtils",
			"members/com.elrivik.andersen.patternbook.utils.TimeUtils",
			"members/com.elrivik.andersen.patternbook.persistence.UpgradeHelper",
			"members/com.elrivik.andersen.patternbook.analytics.overlays.VideoOverlayTracker",
			"members/com.elrivik.andersen.patternbook.content.overlays.VideoOverlayView",
			"members/com.elrivik.andersen.patternbook.folioview.model.VideoOverlayViewModel",
			"members/com.elrivik.andersen.patternbook.folioview.controller.ViewControllerFactory",
			"members/com.adobe.dps.sdk.ViewerSdkService",
			"members/com.elrivik.andersen.patternbook.utils.factories.ViewFactory",
			"members/com.elrivik.andersen.patternbook.library.operation.ViewFolio",
			"members/com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView",
			"members/com.elrivik.andersen.patternbook.WebViewActivity",
			"members/com.elrivik.andersen.patternbook.web.WebViewUtils",
	};

	/**
	 * Classes whose static fields are filled when injectStatics() is called on the graph. These
	 * are Class literals rather than key strings, so renaming one of these classes breaks
	 * compilation here instead of leaving a stale key behind.
	 */
	private static final Class<?>[] STATIC_INJECTIONS = {
			com.elrivik.andersen.patternbook.image.BitmapFactory.class,
			com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils.class,
			com.elrivik.andersen.patternbook.library.operation.BaseFolioDownload.class,
			com.elrivik.andersen.patternbook.library.operation.BaseSectionDownload.class,
			com.elrivik.andersen.patternbook.library.operation.FolioArchive.class,
			com.elrivik.andersen.patternbook.model.Article.class,
			com.elrivik.andersen.patternbook.model.Folio.class,
			com.elrivik.andersen.patternbook.pdf.MuPdfLibrary.class,
			com.elrivik.andersen.patternbook.model.OtherFolioPart.class,
			com.elrivik.andersen.patternbook.model.Section.class,
			com.elrivik.andersen.patternbook.signal.collection.SignalingHashMap.class,
			com.elrivik.andersen.patternbook.signal.collection.SignalingArrayList.class,
			com.elrivik.andersen.patternbook.model.Subscription.class,
			com.adobe.reader.ARApp.class,
	};

	/**
	 * No other modules are included, so a dependency not provided in getBindings below, such as
	 * SettingsService, must be resolvable by the graph itself or by another module added to the
	 * same graph.
	 */
	private static final Class<?>[] INCLUDES = {
	};

	public ApplicationModule$$ModuleAdapter() {
		// Passes the arrays above plus three flags. In Dagger 1's ModuleAdapter these flags are
		// overrides (false: these bindings may not replace others under the same key), complete
		// (true: every dependency must be satisfiable within the graph) and library (true:
		// bindings nobody injects are not reported).
		super(INJECTS, STATIC_INJECTIONS, false, INCLUDES, true, true);
	}

	/**
	 * Builds a fresh ApplicationModule through its no-argument constructor, for when the graph is
	 * created without a module instance being supplied.
	 */
	@Override
	protected ApplicationModule newModule() {
		return new ApplicationModule();
	}

	/**
	 * Fills the graph's key-to-binding map. Each map key must equal the provide key its adapter
	 * passes to the Binding constructor, otherwise lookups by one name reach a binding that
	 * reports another. All twelve adapters share the module instance held by this adapter, so that
	 * instance must be set before this runs. A null module would only show up later, as a
	 * NullPointerException inside each get().
	 */
	@Override
	public void getBindings(Map<String, Binding<?>> bindings) {
		// The five framework and graph bindings registered first pass false for singleton in their
		// constructors, while the seven after them are singletons.
		bindings.put("android.app.Application", new ProvideApplicationProvidesAdapter(module));
		bindings.put("com.elrivik.andersen.patternbook.MainApplication", new ProvideMainApplicationProvidesAdapter(module));
		bindings.put("android.content.Context", new ProvideContextProvidesAdapter(module));
		bindings.put("dagger.ObjectGraph", new ProvideGraphProvidesAdapter(module));
		bindings.put("android.content.res.Resources", new ProvideResourcesProvidesAdapter(module));
		// This is the only binding whose dependency comes from this same map: its adapter requests
		// the Context key registered above.
		bindings.put("com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper", new ProvidesApplicationOpenHelperProvidesAdapter(module));
		bindings.put("com.elrivik.andersen.patternbook.library.operation.DownloadManager", new ProvideDownloadManagerProvidesAdapter(module));
		bindings.put("com.elrivik.andersen.patternbook.content.overlays.AnimatorSetFactory", new ProvideAnimatorSetFactoryProvidesAdapter(module));
		bindings.put("android.net.ConnectivityManager", new ProvideConnectivityManagerProvidesAdapter(module));
		// AuthenticationProvider depends on SettingsService, which has no entry in this map and is
		// looked up by key through the Linker in its adapter's attach().
		bindings.put("com.elrivik.andersen.patternbook.auth.AuthenticationProvider", new ProvideAuthenticationProviderProvidesAdapter(module));
		bindings.put("com.nostra13.universalimageloader.core.ImageLoader", new ProvideImageLoaderProvidesAdapter(module));
		bindings.put("java.util.concurrent.ScheduledExecutorService", new ProvideScheduledExecutorProvidesAdapter(module));
	}

	/**
	 * Supplies the ScheduledExecutorService. It has no dependencies, so it overrides neither
	 * attach nor getDependencies, and get() only calls the provide method.
	 */
	public static final class ProvideScheduledExecutorProvidesAdapter extends Binding<ScheduledExecutorService> implements Provider<ScheduledExecutorService> {
		private final ApplicationModule module;

		public ProvideScheduledExecutorProvidesAdapter(ApplicationModule module) {
			// The arguments are the provide key, no members key, singleton true, and text naming
			// the provide method for error messages. With singleton true the graph reuses the
			// first result, so provideScheduledExecutor() runs once and every injection point
			// shares one executor.
			super("java.util.concurrent.ScheduledExecutorService", null, true, "com.elrivik.andersen.patternbook.ApplicationModule.provideScheduledExecutor()");
			this.module = module;
			// Marks the binding as library so graph validation does not flag it when nothing
			// injects it.
			setLibrary(true);
		}

		@Override
		public ScheduledExecutorService get() {
			return module.provideScheduledExecutor();
		}

	}

	/**
	 * Same shape as the executor adapter: a singleton with no dependencies, so every user of the
	 * graph shares one ImageLoader from provideImageLoader().
	 */
	public static final class ProvideImageLoaderProvidesAdapter extends Binding<ImageLoader> implements Provider<ImageLoader> {
		private final ApplicationModule module;

		public ProvideImageLoaderProvidesAdapter(ApplicationModule module) {
			super("com.nostra13.universalimageloader.core.ImageLoader", null, true, "com.elrivik.andersen.patternbook.ApplicationModule.provideImageLoader()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public ImageLoader get() {
			return module.provideImageLoader();
		}

	}

	/**
	 * The only adapter here that needs a binding from outside this module.
	 */
	public static final class ProvideAuthenticationProviderProvidesAdapter extends Binding<AuthenticationProvider> implements Provider<AuthenticationProvider> {
		/**
		 * Null until attach() runs. get() dereferences it, so calling get() on an adapter that was
		 * never attached throws NullPointerException.
		 */
		private Binding<SettingsService> settingsService;
		private final ApplicationModule module;

		public ProvideAuthenticationProviderProvidesAdapter(ApplicationModule module) {
			super("com.elrivik.andersen.patternbook.auth.AuthenticationProvider", null, true, "com.elrivik.andersen.patternbook.ApplicationModule.provideAuthenticationProvider()");
			this.module = module;
			setLibrary(true);
		}

		/**
		 * Looks the dependency up by its string key and names ApplicationModule as the requester,
		 * so a missing SettingsService is reported against this module. The cast is unchecked
		 * because requestBinding returns a wildcard binding, so the key string and the cast type
		 * must name the same class.
		 */
		@Override
		public void attach(Linker linker) {
			settingsService = (Binding<SettingsService>)linker.requestBinding("com.elrivik.andersen.patternbook.configuration.SettingsService", ApplicationModule.class);
		}

		/**
		 * Reports SettingsService as a get-time dependency so graph validation can trace it.
		 * Nothing goes into injectMembersBindings because the members key passed to super is null.
		 */
		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			getBindings.add(settingsService);
		}

		/**
		 * Worked path: the first request for AuthenticationProvider calls settingsService.get(),
		 * which yields a SettingsService from whichever binding the linker attached, and passes it
		 * to provideAuthenticationProvider. Because singleton is true, later requests reuse that
		 * first provider and SettingsService is not fetched again for it.
		 */
		@Override
		public AuthenticationProvider get() {
			return module.provideAuthenticationProvider(settingsService.get());
		}

	}

	/**
	 * A singleton with no declared dependencies, so the graph calls provideConnectivityManager()
	 * at most once and shares the result.
	 */
	public static final class ProvideConnectivityManagerProvidesAdapter extends Binding<ConnectivityManager> implements Provider<ConnectivityManager> {
		private final ApplicationModule module;

		public ProvideConnectivityManagerProvidesAdapter(ApplicationModule module) {
			super("android.net.ConnectivityManager", null, true, "com.elrivik.andersen.patternbook.ApplicationModule.provideConnectivityManager()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public ConnectivityManager get() {
			return module.provideConnectivityManager();
		}

	}

	/**
	 * Shares one AnimatorSetFactory across the graph, and requests no dependencies.
	 */
	public static final class ProvideAnimatorSetFactoryProvidesAdapter extends Binding<AnimatorSetFactory> implements Provider<AnimatorSetFactory> {
		private final ApplicationModule module;

		public ProvideAnimatorSetFactoryProvidesAdapter(ApplicationModule module) {
			super("com.elrivik.andersen.patternbook.content.overlays.AnimatorSetFactory", null, true, "com.elrivik.andersen.patternbook.ApplicationModule.provideAnimatorSetFactory()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public AnimatorSetFactory get() {
			return module.provideAnimatorSetFactory();
		}

	}

	/**
	 * Binds the DownloadManager from this app's library.operation package, not
	 * android.app.DownloadManager. Only the import and the key string make that distinction, so
	 * the two must stay in step.
	 */
	public static final class ProvideDownloadManagerProvidesAdapter extends Binding<DownloadManager> implements Provider<DownloadManager> {
		private final ApplicationModule module;

		public ProvideDownloadManagerProvidesAdapter(ApplicationModule module) {
			super("com.elrivik.andersen.patternbook.library.operation.DownloadManager", null, true, "com.elrivik.andersen.patternbook.ApplicationModule.provideDownloadManager()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public DownloadManager get() {
			return module.provideDownloadManager();
		}

	}

	/**
	 * Builds the ApplicationOpenHelper from the graph's Context. The Context binding is not a
	 * singleton, but this binding is, so the Context is fetched once for it and the helper keeps
	 * whatever Context came back first.
	 */
	public static final class ProvidesApplicationOpenHelperProvidesAdapter extends Binding<ApplicationOpenHelper> implements Provider<ApplicationOpenHelper> {
		private Binding<Context> appContext;
		private final ApplicationModule module;

		public ProvidesApplicationOpenHelperProvidesAdapter(ApplicationModule module) {
			super("com.elrivik.andersen.patternbook.persistence.ApplicationOpenHelper", null, true, "com.elrivik.andersen.patternbook.ApplicationModule.providesApplicationOpenHelper()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public void attach(Linker linker) {
			// Requests the plain Context key, which resolves to ProvideContextProvidesAdapter in
			// this module's own map.
			appContext = (Binding<Context>)linker.requestBinding("android.content.Context", ApplicationModule.class);
		}

		@Override
		public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
			// Listing appContext lets validation see that this singleton depends on a
			// non-singleton binding from the same module.
			getBindings.add(appContext);
		}

		@Override
		public ApplicationOpenHelper get() {
			// As with the AuthenticationProvider adapter, this throws NullPointerException if
			// attach() has not run first.
			return module.providesApplicationOpenHelper(appContext.get());
		}

	}

	/**
	 * Unlike the adapters above, this one passes false for singleton, so every injection calls
	 * provideResources() again. Two injection points get the same Resources only if the module
	 * method returns a stored object.
	 */
	public static final class ProvideResourcesProvidesAdapter extends Binding<Resources> implements Provider<Resources> {
		private final ApplicationModule module;

		public ProvideResourcesProvidesAdapter(ApplicationModule module) {
			super("android.content.res.Resources", null, false, "com.elrivik.andersen.patternbook.ApplicationModule.provideResources()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public Resources get() {
			return module.provideResources();
		}

	}

	/**
	 * Exposes a graph to injected code. It is not a singleton, so each injection point triggers a
	 * new provideGraph() call, and which graph comes back depends on what the module holds at that
	 * moment.
	 */
	public static final class ProvideGraphProvidesAdapter extends Binding<ObjectGraph> implements Provider<ObjectGraph> {
		private final ApplicationModule module;

		public ProvideGraphProvidesAdapter(ApplicationModule module) {
			super("dagger.ObjectGraph", null, false, "com.elrivik.andersen.patternbook.ApplicationModule.provideGraph()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public ObjectGraph get() {
			return module.provideGraph();
		}

	}

	/**
	 * Not a singleton, so every Context injection calls provideContext(). The
	 * ApplicationOpenHelper adapter in this module is one consumer of this key.
	 */
	public static final class ProvideContextProvidesAdapter extends Binding<Context> implements Provider<Context> {
		private final ApplicationModule module;

		public ProvideContextProvidesAdapter(ApplicationModule module) {
			super("android.content.Context", null, false, "com.elrivik.andersen.patternbook.ApplicationModule.provideContext()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public Context get() {
			return module.provideContext();
		}

	}

	/**
	 * Binds the concrete application class under its own key, separate from the
	 * android.app.Application key below. A class that asks for one type does not receive the
	 * other's binding, so both entries are needed.
	 */
	public static final class ProvideMainApplicationProvidesAdapter extends Binding<MainApplication> implements Provider<MainApplication> {
		private final ApplicationModule module;

		public ProvideMainApplicationProvidesAdapter(ApplicationModule module) {
			super("com.elrivik.andersen.patternbook.MainApplication", null, false, "com.elrivik.andersen.patternbook.ApplicationModule.provideMainApplication()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public MainApplication get() {
			return module.provideMainApplication();
		}

	}

	/**
	 * The Application type is written fully qualified both in the code and in the key, because it
	 * is not imported. Like the other framework bindings it is unscoped, so provideApplication()
	 * runs on every request.
	 */
	public static final class ProvideApplicationProvidesAdapter extends Binding<android.app.Application> implements Provider<android.app.Application> {
		private final ApplicationModule module;

		public ProvideApplicationProvidesAdapter(ApplicationModule module) {
			super("android.app.Application", null, false, "com.elrivik.andersen.patternbook.ApplicationModule.provideApplication()");
			this.module = module;
			setLibrary(true);
		}

		@Override
		public android.app.Application get() {
			return module.provideApplication();
		}

	}

}
