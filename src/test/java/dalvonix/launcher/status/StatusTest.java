/*
 * Runs ServerPinger.ping against a Loopback status server that replies with the given JSON, or
 * stays silent when given null. Runs NewsClient.fetch against a Loopback HTTP stub. The ping test
 * checks the parsed fields, and the results for a silent server and for a closed port. The news
 * test checks which array is read, the item limit, and the fallbacks for a missing date, URL, text
 * or title.
 */
package dalvonix.launcher.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.List;

import org.junit.jupiter.api.Test;

import dalvonix.launcher.Loopback;

/** Server status over the status ping, and the site's news. */
class StatusTest {

    @Test
    void pingReadsStatus() throws Exception {
        // The description's text and extra parts are joined with the § colour codes removed; extra
        // may mix objects and plain strings. So "§aDalvo" + "§lNix" + " §7сервер" gives "DalvoNix
        // сервер".
        try (ServerSocket s = Loopback.statusServer("{\"version\":{\"name\":\"1.7.10\"},\"players\":{\"online\":7,\"max\":40},"
                + "\"description\":{\"text\":\"§aDalvo\",\"extra\":[{\"text\":\"§lNix\"},\" §7сервер\"]},"
                + "\"modinfo\":{\"type\":\"FML\",\"modList\":[{\"modid\":\"forge\"},{\"modid\":\"ic2\"}]}}")) {
            ServerPinger.Status st = ServerPinger.ping("127.0.0.1", s.getLocalPort(), 2000);
            assertTrue(st.online);
            assertEquals(7, st.players);
            assertEquals(40, st.max);
            assertEquals("DalvoNix сервер", st.motd);
            assertEquals("1.7.10", st.version);
            // mods counts the modList entries: 2.
            assertEquals(2, st.mods);
            assertTrue(st.pingMs >= 0);
        }
        try (ServerSocket silent = Loopback.statusServer(null)) {
            // The connection opens but no reply comes within 500 ms, so the server counts as
            // offline.
            assertFalse(ServerPinger.ping("127.0.0.1", silent.getLocalPort(), 500).online);
        }
        // A closed port gives a pingMs of -1.
        assertEquals(-1, ServerPinger.ping("127.0.0.1", 1, 500).pingMs);
    }

    @Test
    void newsFormats() throws Exception {
        StringBuilder longBody = new StringBuilder();
        // Each line has a run of spaces and a newline; the checks below expect them collapsed to
        // single spaces.
        for (int i = 0; i < 40; i++) longBody.append("слово   ").append(i).append('\n');
        try (Loopback site = new Loopback()) {
            // Both items and news are present and news is read. The entry without a title is
            // dropped, so three entries give two items.
            site.on("/api/news", 200, "{\"items\":[{\"title\":\"Не эта\"}],\"news\":[{\"title\":\"Первая\",\"date\":\"2026-12-01\","
                    + "\"text\":\"Текст\",\"url\":\"https://site.test/n/1\",\"tag\":\"сервер\"},{\"body\":\"без заголовка\"},"
                    + "{\"title\":\"Вторая\",\"published_at\":1765584000000,\"body\":\"" + longBody + "\"}]}");
            List<NewsClient.Item> news = NewsClient.fetch(site.url("/api/news"), 3);
            assertEquals(2, news.size());
            assertEquals("https://site.test/n/1", news.get(0).url);
            assertEquals("сервер", news.get(0).tag);
            // A numeric published_at in milliseconds is formatted into the date field.
            assertTrue(news.get(1).date.startsWith("2025-12-1"));
            // An item with no url falls back to the site's /news page, derived from the API URL.
            assertEquals(site.url("/news"), news.get(1).url);
            // A long body is shortened to 298 characters.
            assertEquals(298, news.get(1).text.length());
            assertTrue(news.get(1).text.startsWith("слово 0 слово 1"));

            // A top-level array is also accepted, and the limit of 1 cuts it to one item.
            site.on("/api/news", 200, "[{\"title\":\"А\"},{\"title\":\"Б\"}]");
            assertEquals(1, NewsClient.fetch(site.url("/api/news"), 1).size());
            // items is read when there is no news array.
            site.on("/api/news", 200, "{\"items\":[{\"title\":\"В\"}]}");
            assertEquals("В", NewsClient.fetch(site.url("/api/news"), 3).get(0).title);
        }
    }
}
