/*
 * Maps each folio overlay model to its view by type and hands each view the injected services it
 * needs. It also builds state views for multi-state overlays and the remote views and builder for
 * the audio notification. Hyperlinks become a ButtonOverlay made on the spot with a click binding.
 * Image overlays get either a plain image view or a crossfade of thumbnail, full PDF and viewport
 * renderings. The multi-state view and each state view receive this factory itself, and @Singleton
 * gives one shared instance per injection graph.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.R;
import com.elrivik.andersen.patternbook.analytics.overlays.OverlayStartTracker;
import com.elrivik.andersen.patternbook.content.LoadPriority;
import com.elrivik.andersen.patternbook.content.MediaPlaybackManager;
import com.elrivik.andersen.patternbook.content.RendererFactory;
import com.elrivik.andersen.patternbook.content.overlays.binding.OverlayBindingActionService;
import com.elrivik.andersen.patternbook.content.overlays.web.WebOverlayView;
import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.AudioOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ButtonOverlay;
import com.elrivik.andersen.patternbook.foliomodel.Dimension;
import com.elrivik.andersen.patternbook.foliomodel.HyperlinkOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ImageOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ImagePanOverlay;
import com.elrivik.andersen.patternbook.foliomodel.ImageSequenceOverlay;
import com.elrivik.andersen.patternbook.foliomodel.MultiStateOverlay;
import com.elrivik.andersen.patternbook.foliomodel.OnEventOverlayBinding;
import com.elrivik.andersen.patternbook.foliomodel.OpenLinkAction;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.RasterAsset;
import com.elrivik.andersen.patternbook.foliomodel.ScrollableFrameOverlay;
import com.elrivik.andersen.patternbook.foliomodel.VideoOverlay;
import com.elrivik.andersen.patternbook.foliomodel.WebviewOverlay;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.folioview.model.VideoOverlayViewModel;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;
import com.elrivik.andersen.patternbook.utils.BitmapUtils;
import com.elrivik.andersen.patternbook.utils.MediaUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates the view for each kind of overlay, the views of multi-state overlay states, and the
 * pieces of the background audio notification.
 */
@Singleton
public class OverlayFactory {
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    BitmapUtils _bitmapUtils;

    @Inject
    OverlayBindingActionService _bindingService;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    MediaPlaybackManager _mediaPlaybackManager;

    @Inject
    MediaUtils _mediaUtils;

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * The empty constructor lets the injector create the factory and fill the fields above.
     */
    @Inject
    public OverlayFactory() {}

