// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<String, String> STRING = new PersistentDataType<>() {};
}
