// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Player {
    private final String name;
    public final List<String> received = new ArrayList<>();

    public Player(String name) { this.name = name; }

    // As on an offline-mode server, the UUID comes from the name.
    public UUID getUniqueId() { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }

    public void sendMessage(String message) { received.add(message); System.out.println("[to " + name + "] " + message); }
}
