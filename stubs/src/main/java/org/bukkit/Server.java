// Stand-in for a Minecraft server: one world, players, a scheduler and events, and the host that loads
// plug-ins from plugins/*.jar (their plugin.yml, main class and commands) and takes console lines.
package org.bukkit;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public class Server {

    final World world = new World("world");
    final Location spawn = new Location(world, 0, 64, 0, 0, 0);
    final Map<String, Player> players = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    final Set<Player> online = new LinkedHashSet<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    private final PluginManager pluginManager = new PluginManager();
    private final Map<String, JavaPlugin> commands = new HashMap<>();
    private final Path folder;
    private final PrintStream out;
    private final CommandSender console = new CommandSender() {
        public void sendMessage(String message) {
            out.println(message);
        }

        public boolean hasPermission(String permission) {
            return true;
        }
    };

    public Server(Path folder, PrintStream out) {
        this.folder = folder;
        this.out = out;
        Bukkit.server = this;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    /** Loads the plug-in whose plugin.yml the class loader holds, registers its commands and enables it. */
    @SuppressWarnings("unchecked")
    public void load(ClassLoader loader) throws Exception {
        Map<String, Object> description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        String name = (String) description.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, folder.resolve("plugins").resolve(name));
        ((Map<String, Object>) description.getOrDefault("commands", Map.of())).keySet().forEach(command -> commands.put(command, plugin));
        plugin.onEnable();
    }

    /** Runs one console line, then one tick of the scheduler. */
    public void run(String line) throws Exception {
        String[] words = line.split(" ", -1);
        switch (words[0]) {
            case "join" -> {
                Player player = players.computeIfAbsent(words[1], name -> new Player(name, spawn, out));
                online.add(player);
                out.println(player.getName() + " joined the game");
                pluginManager.callEvent(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                online.remove(online(words[1]));
                out.println(words[1] + " left the game");
            }
            case "op" -> {
                online(words[1]).setOp(true);
                out.println("Made " + words[1] + " a server operator");
            }
            case "chat" -> dispatch(online(words[1]), line.substring(6 + words[1].length()).replaceFirst("^/", ""), false);
            case "tab" -> dispatch(words[1].equals("console") ? console : online(words[1]), line.substring(5 + words[1].length()), true);
            case "respawn" -> {
                String how = words.length > 2 ? words[2] : "";
                PlayerRespawnEvent event = new PlayerRespawnEvent(online(words[1]), spawn, how.equals("bed"), how.equals("anchor"));
                pluginManager.callEvent(event);
                event.getPlayer().moveTo(event.getRespawnLocation(), "respawned at");
            }
            default -> dispatch(console, line, false);
        }
        // One tick per console line; a real server ticks twenty times a second on its own.
        scheduler.tick();
    }

    private Player online(String name) {
        Player player = players.get(name);
        if (player == null || !online.contains(player)) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return player;
    }

    private void dispatch(CommandSender sender, String commandLine, boolean tabComplete) {
        String[] words = commandLine.split(" ", -1);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        // Only the registered name is looked up; Bukkit also takes plugin.yml aliases and checks
        // the command's permission first.
        JavaPlugin plugin = commands.get(words[0]);
        if (plugin == null) {
            sender.sendMessage("Unknown command");
        } else if (tabComplete) {
            // A null list prints as null; Bukkit then offers the names of online players instead.
            out.println(plugin.onTabComplete(sender, new Command(), words[0], args));
        } else {
            // The boolean result is dropped, so false sends nothing; Bukkit sends the usage text
            // from plugin.yml.
            plugin.onCommand(sender, new Command(), words[0], args);
        }
    }

    /** Starts in the current folder with each plugins/*.jar, and reads console lines until "stop". */
    public static void main(String[] args) throws Exception {
        Server server = new Server(Path.of(""), System.out);
        for (Path jar : Files.newDirectoryStream(Path.of("plugins"), "*.jar")) {
            server.load(new URLClassLoader(new URL[] {jar.toUri().toURL()}, Server.class.getClassLoader()));
        }
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
        for (String line = console.readLine(); line != null && !line.equals("stop"); line = console.readLine()) {
            try {
                server.run(line);
            } catch (Exception e) {
                System.out.println(e);
            }
        }
    }
}
