/*
 * Queries a Minecraft server's status over a raw TCP socket and turns the JSON reply into a
 * Status. ping connects, sends a handshake and a status request framed by writePacket, and reads
 * the reply. It then tries an optional ping/pong exchange to refine the round-trip time, and parse
 * extracts player counts, version name, Forge mod count and a colour-stripped MOTD. Any exception
 * inside ping, from connecting to parsing, becomes Status.offline(). The VarInt helpers encode and
 * decode every length prefix and packet id.
 */
package dalvonix.launcher.status;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.util.Json;

/**
 * Пинг Minecraft-сервера по протоколу Status List (handshake + status request/response
 * + ping/pong). Возвращает онлайн, макс, мотд, версию, число модов и задержку;
 * при любой ошибке — {@link Status#offline()}.
 */
public final class ServerPinger {

    /**
     * offline() sets online to false and pingMs to -1, while parse always builds an online status
     * with a measured, non-negative pingMs.
     */
    public static final class Status {
        public final boolean online;
        public final int players, max;
        public final long pingMs;
        public final String motd, version;
        public final int mods;

        Status(boolean online, int players, int max, long pingMs, String motd, String version, int mods) {
            this.online = online;
            this.players = players;
            this.max = max;
            this.pingMs = pingMs;
            this.motd = motd;
            this.version = version;
            this.mods = mods;
        }

        public static Status offline() {
            return new Status(false, 0, 0, -1, "", "", 0);
        }
    }

    private ServerPinger() {}

    /**
     * A null or empty host returns offline at once. timeoutMs bounds both the connect and every
     * later blocking read, so a silent server ends in a timeout and then offline;
     * try-with-resources closes the socket on every path.
     */
    public static Status ping(String host, int port, int timeoutMs) {
        if (host == null || host.isEmpty()) return Status.offline();
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), timeoutMs);
            s.setSoTimeout(timeoutMs);
            DataOutputStream out = new DataOutputStream(s.getOutputStream());
            DataInputStream in = new DataInputStream(s.getInputStream());

            ByteArrayOutputStream handshake = new ByteArrayOutputStream();
            DataOutputStream hs = new DataOutputStream(handshake);
            writeVarInt(hs, 0x00);          // id handshake
            writeVarInt(hs, 5);             // версия протокола
            writeString(hs, host);
            // writeShort sends the low 16 bits of port in big-endian order.
            hs.writeShort(port);
            writeVarInt(hs, 1);             // next state: status
            writePacket(out, handshake.toByteArray());

            writePacket(out, new byte[] {0x00}); // status request

            // Timing starts after the request is sent and stops once the whole body is read, so
            // this fallback figure includes the transfer of the reply.
            long start = System.nanoTime();
            // The outer length only advances the stream; the string length read below sizes the
            // buffer.
            readVarInt(in);                 // длина пакета
            int packetId = readVarInt(in);
            if (packetId != 0x00) throw new IOException("Неожиданный ответ");
            int strLen = readVarInt(in);
            // Only bodies of 1 to 1,048,576 bytes are accepted; any other length fails before the
            // buffer is allocated.
            if (strLen <= 0 || strLen > 1_048_576) throw new IOException("Слишком большой ответ");
            byte[] body = new byte[strLen];
            in.readFully(body);
            long pingMs = (System.nanoTime() - start) / 1_000_000;

            // The pong replaces pingMs only when its packet id is 0x01. A timeout or closed stream
            // here is swallowed, and the status still returns with the earlier figure.
            try { // ping/pong для точного RTT — необязательно; при ошибке остаётся замер выше
                ByteArrayOutputStream pp = new ByteArrayOutputStream();
                DataOutputStream ppOut = new DataOutputStream(pp);
                writeVarInt(ppOut, 0x01);
                ppOut.writeLong(System.currentTimeMillis());
                long t0 = System.nanoTime();
                writePacket(out, pp.toByteArray());
                readVarInt(in);
                if (readVarInt(in) == 0x01) {
                    in.readLong();
                    pingMs = (System.nanoTime() - t0) / 1_000_000;
                }
            } catch (IOException ignored) {}

            return parse(new String(body, StandardCharsets.UTF_8), pingMs);
        } catch (Exception e) {
            return Status.offline();
        }
    }

    @SuppressWarnings("unchecked")
    static Status parse(String json, long pingMs) {
        Map<?, ?> o = Json.parseObject(json);
        int online = 0, max = 0;
        Object players = o.get("players");
        if (players instanceof Map) {
            online = (int) Json.num((Map<?, ?>) players, "online", 0);
            max = (int) Json.num((Map<?, ?>) players, "max", 0);
        }
        String version = "";
        Object v = o.get("version");
        if (v instanceof Map) version = Json.str((Map<?, ?>) v, "name", "");
        int mods = 0;
        // Forge кладёт список модов в modinfo.modList.
        Object modinfo = o.get("modinfo");
        if (modinfo instanceof Map) {
            List<?> modList = Json.list((Map<?, ?>) modinfo, "modList");
            mods = modList.size();
        }
        String motd = stripColors(motdText(o.get("description"))).trim();
        return new Status(true, online, max, pingMs, motd, version, mods);
    }

    /** MOTD может быть строкой, объектом {@code {text,extra:[...]}} или массивом. */
    @SuppressWarnings("unchecked")
    private static String motdText(Object d) {
        if (d == null) return "";
        if (d instanceof String) return (String) d;
        // Objects and lists are flattened recursively in order, so
        // {text:"A",extra:["B",{text:"C"}]} gives "ABC"; other types fall back to toString.
        if (d instanceof Map) {
            StringBuilder sb = new StringBuilder(Json.str((Map<?, ?>) d, "text", ""));
            for (Object e : Json.list((Map<?, ?>) d, "extra")) sb.append(motdText(e));
            return sb.toString();
        }
        if (d instanceof List) {
            StringBuilder sb = new StringBuilder();
            for (Object e : (List<?>) d) sb.append(motdText(e));
            return sb.toString();
        }
        return d.toString();
    }

    /** Убирает коды форматирования Minecraft ({@code §x}). */
    public static String stripColors(String s) {
        // Drops the section sign together with the character after it, so "§aHi§r" becomes "Hi".
        return s.replaceAll("§.", "");
    }

    // --- низкоуровневые VarInt/пакеты ---
    private static void writePacket(DataOutputStream out, byte[] data) throws IOException {
        writeVarInt(out, data.length);
        out.write(data);
        // Flushing sends each packet at once, so the server has the request before the reads start
        // blocking.
        out.flush();
    }

    private static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(out, b.length);
        out.write(b);
    }

    private static void writeVarInt(DataOutputStream out, int value) throws IOException {
        // Emits seven bits per byte, low bits first, and sets the high bit on every byte except
        // the last; for example, 300 becomes 0xAC, 0x02.
        while ((value & ~0x7F) != 0) {
            out.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    private static int readVarInt(InputStream in) throws IOException {
        // Reverses writeVarInt: 0xAC then 0x02 gives 0x2C | (2 << 7) = 300. End of stream throws,
        // and so does a sixth byte that still has its continuation bit set.
        int result = 0, shift = 0;
        do {
            int b = in.read();
            if (b < 0) throw new IOException("Соединение закрыто");
            result |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return result;
            shift += 7;
        } while (shift <= 35);
        throw new IOException("VarInt слишком длинный");
    }
}
