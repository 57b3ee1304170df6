// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit.event;

public enum EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }
