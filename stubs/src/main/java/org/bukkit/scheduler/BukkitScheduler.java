// Stand-in for the Bukkit API: runs tasks on the server's next tick.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

    private List<Runnable> tasks = new ArrayList<>();

    public void runTask(JavaPlugin plugin, Runnable task) {
        // The plugin argument is ignored.
        tasks.add(task);
    }

    public void tick() {
        List<Runnable> due = tasks;
        tasks = new ArrayList<>();
        due.forEach(Runnable::run);
    }
}
