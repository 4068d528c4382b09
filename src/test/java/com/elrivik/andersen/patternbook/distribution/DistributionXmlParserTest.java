/*
 * Parses a small manifest held in memory: one content stack that has a content element, followed
 * by one empty stack. Both stacks are expected to become article descriptors.
 */
package com.elrivik.andersen.patternbook.distribution;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;

/** Job: a folio's download reads each of its articles from the server's manifest. */
@RunWith(RobolectricTestRunner.class)
public class DistributionXmlParserTest {

    @Test
    public void readsTheStacksAfterOneThatHasContent() throws Exception {
        // The second stack has no children, so it checks that parsing goes on past the first
        // stack's content element.
        String manifest = "<folio bindingDirection=\"left\"><contentStacks>"
                + "<contentStack id=\"cover\"><content/></contentStack><contentStack id=\"story\"/>"
                + "</contentStacks></folio>";

        FolioDescriptor folio = DistributionXmlParser.parseManifestResponse(new ByteArrayInputStream(manifest.getBytes("UTF-8")));

        assertEquals(2, folio.articleDescriptors.size());
        assertEquals("story", folio.articleDescriptors.get(1).id);
        // Indexes count from zero in document order, so the second stack gets index 1.
        assertEquals(Integer.valueOf(1), folio.articleDescriptors.get(1).index);
    }
}
