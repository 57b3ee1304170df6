// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit;

// The components are named as Bukkit's getters, so the record gives getWorld(), getX() and getZ().
public record Chunk(World getWorld, int getX, int getZ) {}
