/*
 * Reads the sample folio on disk through the FolioXmlReader taken from the application graph. The
 * top-level Folio.xml gives the Folio and its list of articles. Each article's own Folio.xml, read
 * through readArticle, gives an ArticleDescriptor with its tiles, overlays, bindings, actions and
 * states. The last test passes inline XML and expects a parse error and a version that is too old
 * to come out as FolioReaderException, with the cause kept.
 */
package com.elrivik.andersen.patternbook.foliomodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.net.Uri;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.foliomodel.*;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;
import com.elrivik.andersen.patternbook.model.vo.ArticleDescriptor;
import com.elrivik.andersen.patternbook.utils.BaseXmlParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xml.sax.SAXParseException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Job: read a folio (the sample folio in stubs/folios becomes the folio model; bad Folio.xml is refused). */
@RunWith(RobolectricTestRunner.class)
public class FolioXmlReaderTest {
    /**
     * Resolved against the working directory and made absolute, so the paths that isSampleFile
     * builds match the paths in the asset URIs.
     */
    private static final File SAMPLE = new File("stubs/folios/sample").getAbsoluteFile();

    private FolioXmlReader _reader;

    @Before
    public void setUp() {
        // Takes the reader from the application graph, which supplies what it depends on.
        _reader = ((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().get(FolioXmlReader.class);
    }

    /**
     * Passes the article's folder with its Folio.xml, which is the folder where its assets are
     * found, such as cover/page2.png.
     */
    private ArticleDescriptor readArticle(String id) throws Exception {
        File dir = new File(SAMPLE, id);
        return _reader.readArticleFolioXml(new FileInputStream(new File(dir, "Folio.xml")), dir, false);
    }

    /**
     * Compares only the URI path and ignores the scheme, so a file URI under SAMPLE matches the
     * file built from SAMPLE and the given relative path.
     */
    private static boolean isSampleFile(Asset asset, String path) {
        return asset.uri.getPath().equals(new File(SAMPLE, path).getPath());
    }

    @Test
    public void readsTheFolioWithItsArticlesAndPages() throws Exception {
        // Reads the top-level folio with the folder's file URI as its root; article roots are
        // later resolved as subfolders named by id.
        Folio folio = _reader.readTopLevelFolioXml(new FileInputStream(new File(SAMPLE, "Folio.xml")), Uri.fromFile(SAMPLE));

        assertEquals("sample", folio.getId());
        assertEquals("Patternbook Sample", folio.getMagazineTitle());
        assertEquals(SupportedOrientations.PORTRAIT_ONLY, folio.getSupportedOrientations());
        assertEquals(new TargetDimension(1024, 768), folio.getTargetDimensions());
        List<String> ids = new ArrayList<>();
        for (Article a : folio.getArticles()) ids.add(a.getId());
        assertEquals(Arrays.asList("cover", "features", "web"), ids);
        assertEquals(new File(SAMPLE, "cover"), folio.getArticles().get(0).getRoot());

        ArticleDescriptor cover = readArticle("cover");
        assertEquals("Cover", cover.title);
        assertEquals(LayoutType.HORIZONTAL, cover.portraitLayoutPolicy);
        assertEquals(2, cover.portraitTiles.size());
        Tile page2 = cover.portraitTiles.get(1);
        assertTrue(page2.content instanceof RasterAsset && isSampleFile(page2.content, "cover/page2.png"));
        // In a horizontal layout the second portrait page sits one page width to the right of the
        // first: left 768, right 768 + 768 = 1536, and a height of 1024.
        assertEquals(new Rect(768, 0, 1536, 1024), page2.bounds);

        ArticleDescriptor web = readArticle("web");
        Asset html = web.portraitTiles.get(0).content;
        assertTrue(html instanceof HtmlAsset && isSampleFile(html, "web/index.html"));
        // Builds the expected value with the same parser helper, so the comparison matches the
        // type and time zone that the reader produces.
        assertEquals(BaseXmlParser.parseDateString("2024-03-01T12:00:00Z"), web.lastUpdated);
        assertTrue(web.alwaysDisplayOverlays); // the attribute left out
    }

    @Test
    public void readsTheArticleOverlaysWithActionsBindingsAndStates() throws Exception {
        Tile page = readArticle("features").portraitTiles.get(0);
        // Selects the PDF's page by index, here 1.
        assertEquals(1, ((PdfAsset) page.content).pageIndex);
        assertTrue(isSampleFile(page.content, "features/page.pdf"));
        Map<String, Overlay> o = new HashMap<>();
        for (Overlay overlay : page.overlays) o.put(overlay.id, overlay);
        // The map keeps one entry per id, so a count of 11 also shows that the overlay ids are
        // distinct.
        assertEquals(11, o.size());

        assertTrue(isSampleFile(((ImageOverlay) o.get("image1")).portraitAsset, "features/red.png"));
        // Video and web overlays are checked by path suffix only.
        assertTrue(((VideoOverlay) o.get("video1")).uri.getPath().endsWith("features/video.mp4"));
        assertTrue(isSampleFile(((AudioOverlay) o.get("audio1")).portraitPauseAssets.get(0), "features/brown.png"));
        assertEquals(Uri.parse("navto://cover"), ((HyperlinkOverlay) o.get("link1")).uri);
        assertTrue(((WebviewOverlay) o.get("web1")).uri.getPath().endsWith("features/overlay.html"));
        assertEquals(new Rect(150, 50, 450, 250), ((ImagePanOverlay) o.get("pan1")).portraitInitialViewport);
        ImageSequenceOverlay sequence = (ImageSequenceOverlay) o.get("sequence1");
        assertEquals(2, sequence.portraitAssets.size());
        assertEquals(6f, sequence.framesPerSecond, 0f);
        ScrollableFrameOverlay frame = (ScrollableFrameOverlay) o.get("frame1");
        assertTrue(frame.allowVerticalScroll);
        assertEquals(new Rect(0, 0, 300, 600), frame.portraitScrollableBounds);

        ButtonOverlay button = (ButtonOverlay) o.get("button1");
        assertTrue(isSampleFile(button.portraitDownAsset, "features/brown.png"));
        // Bindings are read by position, in the order they appear in the sample XML.
        OnEventOverlayBinding click = (OnEventOverlayBinding) button.bindings.get(0);
        NextStateOverlayAction next = (NextStateOverlayAction) click.action;
        assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
        assertEquals("mso1", next.target);
        assertTrue(next.isForwardDirection && next.stopAtEnd);
        OverlayActionGroup group = (OverlayActionGroup) ((OnEventOverlayBinding) button.bindings.get(1)).action;
        assertEquals(OverlayActionGroup.Type.SEQUENCE, group.type);
        assertEquals("s1", ((ChangeStateOverlayAction) group.actions.get(0)).state);
        assertTrue(group.actions.get(1) instanceof StartOverlayAction);
        MatchOverlayBinding match = (MatchOverlayBinding) button.bindings.get(2);
        // Compares all six match fields as one list, so a failure shows every field together.
        assertEquals(Arrays.asList("mso1", "state", "s2", "selected", "true", "false"), Arrays.asList(match.target,
                match.attributeToMatch, match.valueToMatch, match.attributeToSet, match.valueToSetIfMatch, match.valueToSetIfNoMatch));

        MultiStateOverlay mso = (MultiStateOverlay) o.get("mso1");
        // The state keys come back in document order, s1 before s2.
        assertEquals(Arrays.asList("s1", "s2"), new ArrayList<>(mso.states.keySet()));
        assertEquals("s1", mso.defaultState.id);
        assertEquals("mso1_blue", mso.states.get("s2").portraitChildren.get(0).id);
        assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, mso.swipeBehavior);
        assertEquals(250, mso.stateTransitionDuration);

        MultiStateOverlay slideshow = (MultiStateOverlay) o.get("slideshow1");
        assertEquals(Arrays.asList("S1", "S2"), new ArrayList<>(slideshow.states.keySet()));
        // The slideshow starts playing on entering view, which the FolioActivityTest relies on
        // when it waits for S2.
        OnEventOverlayBinding autoStart = (OnEventOverlayBinding) slideshow.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.ENTERVIEW, autoStart.type);
        assertTrue(autoStart.action instanceof PlaySlideshowOverlayAction);
    }

    @Test
    public void refusesMalformedAndTooOldFolioXml() {
        // The contentStacks element is never closed, so the underlying SAX parse error comes out
        // as the cause.
        FolioReaderException malformed = assertThrows(FolioReaderException.class, () -> _reader.readArticleFolioXml(
                xml("<folio version=\"2.0.0\" id=\"x\"><contentStacks>"), SAMPLE, false));
        assertTrue(malformed.getCause() instanceof SAXParseException);

        // The XML is well formed, but version 1.6.0 is refused with the message given in the
        // cause.
        FolioReaderException tooOld = assertThrows(FolioReaderException.class, () -> _reader.readTopLevelFolioXml(
                xml("<folio version=\"1.6.0\" id=\"old\"/>"), Uri.fromFile(SAMPLE)));
        assertEquals("Folio version is no longer supported.", tooOld.getCause().getMessage());
    }

    private static ByteArrayInputStream xml(String text) {
        return new ByteArrayInputStream(text.getBytes());
    }
}
