package com.elrivik.andersen.patternbook;

import static com.elrivik.andersen.patternbook.PublisherApplication.covers;
import static com.elrivik.andersen.patternbook.PublisherApplication.folio;
import static com.elrivik.andersen.patternbook.PublisherApplication.idleUntil;
import static com.elrivik.andersen.patternbook.PublisherApplication.shown;
import static com.elrivik.andersen.patternbook.PublisherApplication.startLibrary;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.entitlement.EntitlementService;
import com.elrivik.andersen.patternbook.library.model.LibraryModel;
import com.elrivik.andersen.patternbook.model.Folio;

import contentserver.ContentServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;

/**
 * Job: the content server replacement sells a folio (a broker other than noChargeStore, from the
 * folio's own data in stubs/folios) and refuses its download until the account is entitled.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PublisherApplication.class)
public class PaidFolioTest {

    @Test
    public void soldFolioIsServedOnceEntitled() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            final LibraryActivity activity = startLibrary();
            assertEquals("Patternbook Sample | Free", shown(covers(activity).get(0)));

            LibraryModel library = MainApplication.getApplication().getApplicationGraph().get(LibraryModel.class);
            DistributionService distribution = MainApplication.getApplication().getApplicationGraph().get(DistributionService.class);
            Folio paid = folio("paid");
            assertFalse(paid.isFree() || paid.canDownload());

            // the sample publisher account owns the sold folio
            library.signIn("subscriber@example.com", "patternbook");
            assertTrue(idleUntil(() -> "Patternbook Extra | Included".equals(shown(covers(activity).get(1)))));
            assertNotNull(distribution.verifyEntitlement(paid));

            // once the ticket is signed out (as SignOut does first), the server refuses it
            MainApplication.getApplication().getApplicationGraph().get(EntitlementService.class).logout();
            assertNull(distribution.verifyEntitlement(paid));
        } finally {
            server.stop();
        }
    }
}
