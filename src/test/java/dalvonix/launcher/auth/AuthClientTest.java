/*
 * Drives AuthClient.login against Loopback, a local HTTP stub that answers each path with a preset
 * status and body and records the requests it receives. The tests check how refusals, malformed
 * replies and an unreachable site turn into AuthException, with transientError telling temporary
 * failures from refusals. They check where the two-factor code, the remember flag and a stored
 * device token go in the request body, and which nicknames the offline rule accepts.
 */
package dalvonix.launcher.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import dalvonix.launcher.Loopback;
import dalvonix.launcher.util.Json;

class AuthClientTest {

    @Test
    void siteRefusalsAndFailures() throws Exception {
        try (Loopback site = new Loopback()) {
            AuthClient auth = new AuthClient(site.url("/login"), "");
            // On a 403 with JSON, the message comes from the error field and the code field
            // decides is(BANNED). A refusal is not marked transient.
            site.on("/login", 403, "{\"ok\":false,\"error\":\"Аккаунт заблокирован\",\"code\":\"banned\"}");
            AuthClient.AuthException e = assertThrows(AuthClient.AuthException.class,
                    () -> auth.login("Steve", "pw", null, null, false, "2.5.0"));
            assertEquals("Аккаунт заблокирован", e.getMessage());
            assertTrue(e.is(AuthClient.BANNED));
            assertFalse(e.transientError);

            // A non-JSON body on a 5xx status gives a generic message and is marked transient.
            site.on("/login", 502, "<html>Bad gateway</html>");
            e = assertThrows(AuthClient.AuthException.class, () -> auth.login("Steve", "pw", null, null, false, "2.5.0"));
            assertTrue(e.getMessage().startsWith("Сайт ответил некорректно"));
            assertTrue(e.transientError);

            // The reply says ok but carries no uuid, and login still throws, so a successful reply
            // must include a uuid.
            site.on("/login", 200, "{\"ok\":true,\"username\":\"Steve\",\"accessToken\":\"t\"}");
            assertThrows(AuthClient.AuthException.class, () -> auth.login("Steve", "pw", null, null, false, "2.5.0"));
        }
        // Nothing listens on port 1 on loopback, so the connection fails; that failure is reported
        // as transient, with its own message.
        AuthClient.AuthException down = assertThrows(AuthClient.AuthException.class,
                () -> new AuthClient("http://127.0.0.1:1/login", "").login("Steve", "pw", null, null, false, "2.5.0"));
        assertTrue(down.transientError);
        assertTrue(down.getMessage().startsWith("Сайт недоступен"));
    }

    @Test
    void deviceTokenOnlyWithoutCode() throws Exception {
        String token = Loopback.repeat("0f", 32);
        try (Loopback site = new Loopback()) {
            site.on("/login", 200, "{\"ok\":true,\"username\":\"Steve\",\"uuid\":\"0123-4567\",\"accessToken\":\"t\","
                    + "\"deviceToken\":\"" + token + "\"}");
            AuthClient auth = new AuthClient(site.url("/login"), "");
            // When a code is given, the code and the remember flag are sent, and the device token
            // is held back even though one was passed in.
            Session s = auth.login("Steve", "pw", "123456", token, true, "2.5.0");
            // Hyphens are stripped from the uuid the site returns: "0123-4567" becomes "01234567".
            assertEquals("01234567", s.uuid);
            assertEquals(token, s.deviceToken);
            Map<String, Object> sent = Json.parseObject(site.last().body);
            assertEquals("123456", sent.get("code"));
            assertEquals(Boolean.TRUE, sent.get("remember"));
            assertNull(sent.get("deviceToken"));

            // Without a code, the stored device token is sent in its place and the remember flag
            // is left out of the body.
            auth.login("Steve", "pw", null, token, true, "2.5.0");
            sent = Json.parseObject(site.last().body);
            assertEquals(token, sent.get("deviceToken"));
            assertNull(sent.get("remember"));
        }
    }

    @Test
    void offlineNickRule() throws Exception {
        // The offline uuid comes from the nickname alone, the same every time, and it depends on
        // letter case.
        assertEquals(AuthClient.offline("Steve").uuid, AuthClient.offline("Steve").uuid);
        assertFalse(AuthClient.offline("Steve").uuid.equals(AuthClient.offline("steve").uuid));
        assertTrue(AuthClient.offline("Steve").offline);
        // A nickname that is too short and one written in non-Latin letters are both refused.
        assertThrows(AuthClient.AuthException.class, () -> AuthClient.offline("ab"));
        assertThrows(AuthClient.AuthException.class, () -> AuthClient.offline("Иван"));
    }
}
