package com.elrivik.andersen.patternbook.content;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.elrivik.andersen.patternbook.foliomodel.Asset;
import com.elrivik.andersen.patternbook.foliomodel.PdfAsset;
import com.elrivik.andersen.patternbook.foliomodel.RasterAsset;
import com.elrivik.andersen.patternbook.folioview.controller.FolioViewUtils;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.pdf.PdfLibrary;
import com.elrivik.andersen.patternbook.pdf.PdfManager;
import com.elrivik.andersen.patternbook.utils.FileUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;
import com.elrivik.andersen.patternbook.utils.concurrent.PrioritizedTaskScheduler;
import com.elrivik.andersen.patternbook.utils.concurrent.ThreadUtils;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class RendererFactory {
    private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
    private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
    private final BackgroundExecutor _executor;
    @Inject
    PdfManager _pdfManager;
    @Inject
    FolioViewUtils _folioViewUtils;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    FileUtils _fileUtils;

    @Inject
    public RendererFactory(BackgroundExecutor executor) {
        _executor = executor;
        _pdfScheduler = new PrioritizedTaskScheduler<>(_executor, 1);
        _rasterScheduler = new PrioritizedTaskScheduler<>(_executor, 1);
    }

    /**
     * Creates a new renderer
     *
     * @param article  target article to be acted
     * @param asset    document to be rendered
     * @return a newly constructed renderer
     */
    public AbstractRenderer rendererForAsset(Article article, Asset asset) {
        AbstractRenderer renderer = null;
        if (asset instanceof PdfAsset) {
            renderer = new PdfAssetRenderer(article, (PdfAsset) asset, _pdfScheduler, _pdfManager, false, _folioViewUtils,
                    _threadUtils, _bitmapFactory, _fileUtils);
            renderer.setContentDeclaredSize(asset.size);

        } else if (asset instanceof RasterAsset) {
            renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler, _bitmapFactory);
        } else {
            throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
        }

        return renderer;
    }

    /**
     * this creates an renderer for pdf assets only. For general, use rendererForAsset()
     *
     * @param article  target article to be acted
     * @param pdfAsset document to be rendered
     * @return a newly constructed pdf renderer
     */
    public AbstractRenderer rendererForPdfAsset(Article article, PdfAsset pdfAsset, boolean isViewScrollable,
                                                boolean isViewportScalable) {
        AbstractRenderer renderer = null;
        renderer = new PdfAssetRenderer(article, pdfAsset, _pdfScheduler, _pdfManager, isViewportScalable, _folioViewUtils,
                _threadUtils, _bitmapFactory, _fileUtils);
        renderer.setContentDeclaredSize(pdfAsset.size);
        return renderer;
    }

    /**
     * release managed resources for all cached document renderers
     */
    public void releaseResources() {
        _pdfScheduler.cancelAll();
        _rasterScheduler.cancelAll();

        // Release resources held by PDF library
        ListenableFutureTask<Boolean> newPDFLibraryReleaseResourceCallable = ListenableFutureTask.create(
                newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
        _pdfScheduler.schedule(newPDFLibraryReleaseResourceCallable, null);
    }

    /**
     * Creates callable for releasing resources of PDF library
     *
     * @param pdfLibrary PDF library releasing resources
     */
    private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLibrary) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                pdfLibrary.releaseResources();
                return true;
            }
        };
    }
}
