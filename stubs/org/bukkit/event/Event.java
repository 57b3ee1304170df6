// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit.event;

// Bukkit keeps the cancelled flag in Cancellable; here every event carries it.
public abstract class Event {
    private boolean cancelled;

    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
