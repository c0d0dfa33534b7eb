/*
 * Keeps named spawn points in the plugin config under "spawns.<lowercased name>" and maps each
 * player UUID under "players.<uuid>" to one spawn key. Every /multispawn subcommand enters through
 * onCommand, which routes it to a handler; the handlers edit those two sections and save the
 * config straight away. On join, a player with no valid assignment gets a random spawn and is
 * teleported there on the next tick. On a respawn that is not at a bed or an anchor, the assigned
 * spawn replaces the respawn location. Names typed by users are resolved case-insensitively
 * through findSpawnKey, which matches both keys and stored display names.
 */
package com.example.multispawn;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.util.StringUtil;

/**
 * The plugin registers itself as its own listener, so the command handlers and the event handlers
 * read and write the same in-memory config.
 */
public final class Multispawn extends JavaPlugin implements Listener {

    /**
     * The set, remove, tp and player subcommands check this permission; list and help need none.
     */
    private static final String PERMISSION_ADMIN = "multispawn.admin";

    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when no config file exists yet, so saved spawns are
        // not overwritten on restart.
        saveDefaultConfig();
        // Without this registration, the join and respawn handlers below never fire.
        getServer().getPluginManager().registerEvents(this, this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Every branch returns true, so Bukkit never falls back to printing the command's usage
        // text from plugin.yml.
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }

        if (args[0].equalsIgnoreCase("set")) {
            return handleSetSpawn(sender, args);
        }

        if (args[0].equalsIgnoreCase("list")) {
            return handleListSpawns(sender);
        }

        if (args[0].equalsIgnoreCase("remove")) {
            return handleRemoveSpawn(sender, args);
        }

        if (args[0].equalsIgnoreCase("tp")) {
            return handleTeleportToSpawn(sender, args);
        }

        if (args[0].equalsIgnoreCase("player")) {
            return handlePlayerCommand(sender, args);
        }

        if (args[0].equalsIgnoreCase("help")) {
            sendHelp(sender);
            return true;
        }

