// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(JavaPlugin plugin, Listener listener, Method method, EventHandler info) {}
    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            // Non-Event parameters are accepted here; Bukkit rejects such handlers.
            if (info != null && m.getParameterCount() == 1) handlers.add(new Handler(plugin, listener, m, info));
        }
        handlers.sort(Comparator.comparing(h -> h.info().priority()));
    }

    // Calls the handlers for the event's type in priority order; ignoreCancelled ones skip a cancelled event.
    public void callEvent(Event event) {
        for (Handler h : new ArrayList<>(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event) || h.info().ignoreCancelled() && event.isCancelled()) continue;
            try { h.method().invoke(h.listener(), event); }
            catch (ReflectiveOperationException e) { h.plugin().getLogger().log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to " + h.plugin().getName(), e); }
        }
    }

    public void enablePlugin(JavaPlugin plugin) { plugin.onEnable(); }

    /**
     * Queued scheduler tasks are kept here, while Bukkit's disablePlugin also cancels the plugin's
     * tasks.
     */
    public void disablePlugin(JavaPlugin plugin) { plugin.onDisable(); handlers.removeIf(h -> h.plugin() == plugin); }
}
