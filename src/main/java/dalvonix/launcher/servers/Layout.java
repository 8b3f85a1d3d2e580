package dalvonix.launcher.servers;

import java.nio.file.Path;
import java.nio.file.Paths;

import dalvonix.launcher.LauncherConfig;

/** Пути клиентов, ассетов, Java и кэшей серверов. */
public final class Layout {
    private final LauncherConfig cfg;

    public Layout(LauncherConfig cfg) { this.cfg = cfg; }

    public Path root() { return cfg.rootDir(); }

    /** Папка клиента выбранного сервера. */
    public Path gameDir(ServerEntry s) {
        // The id regex keeps the id to a single path component. localGameDir is used as given;
        // parse has already made it absolute for lists read from a file.
        return s.localGameDir.isEmpty() ? root().resolve("clients").resolve(s.id)
                : Paths.get(s.localGameDir);
    }

    /** Кэш ассетов общий. Для локального клиента — assets внутри указанной gameDir. */
    public Path assetsDir(ServerEntry s) {
        // Remote clients share one assets folder. A local client uses its own.
        return s.localGameDir.isEmpty() ? root().resolve("assets")
                : Paths.get(s.localGameDir).resolve("assets");
    }

    /** Портативная Java под мажорную версию: java/8-temurin, java/17-temurin, … */
    public Path javaDir(int version) { return root().resolve("java").resolve(version + "-temurin"); }

    /** Кэш сервера в папке данных лаунчера. */
    public Path cacheDir(ServerEntry s) { return cfg.dataDir().resolve("cache").resolve(s.id); }
}
