// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit;

public enum Material { AIR, CAVE_AIR, VOID_AIR, STONE, DIRT, TNT, SPAWNER }
