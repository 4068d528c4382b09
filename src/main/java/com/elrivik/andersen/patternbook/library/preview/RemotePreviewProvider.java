/*
 * Produces a preview by fetching the folio's library preview for the orientation from the
 * distribution service and scaling it to the descriptor's width and height. When the service
 * returns null, the failure is logged and null is returned without scaling. The result is returned
 * to the caller along with its reference.
 */
package com.elrivik.andersen.patternbook.library.preview;

import com.elrivik.andersen.patternbook.debug.log.DpsLog;
import com.elrivik.andersen.patternbook.debug.log.DpsLogCategory;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.image.BitmapFactory;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.Orientation;

class RemotePreviewProvider implements PreviewProvider{

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory){
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {

        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;

        RefCountedBitmap previewBitmap;
        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), descriptor);

        RefCountedBitmap libraryPreview = _distributionService.getLibraryPreview(folio, orientation);
        if (libraryPreview != null) {
            previewBitmap = _bitmapFactory.createScaledBitmap(libraryPreview, width, height);

            // The factory may return the source itself. The source is released only when a
            // separate scaled bitmap was made, so the reference handed to the caller is never the
            // one released.
            if (previewBitmap != libraryPreview) {
                libraryPreview.release();
            }

            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), descriptor);
        } else {
            previewBitmap = null;
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), descriptor);
        }
        return previewBitmap;
    }
}
