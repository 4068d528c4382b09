/*
 * Builds the view for one tile of an article, choosing the view type from the class of the tile's
 * content asset. contentForTile hands raster, PDF and HTML assets to one private builder each;
 * these wrap renderers from the injected RendererFactory in AssetView or HtmlAssetView objects,
 * and put raster and PDF views, with an optional thumbnail, inside a CrossfadeView.
 */
package com.elrivik.andersen.patternbook.content;

import android.content.Context;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.foliomodel.HtmlAsset;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.RasterAsset;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.folioview.model.FolioViewModel;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.pdf.PdfManager;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.elrivik.andersen.patternbook.utils.ActivityLifecycleService;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentFactory {
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    @Inject
    BitmapFactory _bitmapFactory;

    @Inject
    RendererFactory _rendererFactory;

    @Inject
    FolioViewModel _folioViewModel;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    PdfManager _pdfManager;

    @Inject
    SignalFactory _signalFactory;

    /**
     * Empty: the services arrive by field injection after construction, so they are still null
     * while this runs.
     */
    @Inject
    public ContentFactory() {}

    /**
     * Returns null when the tile is null or its content is none of the three handled asset
     * classes. The browse thumbnail is passed on only when it is a RasterAsset; any other
     * thumbnail type becomes null rather than an error.
     */
    public IContent contentForTile(Article article, Tile tile, Context context) {
        IContent result = null;

        if (tile != null) {
            RasterAsset thumbnailAsset = null;
            if (tile.browseThumbnail instanceof RasterAsset) {
                thumbnailAsset = (RasterAsset) tile.browseThumbnail;
            }
            if (tile.content instanceof RasterAsset) {
                result = contentForRasterAsset(article, (RasterAsset)tile.content, thumbnailAsset, context);
            } else if (tile.content instanceof PdfAsset) {
                result = contentForPdfAsset(article, (PdfAsset)tile.content, thumbnailAsset, context);
            } else if (tile.content instanceof HtmlAsset) {
                result = contentForHtmlAsset(article, (HtmlAsset) tile.content, thumbnailAsset, context);
            }
        }
        return result;
    }

    private CrossfadeView contentForRasterAsset(final Article article, final RasterAsset rasterAsset, final RasterAsset thumbnailAsset, Context context) {
        final AssetView thumbnailView;

        if (thumbnailAsset == null) {
            thumbnailView = null;
        } else {
            // The thumbnail gets TILE_BACKGROUND priority and the full asset TILE_FOREGROUND, so
            // the loader can rank the placeholder and the real image apart.
            thumbnailView = new AssetView(context, thumbnailAsset, _rendererFactory.rendererForAsset(article, thumbnailAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        }

        final AssetView assetView = new AssetView(context, rasterAsset, _rendererFactory.rendererForAsset(article, rasterAsset), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

        // Raster content has no viewport layer, so the third view slot is null; thumbnailView is
        // also null when the tile had no raster thumbnail.
        final CrossfadeView crossfadeView = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, thumbnailView, assetView, null, _signalFactory, -1);

        return crossfadeView;
    }

    private CrossfadeView contentForPdfAsset(final Article article, final PdfAsset pdfAsset, final RasterAsset thumbnailAsset, Context context) {
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdfAsset.uri, thumbnailAsset == null ? null : thumbnailAsset.uri);
        final AssetView thumbnailView = thumbnailAsset == null ? null : new AssetView(context, thumbnailAsset, _rendererFactory.rendererForAsset(article, thumbnailAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);

        // The PDF yields two views of the same asset that differ only in the last renderer flag
        // and in load priority, foreground versus viewport; both go into the crossfade with the
        // thumbnail.
        final AssetView fgView = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);
        final AssetView viewportView = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);

        final CrossfadeView crossfadeView = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, thumbnailView, fgView, viewportView, _signalFactory, -1);

        return crossfadeView;
    }

    private IContent contentForHtmlAsset(final Article article, final HtmlAsset htmlAsset, final RasterAsset thumbnailAsset, Context context) {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");
        // HTML content ignores the thumbnail and the RendererFactory, reads the article's named
        // anchor and trusted flag when the view is built, and is returned without a CrossfadeView
        // wrapper.
        final HtmlAssetView htmlAssetView = new HtmlAssetView(context, htmlAsset, LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory, _activityLifecycleService);

        return htmlAssetView;
    }

}
