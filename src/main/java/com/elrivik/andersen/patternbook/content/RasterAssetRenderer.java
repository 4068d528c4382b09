/*
 * Decodes a raster image asset straight from its file path into a ref-counted bitmap, with
 * scheduling handled through the scheduler given to the base class.
 */
package com.elrivik.andersen.patternbook.content;

import com.elrivik.andersen.patternbook.foliomodel.RasterAsset;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {
    private final RasterAsset _asset;
    private final BitmapFactory _bitmapFactory;

    public RasterAssetRenderer(RasterAsset asset, PrioritizedTaskScheduler<LoadPriority> threadPool,
            BitmapFactory bitmapFactory) {
        super(threadPool);
        _asset = asset;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap render() {
        // The path comes from the asset's URI, and the decoded result is returned as is, with no
        // status checks of its own.
        RefCountedBitmap bitmap = _bitmapFactory.decodeFile(_asset.uri.getPath());
        return bitmap;
    }

    /**
     * returns the description of this renderer
     *
     * @return rendererDescription
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + ", uri:" + _asset.uri;
    }
}
