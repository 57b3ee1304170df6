// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit.event;

public interface Listener {}
