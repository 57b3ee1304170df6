// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static File worldContainer = new File(".");
    static final Map<String, World> worlds = new LinkedHashMap<>();
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final PluginManager pluginManager = new PluginManager();

    private Bukkit() {}

    public static BukkitScheduler getScheduler() { return scheduler; }
    public static PluginManager getPluginManager() { return pluginManager; }
    public static List<World> getWorlds() { return new ArrayList<>(worlds.values()); }
    public static File getWorldContainer() { return worldContainer; }
}
