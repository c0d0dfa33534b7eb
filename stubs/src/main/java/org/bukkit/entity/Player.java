// Stand-in for the Bukkit API: a player who has joined; only operators hold permissions.
package org.bukkit.entity;

import java.io.PrintStream;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;

public class Player extends OfflinePlayer implements CommandSender {

    private final PrintStream out;
    private Location location;
    private boolean op;

    public Player(String name, Location location, PrintStream out) {
        super(name, uuidOf(name));
        this.location = location;
        this.out = out;
    }

    public Location getLocation() {
        return location;
    }

    public void teleport(Location to) {
        moveTo(to, "teleported to");
    }

    public void moveTo(Location to, String how) {
        location = to;
        out.println(getName() + " " + how + " " + to);
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    /**
     * Ignores the name and answers with op alone; Bukkit checks the node's attachments and
     * declared default.
     */
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    @Override
    public void sendMessage(String message) {
        out.println("[" + getName() + "] " + message);
    }
}
