// Stand-in for the Bukkit API: a plug-in's main class, with its config.yml in its data folder.
package org.bukkit.plugin.java;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private Server server;
    private Path configFile;
    private ConfigurationSection config;

    /** Called by the server that loads the plug-in, before onEnable. */
    public final void init(Server server, Path dataFolder) throws IOException {
        this.server = server;
        Files.createDirectories(dataFolder);
        this.configFile = dataFolder.resolve("config.yml");
    }

    public void onEnable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        return null;
    }

    public final Server getServer() {
        return server;
    }

    public ConfigurationSection getConfig() {
        if (config == null) {
            try {
                // Reads only the file on disk; Bukkit also sets the bundled config.yml as defaults
                // for missing keys.
                Map<String, Object> values = Files.exists(configFile) ? new Yaml().load(Files.readString(configFile)) : null;
                config = new ConfigurationSection(values != null ? values : new LinkedHashMap<>());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return config;
    }

    public void saveConfig() {
        try {
            Files.writeString(configFile, new Yaml().dumpAs(getConfig().getValues(), null, DumperOptions.FlowStyle.BLOCK));
        } catch (IOException e) {
            // Bukkit logs a failed save and returns instead of throwing.
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        if (Files.exists(configFile)) {
            return;
        }
        try (InputStream bundled = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            if (bundled == null) {
                throw new IllegalArgumentException(getClass().getName() + " bundles no config.yml");
            }
            Files.copy(bundled, configFile);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
