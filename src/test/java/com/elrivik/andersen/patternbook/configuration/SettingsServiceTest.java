package com.elrivik.andersen.patternbook.configuration;

import static org.junit.Assert.assertEquals;

import com.elrivik.andersen.patternbook.MainApplication;
import com.elrivik.andersen.patternbook.utils.HttpUtils;
import com.elrivik.andersen.patternbook.utils.NetworkUtils;
import com.elrivik.andersen.patternbook.utils.concurrent.BackgroundExecutor;

import contentserver.ContentServer;
import dagger.ObjectGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Map;

/**
 * Job: at start, the program fetches its endpoints from the remote configuration service that its
 * settings name (the content server replacement answers it); unreachable, the local settings stay.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsServiceTest {

    @Test
    public void takesItsEndpointsFromTheConfigurationService() throws Exception {
        ContentServer server = new ContentServer(new File("stubs/folios"), 8765);
        server.start();
        try {
            SettingsService settings = startAskingByName();

            assertEquals("http://localhost:8765/edge", settings.getString("Endpoints/FulfillmentEdge"));
            assertEquals("http://localhost:8765/entitlement", settings.getString("Endpoints/EntitlementOrigin"));
            assertEquals("http://localhost:8765/direct", settings.getString("Endpoints/DirectEntitlement"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void keepsTheLocalEndpointsWhenTheServiceIsUnreachable() {
        SettingsService settings = startAskingByName();

        assertEquals("http://127.0.0.1:8765/edge", settings.getString("Endpoints/FulfillmentEdge"));
    }

    /**
     * The program's settings service, online, with the shipped settings whose configuration service
     * origin names this machine as localhost, so that the endpoints it answers differ from the local ones.
     */
    private static SettingsService startAskingByName() {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        NetworkUtils network = graph.get(NetworkUtils.class);
        network.updateNetworkInfo();
        LocalSettingsReader shipped = new LocalSettingsReader(RuntimeEnvironment.getApplication()) {
            @Override
            public Map<String, Object> getSettings() {
                Map<String, Object> settings = super.getSettings();
                settings.put("Endpoints/ConfigurationServiceOrigin",
                        settings.get("Endpoints/ConfigurationServiceOrigin").toString().replace("127.0.0.1", "localhost"));
                return settings;
            }
        };
        return new SettingsService(new ConfigService(new ConfigXmlParser(), graph.get(HttpUtils.class)), shipped,
                graph.get(BackgroundExecutor.class), network);
    }
}
