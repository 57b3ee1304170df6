// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ConsoleServer;

public class JavaPlugin {
    private final String name = ConsoleServer.description().getProperty("name");

    public String getName() { return name; }
    public Logger getLogger() { return Logger.getLogger(name); }
    public File getDataFolder() { return new File(Bukkit.getWorldContainer(), "plugins/" + name); }
    public void onEnable() {}
    public void onDisable() {}
}
