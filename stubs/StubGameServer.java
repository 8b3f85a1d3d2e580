// Stand-in for a game server (not a game server): answers only the Server List Ping on
// 127.0.0.1 (handshake, status request, ping/pong) with the players, max, MOTD, version name and
// Forge mod list given on its command line.
// Usage: java StubGameServer <port> <players> <max> <motd> <version> [mod,mod,...]

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dalvonix.launcher.util.Json;

public final class StubGameServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Map<String, Object> status = new LinkedHashMap<>();
        Map<String, Object> version = new LinkedHashMap<>();
        version.put("name", args[4]);
        // The protocol stays 5 whatever version name is given, where a real server reports its own
        // version's protocol.
        version.put("protocol", 5);
        status.put("version", version);
        Map<String, Object> players = new LinkedHashMap<>();
        players.put("max", Long.parseLong(args[2]));
        players.put("online", Long.parseLong(args[1]));
        status.put("players", players);
        // The MOTD as a text object whose extra part carries its own colour code.
        Map<String, Object> motd = new LinkedHashMap<>();
        Map<String, Object> extra = new LinkedHashMap<>();
        motd.put("text", "§a" + args[3]);
        extra.put("text", " §7· stand-in");
        List<Object> extras = new ArrayList<>();
        extras.add(extra);
        motd.put("extra", extras);
        status.put("description", motd);
        if (args.length > 5) {
            List<Object> mods = new ArrayList<>();
            for (String m : args[5].split(",")) {
                Map<String, Object> mod = new LinkedHashMap<>();
                mod.put("modid", m);
                // Every mod reports 1.0, where Forge lists each mod's own version.
                mod.put("version", "1.0");
                mods.add(mod);
            }
            Map<String, Object> modinfo = new LinkedHashMap<>();
            modinfo.put("type", "FML");
            modinfo.put("modList", mods);
            status.put("modinfo", modinfo);
        }
        byte[] json = Json.writeCompact(status).getBytes(StandardCharsets.UTF_8);
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))) {
            System.out.println("Game server stand-in on 127.0.0.1:" + port);
            while (true) {
                Socket s = server.accept();
                new Thread(() -> serve(s, json)).start();
            }
        }
    }

    static void serve(Socket s, byte[] json) {
        try (Socket socket = s) {
            socket.setSoTimeout(5000);
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length = readVarInt(in);
                byte[] packet = new byte[length];
                in.readFully(packet);
                DataInputStream p = new DataInputStream(new java.io.ByteArrayInputStream(packet));
                int id = readVarInt(p);
                // Any packet 0 with a body is skipped unread, so a handshake asking for login
                // still gets status replies, where a real server switches to login.
                if (id == 0 && length > 1) {
                    continue; // handshake
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                DataOutputStream r = new DataOutputStream(reply);
                if (id == 0) {
                    writeVarInt(r, 0);
                    writeVarInt(r, json.length);
                    r.write(json);
                } else if (id == 1) {
                    writeVarInt(r, 1);
                    r.writeLong(p.readLong());
                } else {
                    return;
                }
                writeVarInt(out, reply.size());
                out.write(reply.toByteArray());
                out.flush();
                if (id == 1) return;
            }
        } catch (IOException ignored) {
        }
    }

    static int readVarInt(InputStream in) throws IOException {
        int result = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            int b = in.read();
            if (b < 0) throw new IOException("closed");
            result |= (b & 0x7f) << shift;
            if ((b & 0x80) == 0) return result;
        }
        throw new IOException("VarInt too long");
    }

    static void writeVarInt(DataOutputStream out, int value) throws IOException {
        while ((value & ~0x7f) != 0) {
            out.writeByte((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }
}
