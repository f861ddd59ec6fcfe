// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.function.Function;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.StandinServer;

/**
 * The server calls init before onEnable. Resources come from the plug-in's own jar (or, in
 * tests, its classpath) through the function it hands in.
 */
public abstract class JavaPlugin implements Plugin {
    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private Function<String, InputStream> resources;
    private FileConfiguration config;
    private boolean enabled;

    public final void init(Server server, PluginDescriptionFile description, File dataFolder, Function<String, InputStream> resources) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.resources = resources;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    @Override public String getName() { return description.getName(); }
    @Override public PluginDescriptionFile getDescription() { return description; }
    @Override public boolean isEnabled() { return enabled; }
    /**
     * Only flips the flag, whereas Bukkit's setEnabled also calls onEnable or onDisable when the
     * state changes.
     */
    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    @Override public File getDataFolder() { return dataFolder; }
    @Override public Logger getLogger() { return Logger.getLogger(getName()); }
    @Override public Server getServer() { return server; }
    public InputStream getResource(String path) { return resources.apply(path); }
    public PluginCommand getCommand(String name) { return ((StandinServer) server).command(this, name); }

    public FileConfiguration getConfig() {
        if (config == null) reloadConfig();
        return config;
    }

    /**
     * A missing config.yml gives an empty configuration, without an error.
     */
    public void reloadConfig() {
        File file = new File(dataFolder, "config.yml");
        // Unlike Bukkit, no defaults are attached from the bundled config.yml resource, so keys
        // missing from the file read as absent.
        config = file.exists() ? YamlConfiguration.loadConfiguration(file) : new YamlConfiguration();
    }

    public void saveResource(String path, boolean replace) {
        File target = new File(dataFolder, path);
        try (InputStream in = getResource(path)) {
            if (in == null) throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found");
            if (target.exists() && !replace) {
                getLogger().warning("Could not save " + target.getName() + " to " + target + " because " + target.getName() + " already exists.");
                return;
            }
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), in.readAllBytes());
        } catch (IOException ex) {
            getLogger().severe("Could not save " + target.getName() + " to " + target + ": " + ex.getMessage());
        }
    }
}
