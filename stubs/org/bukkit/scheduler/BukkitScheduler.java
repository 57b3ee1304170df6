// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {
    private final List<Runnable> queue = new ArrayList<>();

    public void runTask(JavaPlugin plugin, Runnable task) { queue.add(task); }

    // The server's next tick: runs the tasks queued before it.
    public void tick() { List<Runnable> due = new ArrayList<>(queue); queue.clear(); due.forEach(Runnable::run); }
}
