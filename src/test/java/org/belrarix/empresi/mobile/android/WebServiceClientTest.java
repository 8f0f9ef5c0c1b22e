/*
 * Tests WebServiceClient's calls against the test server after signing in, then checks the
 * one-time key exchange directly over HTTP. The first test runs its calls in one session and ends
 * by spoiling the stored password, so that step must stay last. The second test fetches keys
 * through SecurityUtils and posts them to a secured path to see which ones the server accepts.
 */
package org.belrarix.empresi.mobile.android;

import com.obleria.droidlfv2.model.ValuePair;
import com.obleria.droidlfv2.utils.SecurityUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.apache.http.impl.client.DefaultHttpClient;
import org.belrarix.empresi.mobile.android.application.App;
import org.belrarix.empresi.mobile.android.services.WebServiceClient;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class WebServiceClientTest extends AppTestCase {

    /**
     * An event uid that the server maps to notification id 9001.
     */
    private static final String UID = "UID-SV-0101";

    @Test
    public void callsNoScreenMakesGetAnswersFromTheServer() throws Exception {
        signIn(DVO, DVO_PASSWORD);
        WebServiceClient client = new WebServiceClient();

        ValuePair versions = client.getEventTypeDeviceVersion("AN");
        assertEquals(202405201030L, versions.value1);
        assertEquals(202405061200L, versions.value2);
        assertTrue(client.getSynchronizeResource("AN").contains("UPDATE dlf_app_settings SET db_version"));
        ValuePair latest = client.getLatestVesion();
        assertEquals(12, latest.value1);
        assertEquals("2024-05-06", latest.value2);
        // The downloaded file must match the server's apk byte for byte.
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/data/Empres-i-Android.apk").toPath()),
                Files.readAllBytes(client.downloadApp().toPath()));

        assertEquals("9001", client.getIdOutbreakNotificationByUid(UID));
        client.notificationReceived("9001");
        assertEquals("false", client.isNotificationAlreadySent(UID));
        // These answers come back as the strings "true" and "false", not as booleans.
        assertEquals("true", client.isNotificationAlreadySent("UID-SV-0102"));

        // Passing "fr" must give the French heading, which shows the language argument reaches the
        // server.
        assertTrue(client.generateGraph("OUTBREAKS_BY_STATUS", "PIE", "fr", DVO, "2")
                .contains("<h2>Foyers par statut du diagnostic</h2>"));
        File chart = File.createTempFile("chart", ".jpg");
        Files.write(chart.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, 1, 2, 3});
        assertTrue(client.exportGraph(chart).startsWith("Chart stored as dvo1-1-chart"));

        // The client builds its keys from the stored password, so a wrong password must make the
        // server refuse the key and the call end in a SecurityException.
        App.getInstance().preferences.password = "not-the-password";
        try {
            client.getSynchronizeResource("AN");
            fail("a key made with the wrong password was accepted");
        } catch (SecurityException expected) {
        }
    }

    @Test
    public void aOneTimeKeyIsAcceptedOnceAndOnlyWithThePassword() throws Exception {
        String tokenUrl = server.getAppRoot() + "getToken";
        String key = SecurityUtils.getOneTimeKey(new DefaultHttpClient(), DVO, DVO_PASSWORD, tokenUrl);
        // The key holds only URL-safe characters, so it can go into a path segment as it is.
        assertTrue(key.matches("[A-Za-z0-9_-]+"));
        assertEquals(200, post("sec/eventTypeDevice/" + DVO + "/" + key));
        // Posting the same key a second time is refused, so a key works only once.
        assertEquals(403, post("sec/eventTypeDevice/" + DVO + "/" + key));

        String wrong = SecurityUtils.getOneTimeKeyNew(null, DVO, "not-the-password", tokenUrl);
        assertEquals(403, post("sec/eventTypeDevice/" + DVO + "/" + wrong));
        assertEquals(200, post("sec/eventTypeDevice/" + DVO + "/"
                + SecurityUtils.getOneTimeKeyNew(null, DVO, DVO_PASSWORD, tokenUrl)));

        try {
            // An unknown user already fails at the token step with a SecurityException.
            SecurityUtils.getOneTimeKey(new DefaultHttpClient(), "nobody", DVO_PASSWORD, tokenUrl);
            fail("an unknown user got a challenge");
        } catch (SecurityException expected) {
        }
    }

    /**
     * Sends a POST with no body to a path under the app root and returns only the status code. The
     * finally block closes the connection whatever the outcome.
     */
    private int post(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getAppRoot() + path).openConnection();
        connection.setRequestMethod("POST");
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
