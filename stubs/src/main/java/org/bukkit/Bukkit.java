// Stand-in for the Bukkit API: static access to the one running stand-in Server.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    static Server server;

    /**
     * Unknown names get a null name here; Bukkit keeps the given name.
     */
    public static OfflinePlayer getOfflinePlayer(String name) {
        OfflinePlayer known = server.players.get(name);
        return known != null ? known : new OfflinePlayer(null, OfflinePlayer.uuidOf(name));
    }

    public static World getWorld(String name) {
        return server.world.getName().equals(name) ? server.world : null;
    }

    public static BukkitScheduler getScheduler() {
        return server.scheduler;
    }

    public static Collection<Player> getOnlinePlayers() {
        return server.online;
    }
}
