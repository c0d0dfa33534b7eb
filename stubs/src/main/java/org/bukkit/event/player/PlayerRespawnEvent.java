// Stand-in for the Bukkit API: a player respawns, at a bed, an anchor or the world's spawn.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

public class PlayerRespawnEvent extends PlayerEvent {

    private final boolean bedSpawn;
    private final boolean anchorSpawn;
    private Location respawnLocation;

    public PlayerRespawnEvent(Player player, Location respawnLocation, boolean bedSpawn, boolean anchorSpawn) {
        super(player);
        this.respawnLocation = respawnLocation;
        this.bedSpawn = bedSpawn;
        this.anchorSpawn = anchorSpawn;
    }

    public boolean isBedSpawn() {
        return bedSpawn;
    }

    public boolean isAnchorSpawn() {
        return anchorSpawn;
    }

    public Location getRespawnLocation() {
        return respawnLocation;
    }

    /**
     * Accepts null or a world-less location; Bukkit rejects both with an IllegalArgumentException.
     */
    public void setRespawnLocation(Location respawnLocation) {
        this.respawnLocation = respawnLocation;
    }
}
