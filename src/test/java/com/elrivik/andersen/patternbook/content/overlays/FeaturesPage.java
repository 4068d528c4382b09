/*
 * Reads the sample folio's second article and the first portrait tile of its features article
 * through the app's FolioXmlReader, indexes that tile's overlays by id, and builds their views
 * through the injected OverlayFactory. The instance is also the factory's overlay data store, so
 * data stored by one view lasts as long as this object.
 */
package com.elrivik.andersen.patternbook.content.overlays;

import android.net.Uri;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.foliomodel.Overlay;
import com.elrivik.andersen.patternbook.foliomodel.Tile;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Orientation;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

/** The sample folio's features page (a PDF page with one overlay of each kind), read by the app's FolioXmlReader, with the app's OverlayFactory. */
class FeaturesPage implements IOverlayDataStore {
    final OverlayFactory factory;
    final Article article;
    final Tile page;
    final Map<String, Overlay> overlays = new HashMap<>();
    private final Map<Overlay, Object> _data = new HashMap<>();

    FeaturesPage() throws Exception {
        // the graph hands OverlayFactory out only by injection, as into the audio service
        BackgroundAudioService service = new BackgroundAudioService();
        MainApplication.getApplication().getApplicationGraph().inject(service);
        // The injected field is read directly; this class shares the overlays package.
        factory = service._overlayFactory;
        FolioXmlReader reader = MainApplication.getApplication().getApplicationGraph().get(FolioXmlReader.class);
        File sample = new File("stubs/folios/sample").getAbsoluteFile();
        File dir = new File(sample, "features");
        // Index 1 is the second article of the top-level Folio.xml; the page itself comes from the
        // features directory's own Folio.xml.
        article = reader.readTopLevelFolioXml(new FileInputStream(new File(sample, "Folio.xml")), Uri.fromFile(sample)).getArticles().get(1);
        page = reader.readArticleFolioXml(new FileInputStream(new File(dir, "Folio.xml")), dir, false).portraitTiles.get(0);
        // A later overlay with the same id replaces an earlier one in the map.
        for (Overlay overlay : page.overlays) overlays.put(overlay.id, overlay);
    }

    IOverlayView view(String id, Orientation orientation) {
        return factory.contentForOverlay(RuntimeEnvironment.getApplication(), article, overlays.get(id), this, orientation);
    }

    public Object retrieveDataForOverlay(Overlay overlay) { return _data.get(overlay); }

    public void storeDataForOverlay(Overlay overlay, Object data) { _data.put(overlay, data); }
}