    /**
     * @return the view for the overlay, or null for overlays that have no view (ads, panoramas)
     * or no asset or bounds in this orientation
     */
    public IOverlayView contentForOverlay(Context context, Article article, Overlay overlay, IOverlayDataStore dataStore, Orientation orientation) {
        // Stays null for any type not matched below; that case is only logged.
        IOverlayView result = null;

        // The first matching instanceof wins, so a subclass of a listed model type gets that
        // branch's view.
        if (overlay instanceof ImageOverlay) {
            result = contentForImageOverlay(context, article, (ImageOverlay) overlay, orientation);
        } else if (overlay instanceof ButtonOverlay) {
            result = new ButtonOverlayView(article, (ButtonOverlay) overlay, dataStore, context, orientation, _bindingService,
                    _rendererFactory, _signalFactory, _threadUtils, _bitmapUtils);
        } else if (overlay instanceof MultiStateOverlay) {
            // The factory passes itself here, as it does to each StateView in createStateView.
            result = new MultiStateOverlayView(article, (MultiStateOverlay) overlay, dataStore, context, orientation, this,
                    _activityLifecycleService, new MultiStateOverlayView.PlaySlideshowTaskFactory(), _signalFactory, _threadUtils,
                    _bindingService);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            result = new ScrollableFrameOverlayView(context, article, (ScrollableFrameOverlay) overlay, orientation, _signalFactory);
        } else if (overlay instanceof AudioOverlay) {
            result = new AudioOverlayView(context, article, (AudioOverlay) overlay, orientation, _bindingService, _executor,
                    _activityLifecycleService, _threadUtils, _mediaUtils, _mediaPlaybackManager, _bitmapFactory, _bitmapUtils,
                    _signalFactory);
        } else if (overlay instanceof VideoOverlay) {
            // Video views take the view model held by the folio view model for this overlay and
            // article, not the overlay itself; the cast expects a VideoOverlayViewModel there.
            VideoOverlayViewModel viewModel = (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article);
            result = new VideoOverlayView(context, article, viewModel, orientation, _bindingService, _activityLifecycleService,
                    _signalFactory);
        } else if (overlay instanceof WebviewOverlay) {
            result = new WebOverlayView(context, article, (WebviewOverlay) overlay, dataStore, _activityLifecycleService,
                    _signalFactory);
        } else if (overlay instanceof ImagePanOverlay) {
            result = new ImagePanOverlayView(context, article, (ImagePanOverlay) overlay, orientation, _signalFactory);
        } else if (overlay instanceof ImageSequenceOverlay) {
            result = new ImageSequenceOverlayView(article, (ImageSequenceOverlay) overlay, context, orientation, _bitmapUtils,
                    _activityLifecycleService);
        } else if (overlay instanceof HyperlinkOverlay) {
            result = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay) overlay, dataStore, orientation);
        } else {
            DpsLog.d(DpsLogCategory.OVERLAYS, "No view for overlay %s (%s)", overlay.id, overlay.getClass().getSimpleName());
        }

        return result;
    }

    public StateView createStateView(Context context, Article article, MultiStateOverlay.State state, IOverlayDataStore dataStore,
                                     Orientation orientation, OverlayStartTracker tracker) {
        return new StateView(context, article, state, dataStore, orientation, tracker, this, _signalFactory, _threadUtils);
    }

    public RemoteViews getViewForAudioNotification() {
        // The layout is resolved in the application's own package, not through a passed context.
        return new RemoteViews(MainApplication.getAppContext().getPackageName(), R.layout.player_layout_notification);
    }

    public NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
        // Returns a new builder on every call; the caller configures and builds it.
        return new NotificationCompat.Builder(context);
    }

    // A hyperlink is a button with the link's up and down art, whose click binding opens its link.
    private IOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay, IOverlayDataStore dataStore,
                                                    Orientation orientation) {
        // Without bounds for the current orientation there is nothing to place, so no view is
        // made.
        final Rect bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;
        if (bounds == null) {
            return null;
        }

        final ButtonOverlay button = new ButtonOverlay(overlay.id);
        // Both raster assets get the size of the current orientation's bounds; portrait bounds of
        // 200 by 80 pixels give 200×80, and the same asset object serves both orientations.
        final Dimension size = new Dimension(bounds.width(), bounds.height());
        button.portraitBounds = overlay.portraitBounds;
        button.landscapeBounds = overlay.landscapeBounds;
        button.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;
        // Missing art leaves that state's assets unset on the button.
        if (overlay.upStateAssetUri != null) {
            button.portraitNormalAsset = button.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, size);
        }
        if (overlay.downStateAssetUri != null) {
            button.portraitDownAsset = button.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, size);
        }

        // The link's URI, in-app flag and confirmation flag are copied so the click acts as the
        // hyperlink would.
        final OpenLinkAction link = new OpenLinkAction();
        link.uri = overlay.uri;
        link.openInApp = overlay.openInApplication;
        link.requestConfirmation = overlay.requestNavigationConfirmation;
        final OnEventOverlayBinding click = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
        click.action = link;
        button.bindings.add(click);

        // From here the hyperlink is shown and handled as an ordinary button overlay.
        return new ButtonOverlayView(article, button, dataStore, context, orientation, _bindingService, _rendererFactory, _signalFactory,
                _threadUtils, _bitmapUtils);
    }

    // A PDF image sits on its raster thumbnail and gets a sharper viewport rendering when zoomed,
    // as ContentFactory does for tiles.
    private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation) {
        final boolean portrait = orientation == Orientation.PORTRAIT;
        final Asset asset = portrait ? overlay.portraitAsset : overlay.landscapeAsset;

        if (asset instanceof PdfAsset) {
            final PdfAsset pdfAsset = (PdfAsset) asset;
            final RasterAsset thumbnail = portrait ? overlay.portraitPdfThumbnail : overlay.landscapePdfThumbnail;
            // Without a thumbnail, the crossfade gets null as its background view.
            final ImageOverlayView thumbnailView = thumbnail == null ? null : new ImageOverlayView(context, article, overlay, thumbnail,
                    orientation, _rendererFactory.rendererForAsset(article, thumbnail), LoadPriority.ContentType.OVERLAY_BACKGROUND,
                    _signalFactory, false);
            // These two PDF views differ in the last renderer argument and in their load priority
            // types, giving one full rendering and one viewport rendering.
            final ImageOverlayView pdfView = new ImageOverlayView(context, article, overlay, pdfAsset, orientation,
                    _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false), LoadPriority.ContentType.OVERLAY,
                    _signalFactory, false);
            final ImageOverlayView viewportView = new ImageOverlayView(context, article, overlay, pdfAsset, orientation,
                    _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true), LoadPriority.ContentType.OVERLAY_VIEWPORT,
                    _signalFactory, false);
            return new CrossfadeOverlayView(context, LoadPriority.ContentType.OVERLAY_BACKGROUND, thumbnailView, pdfView, viewportView,
                    _signalFactory, article, overlay, -1);
        } else if (asset != null) {
            return new ImageOverlayView(context, article, overlay, asset, orientation, _rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY, _signalFactory, false);
        }
        return null;
    }
}
