/*
 * Builds two PreviewDescriptors for the same sample folio that differ only in
 * portraitPreviewVersion, 1 and then 2. One 100 by 133 bitmap is stored through the disk cache
 * from FolioPreviewProviderDependencyFactory. The cache must report the first as cached but not
 * the second, so the version is part of what it keys on. It must also accept storing the same
 * bitmap again under the new version.
 */
package com.elrivik.andersen.patternbook.library.preview;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.foliomodel.TargetDimension;
import com.elrivik.andersen.patternbook.image.RefCountedBitmap;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.model.Orientation;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dagger.ObjectGraph;

/** Job: keep a folio's library preview on disk, and store it again when the folio brings a new preview version. */
@RunWith(RobolectricTestRunner.class)
public class DiskPreviewCacheTest {

    @Test
    public void cachesANewPreviewVersionAgain() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        PreviewCache cache = graph.get(FolioPreviewProviderDependencyFactory.class).createDiskCache();
        FolioDescriptor folio = new FolioDescriptor();
        folio.id = "sample";
        folio.targetDimensions = new TargetDimension(1024, 768);
        folio.portraitPreviewVersion = 1;
        // Each PreviewDescriptor gets its own createFolio call, made while the version was 1 and
        // then while it was 2.
        PreviewDescriptor first = new PreviewDescriptor(graph.get(FolioFactory.class).createFolio(folio), Orientation.PORTRAIT, 100);
        folio.portraitPreviewVersion = 2;
        PreviewDescriptor second = new PreviewDescriptor(graph.get(FolioFactory.class).createFolio(folio), Orientation.PORTRAIT, 100);
        RefCountedBitmap bitmap = new RefCountedBitmap(Bitmap.createBitmap(100, 133, Bitmap.Config.ARGB_8888), null, null);

        assertTrue(cache.cachePreview(bitmap, first));
        assertTrue(cache.isCached(first));
        assertFalse(cache.isCached(second));
        assertTrue(cache.cachePreview(bitmap, second));
        assertTrue(cache.isCached(second));
    }
}