        // Unrecognised subcommands get an error line followed by the full help.
        sender.sendMessage("Unbekannter Unterbefehl.");
        sendHelp(sender);
        return true;
    }

    private boolean handleSetSpawn(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            sender.sendMessage("Dafuer hast du keine Rechte.");
            return true;
        }

        // A player sender is required because the current location supplies the world, yaw, pitch
        // and the base for "~" coordinates.
        if (!(sender instanceof Player player)) {
            sender.sendMessage("Dieser Befehl kann nur von einem Spieler genutzt werden.");
            return true;
        }

        // Expected shape is "set x y z name", so the name is args[4]; any arguments after it are
        // ignored.
        if (args.length < 5) {
            sender.sendMessage("Verwendung: /multispawn set <x/y/z oder ~> <y> <z> <Name>");
            return true;
        }

        String spawnName = args[4];
        // The spawn always lands in the sender's current world and keeps the sender's facing
        // direction.
        Location base = player.getLocation();
        Double x = parseCoordinate(args[1], base.getX());
        Double y = parseCoordinate(args[2], base.getY());
        Double z = parseCoordinate(args[3], base.getZ());

        if (x == null || y == null || z == null) {
            sender.sendMessage("Die Koordinaten sind ungueltig.");
            return true;
        }

        // The key is lowercased with Locale.ROOT, so "Nord" and "nord" overwrite the same entry.
        // The original spelling is kept separately in ".name" for display.
        String path = "spawns." + spawnName.toLowerCase(Locale.ROOT);
        getConfig().set(path + ".name", spawnName);
        getConfig().set(path + ".world", base.getWorld().getName());
        getConfig().set(path + ".x", x);
        getConfig().set(path + ".y", y);
        getConfig().set(path + ".z", z);
        getConfig().set(path + ".yaw", base.getYaw());
        getConfig().set(path + ".pitch", base.getPitch());
        // Saved immediately, so a crash right after the command does not lose the spawn.
        saveConfig();

        sender.sendMessage("Multispawn '" + spawnName + "' wurde gesetzt.");
        return true;
    }

    private boolean handlePlayerCommand(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            sender.sendMessage("Dafuer hast du keine Rechte.");
            return true;
        }

        if (args.length < 3) {
            sender.sendMessage("Verwendung: /multispawn player <set|get|clear> <Spielername> [SpawnName]");
            return true;
        }

        String action = args[1];
        String playerName = args[2];
        OfflinePlayer target = Bukkit.getOfflinePlayer(playerName);

        // An OfflinePlayer is returned even for an unknown name, so the target is rejected only
        // when it has no name, has never played and is not online; any one of these accepts it.
        if (target.getName() == null && !target.hasPlayedBefore() && !target.isOnline()) {
            sender.sendMessage("Spieler nicht gefunden.");
            return true;
        }

        if (action.equalsIgnoreCase("set")) {
            // Exactly four arguments are required: player, set, player name and spawn name.
            if (args.length != 4) {
                sender.sendMessage("Verwendung: /multispawn player set <Spielername> <SpawnName>");
                return true;
            }

            String spawnName = args[3];
            // Resolving first guarantees that the stored value is an existing spawn key rather
            // than the raw input.
            String spawnKey = findSpawnKey(spawnName);
            if (spawnKey == null) {
                sender.sendMessage("Dieser Multispawn existiert nicht.");
                return true;
            }

            assignSpawn(target.getUniqueId(), spawnKey);
            sender.sendMessage("Multispawn von " + playerName + " wurde auf '" + getSpawnDisplayName(spawnKey) + "' gesetzt.");
            // getPlayer is null when the target is offline; the assignment is still stored and
            // takes effect at the next respawn.
            Player onlineTarget = target.getPlayer();
            if (onlineTarget != null) {
                onlineTarget.sendMessage("Dir wurde der Multispawn '" + getSpawnDisplayName(spawnKey) + "' zugewiesen.");
            }
            return true;
        }

        if (action.equalsIgnoreCase("get")) {
            // Null covers both "never assigned" and "assigned to a spawn that was later removed".
            String assignedSpawn = getAssignedSpawn(target.getUniqueId());
            if (assignedSpawn == null) {
                sender.sendMessage(playerName + " hat aktuell keinen zugewiesenen Multispawn.");
                return true;
            }

            sender.sendMessage(playerName + " ist dem Multispawn '" + getSpawnDisplayName(assignedSpawn) + "' zugewiesen.");
            return true;
        }

        if (action.equalsIgnoreCase("clear")) {
            // Setting the path to null removes the entry, so the next join treats the player as
            // unassigned and picks a random spawn.
            clearAssignedSpawn(target.getUniqueId());
            sender.sendMessage("Die Multispawn-Zuweisung von " + playerName + " wurde entfernt.");
            Player onlineTarget = target.getPlayer();
            if (onlineTarget != null) {
                onlineTarget.sendMessage("Deine Multispawn-Zuweisung wurde entfernt. Beim naechsten Join bekommst du zufaellig einen neuen Spawn.");
            }
            return true;
        }

        sender.sendMessage("Verwendung: /multispawn player <set|get|clear> <Spielername> [SpawnName]");
        return true;
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // The check resolves the stored key, so a player whose spawn was removed counts as
        // unassigned and is given a new random spawn here.
        if (hasAssignedSpawn(player.getUniqueId())) {
            return;
        }

        String randomSpawnKey = pickRandomSpawnKey();
        // With no spawns configured, the join proceeds with the server's default spawn and nothing
        // is stored.
        if (randomSpawnKey == null) {
            return;
        }

        assignSpawn(player.getUniqueId(), randomSpawnKey);
        player.sendMessage("Du wurdest dem Multispawn '" + getSpawnDisplayName(randomSpawnKey) + "' zugewiesen.");

        Location spawnLocation = getSpawnLocation(randomSpawnKey);
        if (spawnLocation != null) {
            // The teleport is deferred to the next tick through the scheduler instead of running
            // inside the join event; the location is resolved now and captured by the lambda.
            Bukkit.getScheduler().runTask(this, () -> player.teleport(spawnLocation));
        }
    }

    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        // Bed and respawn-anchor spawns keep priority over the assigned multispawn.
        if (event.isBedSpawn() || event.isAnchorSpawn()) {
            return;
        }

        String assignedSpawn = getAssignedSpawn(event.getPlayer().getUniqueId());
        if (assignedSpawn == null) {
            return;
        }

        Location location = getSpawnLocation(assignedSpawn);
        if (location != null) {
            // When the spawn's world is not loaded, the location is null and the server's normal
            // respawn location stays.
            event.setRespawnLocation(location);
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // Suggestions depend on the argument position; each branch filters the candidates by the
        // text typed so far.
        if (args.length == 1) {
            return partial(args[0], List.of("set", "list", "remove", "tp", "player", "help"));
        }

        if (args.length == 2 && args[0].equalsIgnoreCase("player")) {
            return partial(args[1], List.of("set", "get", "clear"));
        }

        if (args.length == 2 && (args[0].equalsIgnoreCase("remove") || args[0].equalsIgnoreCase("tp"))) {
            return partial(args[1], getSpawnNames());
        }

        // args[1] is lowercased with Locale.ROOT so that "SET" also matches the lowercase list.
        // Only online players are suggested, although the command itself accepts offline names.
        if (args.length == 3 && args[0].equalsIgnoreCase("player") && List.of("set", "get", "clear").contains(args[1].toLowerCase(Locale.ROOT))) {
            return partial(args[2], Bukkit.getOnlinePlayers().stream()
                    .map(Player::getName)
                    .toList());
        }

        if (args.length == 4 && args[0].equalsIgnoreCase("player") && args[1].equalsIgnoreCase("set")) {
            return partial(args[3], getSpawnNames());
        }

        return Collections.emptyList();
    }

    /**
     * copyPartialMatches keeps the options that start with the token, ignoring case; the result is
     * then sorted alphabetically.
     */
    private List<String> partial(String token, Collection<String> options) {
        List<String> completions = new ArrayList<>();
        StringUtil.copyPartialMatches(token, options, completions);
        Collections.sort(completions);
        return completions;
    }

    /**
     * "~" returns the base unchanged, "~2" adds to it (base 100.3 gives 102.3), "~-2.5" subtracts,
     * and "12" is absolute. Unparseable input such as "~x" or "abc" returns null, which the caller
     * reports as invalid coordinates.
     */
    private Double parseCoordinate(String input, double baseValue) {
        if (input.equals("~")) {
            return baseValue;
        }

        if (input.startsWith("~")) {
            try {
                return baseValue + Double.parseDouble(input.substring(1));
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        try {
            return Double.parseDouble(input);
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    private void assignSpawn(UUID uuid, String spawnKey) {
        // The UUID's string form becomes the path segment, and the value is the lowercased spawn
        // key.
        getConfig().set("players." + uuid, spawnKey);
        saveConfig();
    }

    private void clearAssignedSpawn(UUID uuid) {
        getConfig().set("players." + uuid, null);
        saveConfig();
    }

    private boolean hasAssignedSpawn(UUID uuid) {
        return getAssignedSpawn(uuid) != null;
    }

    private String getAssignedSpawn(UUID uuid) {
        // The stored key is passed back through findSpawnKey, so a key whose spawn has been
        // deleted yields null.
        String spawnKey = getConfig().getString("players." + uuid);
        if (spawnKey == null) {
            return null;
        }
        return findSpawnKey(spawnKey);
    }

    private String pickRandomSpawnKey() {
        // A mutable copy is made because Collections.shuffle reorders the list in place.
        List<String> spawns = new ArrayList<>(getSpawnKeys());
        if (spawns.isEmpty()) {
            return null;
        }
        Collections.shuffle(spawns);
        return spawns.getFirst();
    }

    private List<String> getSpawnNames() {
        // Display names rather than keys are offered, and findSpawnKey accepts both forms.
        return getSpawnKeys().stream()
                .map(this::getSpawnDisplayName)
                .toList();
    }

    private List<String> getSpawnKeys() {
        ConfigurationSection section = getConfig().getConfigurationSection("spawns");
        if (section == null) {
            return List.of();
        }
        // getKeys(false) returns only the direct children of "spawns", that is the spawn keys, not
        // their x, y or z fields.
        return new ArrayList<>(section.getKeys(false));
    }

    /**
     * A linear scan in key order; the first key that equals the input, or whose display name
     * equals it, ignoring case, wins.
     */
    private String findSpawnKey(String input) {
        for (String key : getSpawnKeys()) {
            String displayName = getSpawnDisplayName(key);
            if (key.equalsIgnoreCase(input) || displayName.equalsIgnoreCase(input)) {
                return key;
            }
        }
        return null;
    }

    private String getSpawnDisplayName(String spawnKey) {
        // Falls back to the key itself when a spawn has no ".name" entry.
        return getConfig().getString("spawns." + spawnKey + ".name", spawnKey);
    }

    private boolean handleListSpawns(CommandSender sender) {
        List<String> spawnKeys = getSpawnKeys();
        if (spawnKeys.isEmpty()) {
            sender.sendMessage("Es sind noch keine Multispawns gesetzt.");
            return true;
        }

        sender.sendMessage("Multispawns:");
        for (String spawnKey : spawnKeys) {
            // Null means the world name is missing or that world is not currently loaded.
            Location location = getSpawnLocation(spawnKey);
            if (location == null) {
                sender.sendMessage("- " + getSpawnDisplayName(spawnKey) + " (Welt nicht geladen)");
                continue;
            }

            // Coordinates are shown as block positions, for example x 12.9 becomes 12 and -0.5
            // becomes -1.
            sender.sendMessage("- " + getSpawnDisplayName(spawnKey) + " [" + location.getWorld().getName() + " "
                    + blockCoordinate(location.getX()) + " "
                    + blockCoordinate(location.getY()) + " "
                    + blockCoordinate(location.getZ()) + "]");
        }
        return true;
    }

    private boolean handleRemoveSpawn(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            sender.sendMessage("Dafuer hast du keine Rechte.");
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage("Verwendung: /multispawn remove <SpawnName>");
            return true;
        }

        String spawnKey = findSpawnKey(args[1]);
        if (spawnKey == null) {
            sender.sendMessage("Dieser Multispawn existiert nicht.");
            return true;
        }

        // The display name is read before deletion; afterwards the lookup would only fall back to
        // the key.
        String displayName = getSpawnDisplayName(spawnKey);

        // The "players" section is left untouched. Assignments to this key become unresolvable and
        // are treated as empty by getAssignedSpawn.
        getConfig().set("spawns." + spawnKey, null);
        saveConfig();

        sender.sendMessage("Multispawn '" + displayName + "' wurde entfernt.");
        return true;
    }

    private boolean handleTeleportToSpawn(CommandSender sender, String[] args) {
        if (!sender.hasPermission(PERMISSION_ADMIN)) {
            sender.sendMessage("Dafuer hast du keine Rechte.");
            return true;
        }

        if (!(sender instanceof Player player)) {
            sender.sendMessage("Dieser Befehl kann nur von einem Spieler genutzt werden.");
            return true;
        }

        if (args.length != 2) {
            sender.sendMessage("Verwendung: /multispawn tp <SpawnName>");
            return true;
        }

        String spawnKey = findSpawnKey(args[1]);
        if (spawnKey == null) {
            sender.sendMessage("Dieser Multispawn existiert nicht.");
            return true;
        }

        Location location = getSpawnLocation(spawnKey);
        if (location == null) {
            sender.sendMessage("Die Welt dieses Multispawns ist nicht geladen.");
            return true;
        }

        // Unlike the join path, this teleport runs immediately within the command.
        player.teleport(location);
        player.sendMessage("Du wurdest zu '" + getSpawnDisplayName(spawnKey) + "' teleportiert.");
        return true;
    }

    private void sendHelp(CommandSender sender) {
        sender.sendMessage("/multispawn set <x/y/z oder ~> <y> <z> <Name>");
        sender.sendMessage("/multispawn list");
        sender.sendMessage("/multispawn remove <SpawnName>");
        sender.sendMessage("/multispawn tp <SpawnName>");
        sender.sendMessage("/multispawn player set <Spielername> <SpawnName>");
        sender.sendMessage("/multispawn player get <Spielername>");
        sender.sendMessage("/multispawn player clear <Spielername>");
        sender.sendMessage("/multispawn help");
    }

    private int blockCoordinate(double value) {
        // Math.floor is used before the cast because a plain int cast truncates toward zero: (int)
        // -0.5 is 0, while floor gives -1.
        return (int) Math.floor(value);
    }

    private Location getSpawnLocation(String spawnKey) {
        String path = "spawns." + spawnKey;
        // A spawn entry without a world cannot be placed, so it yields null just as an unloaded
        // world does.
        String worldName = getConfig().getString(path + ".world");
        if (worldName == null) {
            return null;
        }

        World world = Bukkit.getWorld(worldName);
        if (world == null) {
            return null;
        }

        // getDouble returns 0 for missing fields; yaw and pitch were written as floats and are
        // read back as doubles, then cast.
        return new Location(
                world,
                getConfig().getDouble(path + ".x"),
                getConfig().getDouble(path + ".y"),
                getConfig().getDouble(path + ".z"),
                (float) getConfig().getDouble(path + ".yaw"),
                (float) getConfig().getDouble(path + ".pitch")
        );
    }
}
