/*
 * Reads and changes the signed-in user's wallet on the site using the login token. wallet fetches
 * /wallet and turns the reply into balances and a server list, and transfer posts to
 * coins/transfer and returns the new balance. Both go through call, which requires a JSON object
 * with ok=true. Otherwise call raises AuthClient.AuthException, marked transient for network
 * errors and HTTP 5xx. An empty base URL makes the client report itself unavailable.
 */
package dalvonix.launcher.auth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.util.Http;
import dalvonix.launcher.util.Json;

/**
 * Кошелёк по токену входа сайта: /wallet — источник баланса и списка серверов.
 * Все вызовы сетевые — дёргайте из фоновых потоков.
 */
public final class WalletClient {

    /**
     * A snapshot of one /wallet reply; coins and rubies default to 0 when the site leaves them
     * out.
     */
    public static final class Wallet {
        public final long coins;
        public final long rubies;
        public final List<Server> servers;

        Wallet(long coins, long rubies, List<Server> servers) {
            this.coins = coins;
            this.rubies = rubies;
            this.servers = servers;
        }
    }

    public static final class Server {
        public final String id;
        public final String name;

        Server(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private final String baseUrl;

    public WalletClient(String walletUrl) {
        this.baseUrl = walletUrl == null ? "" : walletUrl.replaceAll("/+$", "");
    }

    public boolean available() {
        return !baseUrl.isEmpty();
    }

    /** Баланс и серверы кошелька. */
    public Wallet wallet(String token) throws AuthClient.AuthException {
        Map<String, Object> data = call(token, null, null);
        List<Server> servers = new ArrayList<>();
        // Non-object entries and entries without an id are skipped, and a missing name falls back
        // to the id.
        for (Object o : Json.list(data, "servers")) {
            if (!(o instanceof Map)) {
                continue;
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> s = (Map<String, Object>) o;
            String id = Json.str(s, "id", null);
            if (id != null) {
                servers.add(new Server(id, Json.str(s, "name", id)));
            }
        }
        return new Wallet(Json.num(data, "balance", 0L), Json.num(data, "rubies", 0L), servers);
    }

    /** Перевод коинов выбранному серверу; возвращает новый баланс. */
    public long transfer(String token, String server, long amount) throws AuthClient.AuthException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("server", server);
        body.put("amount", amount);
        Map<String, Object> data = call(token, "coins/transfer", body);
        return Json.num(data, "balance", 0L);
    }

    private Map<String, Object> call(String token, String path, Map<String, Object> body)
            throws AuthClient.AuthException {
        Http.Response res;
        try {
            // A null body selects a GET on /wallet and ignores path; a non-null body is posted to
            // baseUrl + "/" + path. The token is handed to Http with each request.
            res = body == null
                    ? Http.get(baseUrl + "/wallet", token)
                    : Http.postJson(baseUrl + "/" + path, Json.writeCompact(body), token);
        } catch (IOException e) {
            throw new AuthClient.AuthException("Сайт недоступен. Проверьте интернет.", true);
        }
        Map<String, Object> data;
        try {
            data = Json.parseObject(res.body);
        } catch (RuntimeException e) {
            throw new AuthClient.AuthException("Сайт ответил некорректно (HTTP " + res.code + ")", res.code >= 500);
        }
        // Unlike AuthClient.call, this does not copy the site's "code" field, so reason is always
        // null for these exceptions.
        if (!Json.bool(data, "ok", false)) {
            throw new AuthClient.AuthException(Json.str(data, "error", "Ошибка (HTTP " + res.code + ")"),
                    res.code >= 500);
        }
        return data;
    }
}
