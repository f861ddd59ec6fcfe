package com.zenrilix.epicsafepvp;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.StandinServer;

/**
 * The stand-in server with EpicSafePvp loaded from the test classpath, driven by console lines
 * as a user would drive it.
 */
final class Stand {
    private final List<String> out = new ArrayList<>();
    private final Path root;
    private final String[] hooks;
    private StandinServer server;

    Stand(Path root, String... hooks) {
        this.root = root;
        this.hooks = hooks;
        start();
    }

    void start() {
        server = new StandinServer(root.toFile(), out::add);
        server.enableHooks(List.of(hooks));
        server.loadFromClasspath(getClass().getClassLoader());
        server.start();
    }

    void stop() { server.stop(); }

    void restart() {
        stop();
        start();
    }

    static String uuid(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)).toString(); }

    /**
     * Plays the lines and gives what they printed, one line each.
     */
    String run(String... lines) {
        int from = out.size();
        for (String line : lines) server.run(line);
        return String.join("\n", out.subList(from, out.size()));
    }

    String all() { return String.join("\n", out); }

    File file(String path) { return root.resolve("plugins/EpicSafePvp").resolve(path).toFile(); }

    YamlConfiguration yaml(String path) { return YamlConfiguration.loadConfiguration(file(path)); }

    /**
     * Edits config.yml as a user would, then reloads the plug-in.
     */
    String config(Object... pathsAndValues) {
        YamlConfiguration config = yaml("config.yml");
        for (int i = 0; i < pathsAndValues.length; i += 2) config.set((String) pathsAndValues[i], pathsAndValues[i + 1]);
        try {
            config.save(file("config.yml"));
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
        return run("console epicsafepvp reload");
    }
}
