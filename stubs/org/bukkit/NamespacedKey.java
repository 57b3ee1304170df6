// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit;

import java.util.Locale;
import org.bukkit.plugin.java.JavaPlugin;

// Equal by namespace and key.
public record NamespacedKey(String namespace, String key) {
    public NamespacedKey(JavaPlugin plugin, String key) { this(plugin.getName().toLowerCase(Locale.ROOT), key); }
}
