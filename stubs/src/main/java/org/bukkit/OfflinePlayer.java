// Stand-in for the Bukkit API: a player who may be offline, or unknown to the server (then without a name).
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.bukkit.entity.Player;

public class OfflinePlayer {

    private final String name;
    private final UUID uniqueId;

    public OfflinePlayer(String name, UUID uniqueId) {
        this.name = name;
        this.uniqueId = uniqueId;
    }

    /** The same id for the same name, after a restart too. */
    public static UUID uuidOf(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    /** A Player stands for someone who has joined this server. */
    public boolean hasPlayedBefore() {
        // True even on a first join, unlike Bukkit, which gives false.
        return this instanceof Player;
    }

    public boolean isOnline() {
        return Bukkit.getOnlinePlayers().contains(this);
    }

    public Player getPlayer() {
        return isOnline() ? (Player) this : null;
    }
}
