// Stand-in for a Minecraft server (see README), not part of the plugin: loads the plugin that plugin.yml names
// and reads one command a line from standard input, acting as players and as the world would.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.plugin.java.JavaPlugin;

public final class ConsoleServer {
    private static JavaPlugin plugin;

    private ConsoleServer() {}

    /**
     * plugin.yml is read with java.util.Properties, so only flat key: value lines are understood,
     * whereas a real server parses it as YAML.
     */
    public static Properties description() {
        Properties yml = new Properties();
        try (InputStream in = ConsoleServer.class.getClassLoader().getResourceAsStream("plugin.yml")) { yml.load(in); }
        catch (IOException e) { throw new UncheckedIOException(e); }
        return yml;
    }

    // A fresh server in the given folder, with the plugin enabled.
    public static JavaPlugin start(File folder) throws Exception { Bukkit.worldContainer = folder; Bukkit.worlds.clear(); return enable(); }

    private static JavaPlugin enable() throws Exception {
        plugin = (JavaPlugin) Class.forName(description().getProperty("main")).getDeclaredConstructor().newInstance();
        Bukkit.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    /**
     * Restart keeps Bukkit.worlds with its blocks and loaded chunks, so no ChunkLoadEvent fires
     * for chunks loaded before, unlike a real server starting again.
     */
    public static JavaPlugin restart() throws Exception { stop(); return enable(); }

    public static void stop() { Bukkit.getPluginManager().disablePlugin(plugin); }

    public static World world(String name) { return Bukkit.worlds.computeIfAbsent(name, World::new); }

    private static Block block(String world, String[] a, int i) {
        return world(world).getBlockAt(Integer.parseInt(a[i]), Integer.parseInt(a[i + 1]), Integer.parseInt(a[i + 2]));
    }

    private static boolean fire(Event event) { Bukkit.getPluginManager().callEvent(event); return !event.isCancelled(); }

    private static void run(String[] a) {
        switch (a[0]) {
            case "place" -> {
                Block block = block(a[2], a, 3); ItemStack item = new ItemStack(Material.valueOf(a[6]));
                if (a.length > 7) {
                    String[] tag = a[7].split("[:=]", 3); ItemMeta meta = item.getItemMeta();
                    meta.getPersistentDataContainer().set(new NamespacedKey(tag[0], tag[1]), PersistentDataType.STRING, tag[2]); item.setItemMeta(meta);
                }
                Material old = block.getType(); block.setType(item.getType());
                if (!fire(new BlockPlaceEvent(block, item, new Player(a[1])))) block.setType(old);
            }
            case "break" -> { Block block = block(a[2], a, 3); if (fire(new BlockBreakEvent(block, new Player(a[1])))) block.setType(Material.AIR); }
            case "explode" -> {
                List<Block> blocks = new ArrayList<>();
                for (int i = 2; i + 2 < a.length; i += 3) blocks.add(block(a[1], a, i));
                EntityExplodeEvent event = new EntityExplodeEvent(blocks);
                // Exploded blocks just become AIR with no item drops, unlike a real explosion.
                if (fire(event)) event.blockList().forEach(b -> b.setType(Material.AIR));
            }
            case "set" -> block(a[1], a, 2).setType(Material.valueOf(a[5]));
            case "load" -> world(a[1]).loadChunk(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            case "unload" -> world(a[1]).unloadChunk(Integer.parseInt(a[2]), Integer.parseInt(a[3]));
            case "block" -> System.out.println(block(a[1], a, 2).getType());
            default -> System.out.println("Unknown command: " + a[0]);
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%4$s] %5$s%6$s%n");
        start(new File(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null && !(line = line.trim()).equals("stop"); ) {
            if (line.isEmpty()) continue;
            try { if (line.equals("restart")) restart(); else run(line.split("\\s+")); }
            catch (Exception e) { System.out.println("Error: " + e); }
            // One scheduler tick runs after each command line, not twenty a second as on a real
            // server.
            Bukkit.getScheduler().tick();
        }
        stop();
    }
}
