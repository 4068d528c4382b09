/*
 * Runs PartDownload from OperationFactory for the sample folio's first article, against the
 * content server on stubs/folios, after signing in through DistributionService. One test checks a
 * full install. One replaces the descriptor's MD5 so the check must reject the part. One swaps in
 * a DistributionService whose connections end early, then retries and compares the Range header
 * that each attempt asked for.
 */
package com.elrivik.andersen.patternbook.library.operation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.ViewerExceptionCode;
import com.elrivik.andersen.patternbook.distribution.DistributionService;
import com.elrivik.andersen.patternbook.library.operation.exceptions.PartDownloadException;
import com.elrivik.andersen.patternbook.model.FolioFactory;
import com.elrivik.andersen.patternbook.model.FolioPart;
import com.elrivik.andersen.patternbook.model.vo.FolioDescriptor;
import com.elrivik.andersen.patternbook.signal.SignalFactory;
import com.google.common.io.ByteStreams;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import contentserver.ContentServer;
import dagger.ObjectGraph;

/** Job: download a folio part from the content server (resuming one cut off), check its MD5, unzip it into the part's root and mark it installed. */
@RunWith(RobolectricTestRunner.class)
public class PartDownloadTest {
    private ContentServer _server;
    private ObjectGraph _graph;

    @Before
    public void setUp() throws Exception {
        _server = new ContentServer(new File("stubs/folios").getAbsoluteFile(), 8765);
        _server.start();
        _graph = MainApplication.getApplication().getApplicationGraph();
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    /** The sample folio as the content server's entitlement answer describes it, signed in as the viewer does. */
    private FolioDescriptor entitledSample() throws Exception {
        DistributionService distribution = _graph.get(DistributionService.class);
        assertTrue(distribution.authenticate("reader@example.com", "patternbook", null));
        FolioFactory factory = _graph.get(FolioFactory.class);
        // getFolio gives the catalogue's descriptors. The first is made into a folio and passed to
        // verifyEntitlement, whose answer carries the descriptor the downloads use.
        return distribution.verifyEntitlement(factory.createFolio(distribution.getFolio("sample").descriptors.get(0))).folioDescriptor;
    }

    private PartDownload downloadCover(FolioDescriptor folio) throws Exception {
        FolioPart<?> cover = _graph.get(FolioFactory.class).createFolio(folio).getArticles().get(0);
        PartDownload download = _graph.get(OperationFactory.class).createPartDownload(cover);
        // Runnable::run executes the download's work on this thread, so the asserts after start
        // see its finished or failed state.
        download.start(Runnable::run);
        return download;
    }

    @Test
    public void downloadsChecksUnzipsAndInstallsThePart() throws Exception {
        PartDownload download = downloadCover(entitledSample());

        assertNull(download.getThrowable());
        FolioPart<?> cover = download.getPart();
        assertTrue(cover.isInstalled());
        assertTrue(new File(cover.getRoot(), "Folio.xml").isFile());
        assertTrue(new File(cover.getRoot(), "page2.png").isFile());
        // The whole of the part's download size must be counted as extracted, not only as
        // downloaded.
        assertEquals(cover.getDownloadSize(), download.getProgress().getBytesExtracted());
    }

    @Test
    public void refusesAPartWhoseMd5DoesNotMatch() throws Exception {
        FolioDescriptor folio = entitledSample();
        // A digest different from the served file's must give INVALID_MD5 and leave the part
        // uninstalled.
        folio.articleDescriptors.get(0).md5 = "00000000000000000000000000000000";

        PartDownload download = downloadCover(folio);

        assertEquals(ViewerExceptionCode.INVALID_MD5, ((PartDownloadException) download.getThrowable()).getErrorCode());
        assertFalse(download.getPart().isInstalled());
    }

    @Test
    public void resumesACutOffPartFromWhereItBrokeOff() throws Exception {
        FolioPart<?> cover = _graph.get(FolioFactory.class).createFolio(entitledSample()).getArticles().get(0);
        // Integer halving: a 1001-byte part gives a cut at 500 bytes, and the retry must then ask
        // for bytes=500-.
        long half = cover.getDownloadSize() / 2;
        List<String> ranges = new ArrayList<String>();

        PartDownload cutOff = _graph.get(OperationFactory.class).createPartDownload(cover);
        // ranges is shared by both attempts, so it ends up holding each request's Range in order.
        cutOffAfter(cutOff, half, ranges);
        cutOff.start(Runnable::run);

        // The early end must be reported as NETWORK_UNAVAILABLE, with the bytes already received
        // still counted so the retry can resume from them.
        assertEquals(ViewerExceptionCode.NETWORK_UNAVAILABLE, ((PartDownloadException) cutOff.getThrowable()).getErrorCode());
        assertEquals(half, cutOff.getProgress().getBytesDownloaded());
        assertFalse(cover.isInstalled());

        PartDownload retry = _graph.get(OperationFactory.class).createPartDownload(cover);
        cutOffAfter(retry, Long.MAX_VALUE, ranges);
        retry.start(Runnable::run);

        assertNull(retry.getThrowable());
        assertTrue(cover.isInstalled());
        // The first attempt asks from byte 0 and the retry from half, which shows the retry
        // resumed rather than starting over.
        assertEquals(Arrays.asList("bytes=0-", "bytes=" + half + "-"), ranges);
    }

    /**
     * Gives the download the program's own part connections to the content server, recording the
     * Range that each asks, with answers that end after the given bytes, as a dropped connection does.
     */
    private void cutOffAfter(PartDownload download, final long length, final List<String> ranges) {
        final DistributionService distribution = _graph.get(DistributionService.class);
        // Assigning _distributionService replaces the service for this download only. The wrapper
        // delegates to the graph's real service, so requests still reach the content server.
        download._distributionService = new DistributionService(_graph.get(SignalFactory.class)) {
            @Override
            public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long offset) {
                final HttpURLConnection connection = distribution.getConnectionForPartDownload(part, offset);
                // The Range is read from the request the real service prepared, before anything is
                // read from it.
                ranges.add(connection.getRequestProperty("Range"));
                return new HttpURLConnection(connection.getURL()) {
                    @Override
                    public int getResponseCode() throws IOException {
                        return connection.getResponseCode();
                    }

                    @Override
                    public InputStream getInputStream() throws IOException {
                        // ByteStreams.limit ends the stream after length bytes; for the reader,
                        // this is a connection that stopped partway.
                        return ByteStreams.limit(connection.getInputStream(), length);
                    }

                    @Override
                    public void disconnect() {
                        connection.disconnect();
                    }

                    @Override
                    public boolean usingProxy() {
                        return false;
                    }

                    // connect is left empty because the wrapped connection does the talking;
                    // calling getResponseCode on it connects it if needed.
                    @Override
                    public void connect() {
                    }
                };
            }
        };
    }
}
