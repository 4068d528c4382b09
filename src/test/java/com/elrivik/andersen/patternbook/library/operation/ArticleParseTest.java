/*
 * Reads stubs/folios/sample/Folio.xml through the graph's FolioXmlReader to get the folio and its
 * first article. It then runs the ArticleParse that OperationFactory makes for that article,
 * calling run directly on the test thread. The parse must end with no throwable and must have
 * filled the article from its own Folio.xml: title Cover, horizontal portrait layout and two
 * portrait tiles.
 */
package com.elrivik.andersen.patternbook.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.net.Uri;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.foliomodel.LayoutType;
import com.elrivik.andersen.patternbook.foliomodel.parser.FolioXmlReader;
import com.elrivik.andersen.patternbook.model.Article;
import com.elrivik.andersen.patternbook.model.Folio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;

import dagger.ObjectGraph;

/** Job: read an installed article's own Folio.xml into the Article (its title, layout and pages). */
@RunWith(RobolectricTestRunner.class)
public class ArticleParseTest {
    @Test
    public void readsTheArticleFolioXmlIntoTheArticle() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        File sample = new File("stubs/folios/sample").getAbsoluteFile();
        Folio folio = graph.get(FolioXmlReader.class).readTopLevelFolioXml(new FileInputStream(new File(sample, "Folio.xml")), Uri.fromFile(sample));
        Article cover = folio.getArticles().get(0);

        // The folio's binding direction, as read from the top-level Folio.xml, is passed along
        // with the article.
        ArticleParse parse = graph.get(OperationFactory.class).createArticleParse(cover, folio.isRightBinding());
        parse.run();

        assertNull(parse.getThrowable());
        assertEquals("Cover", cover.getTitle());
        assertEquals(LayoutType.HORIZONTAL, cover.getPortraitLayoutPolicy());
        assertEquals(2, cover.getPortraitTiles().size());
    }
}
