/*
 * Checks how DataAPI picks and stores its server address. Each test points the app at a
 * BackendServer with useUrl, calls getToken or sendMessageTag, and reads the stored actual API
 * from the configuration table through actualUrl. A redirecting answer, an unreachable address and
 * a failing answer each leave a different URL stored. The last test checks that the token
 * BaseUtils obtains is stored, and that the shared server counts only the message sent with it.
 */
package app.anonimo;

import app.anonimo.adapters.db.ConfigurationDb;
import app.anonimo.utils.BaseUtils;
import app.anonimo.utils.api.DataAPI;
import backend.BackendServer;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

public class DataApiTest extends AppCase {

    private String actualUrl() {
        return new ConfigurationDb(app).getConfigurationFromDb().getActualApi();
    }

    @Test
    public void movedServerSendsTheAppToAnAcceptedUrlOnly() throws Exception {
        // The moved answer names the main server without its trailing slash, yet the stored URL
        // must still equal server.getUrl() exactly.
        BackendServer moved = BackendServer.answering(350, server.getUrl().replaceAll("/$", ""));
        useUrl(moved.getUrl());
        assertNotNull(new DataAPI(app).getToken());
        assertEquals(server.getUrl(), actualUrl());
        moved.stop();

        // An answer naming a non-HTTP address must not end up stored, and the token still comes
        // from the main server.
        BackendServer badlyMoved = BackendServer.answering(350, "ftp://127.0.0.1/");
        useUrl(badlyMoved.getUrl());
        assertNotNull(new DataAPI(app).getToken());
        assertEquals(server.getUrl(), actualUrl());
        badlyMoved.stop();
    }

    @Test
    public void unreachableServerFallsBackToTheCoreUrl() throws Exception {
        // A server started and stopped at once leaves a URL that nothing answers.
        BackendServer gone = BackendServer.start(0);
        gone.stop();
        useUrl(gone.getUrl());
        assertNotNull(new DataAPI(app).getToken());
        assertEquals(server.getUrl(), actualUrl());
    }

    @Test
    public void pageBreakGivesUp() throws Exception {
        BackendServer broken = BackendServer.answering(550, "maintenance");
        useUrl(broken.getUrl());
        assertNull(new DataAPI(app).getToken());
        assertEquals(broken.getUrl(), actualUrl());
        assertNull(new DataAPI(app).sendMessageTag("token", 16, "AB12", "1"));
        assertEquals(broken.getUrl(), actualUrl());
        broken.stop();
    }

    @Test
    public void tokenFromTheExchangeIsStoredAndAForeignOneRefused() throws Exception {
        String token = new BaseUtils(app).getToken();
        assertEquals(token, new ConfigurationDb(app).getConfigurationFromDb().getToken());
        assertNotNull(new DataAPI(app).sendMessageTag(token, 16, "AB12", "1"));
        assertNull(new DataAPI(app).sendMessageTag("forged", 16, "AB12", "1"));
        assertEquals(1, server.messageCount("AB12"));
    }
}
