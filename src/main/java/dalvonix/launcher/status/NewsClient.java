package dalvonix.launcher.status;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;

/**
 * Новости портала: формат {@code {news:[{title,date,text,url}]}}, {@code {items:[...]}} или голый массив.
 * Неизвестные поля игнорируются.
 */
public final class NewsClient {

    public static final class Item {
        public final String title;
        public final String date;
        public final String text;
        public final String url;
        public final String tag;

        public Item(String title, String date, String text, String url, String tag) {
            this.title = title;
            this.date = date;
            this.text = text;
            this.url = url;
            this.tag = tag;
        }
    }

    private NewsClient() {}

    /** Текстовое превью для лаунчера (сворачиваем пробелы, не длиннее 300 символов). */
    static String plain(String html) {
        String t = html.replaceAll("\\s+", " ").trim();
        // Cuts to 297 characters plus the ellipsis so the preview stays within 300; a
        // 350-character text becomes 298 characters.
        return t.length() > 300 ? t.substring(0, 297) + "…" : t;
    }

    /**
     * Ссылка на раздел новостей сайта ({@code <origin>/news}) для записи с {@code published_at},
     * но без прямого {@code url}. При некорректном адресе — пустая строка.
     */
    static String siteNews(String newsUrl) {
        try {
            URL u = new URL(newsUrl);
            // Keeps only the protocol and the authority (host and port) and replaces the whole
            // path with /news.
            return u.getProtocol() + "://" + u.getAuthority() + "/news";
        } catch (Exception e) {
            return "";
        }
    }

    /** Загружает ленту, берёт первые {@code limit} записей. {@code newsUrl} — конфиг лаунчера. */
    public static List<Item> fetch(String newsUrl, int limit) throws Exception {
        Http.Response r = Http.get(newsUrl);
        if (r.code != 200) throw new Exception("HTTP " + r.code);
        Object parsed = Json.parse(r.body);
        List<?> raw;
        if (parsed instanceof List) {
            raw = (List<?>) parsed;
        } else if (parsed instanceof Map) {
            Map<?, ?> m = (Map<?, ?>) parsed;
            // The news key wins even when its list is empty; items is read only when news is
            // absent.
            raw = m.containsKey("news") ? Json.list(m, "news") : Json.list(m, "items");
        } else {
            raw = new ArrayList<>();
        }
        List<Item> out = new ArrayList<>();
        for (Object o : raw) {
            if (!(o instanceof Map)) continue;
            Map<?, ?> n = (Map<?, ?>) o;
            String title = Json.str(n, "title", "");
            if (title.isEmpty()) continue;
            String date = Json.str(n, "date", "");
            Object pub = n.get("published_at");
            if (date.isEmpty() && pub instanceof Number) {
                // published_at is read as epoch milliseconds and formatted in the default time
                // zone; an explicit date always takes precedence.
                date = new SimpleDateFormat("yyyy-MM-dd").format(new Date(((Number) pub).longValue()));
            }
            // Текст берём из .text, иначе — превью из .body.
            String full = Json.str(n, "text", "");
            if (full.isEmpty()) full = plain(Json.str(n, "body", ""));
            String url = Json.str(n, "url", "");
            // Tests for the key, not its value, so even a null published_at gets the fallback
            // link.
            if (url.isEmpty() && n.containsKey("published_at")) {
                // Прямой ссылки нет — ведём на раздел новостей сайта.
                url = NewsClient.siteNews(newsUrl);
            }
            out.add(new Item(title, date, full, url, Json.str(n, "tag", "")));
            // Checked after adding, so a limit of zero or less still returns the first valid item.
            if (out.size() >= limit) break;
        }
        return out;
    }
}
