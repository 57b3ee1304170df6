/*
 * Tracks income spawners that players place and keeps them across restarts, handing all the work
 * to SpawnerPersistence with this plugin as the context. onEnable loads the saved spawners and
 * only then registers the handlers below, onDisable saves, and each handler forwards its event
 * unchanged. The two maps are the state those calls share.
 */
package me.abyssal.megaeconomy;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.bukkit.Bukkit;
import org.bukkit.NamespacedKey;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.world.ChunkLoadEvent;
import org.bukkit.plugin.java.JavaPlugin;

public final class MegaEconomyPlugin extends JavaPlugin implements Listener {
    enum SpawnerTier { BRONZE, SILVER, GOLD, DIAMOND }

    /**
     * One placed income spawner: its owner, tier and block position by world name, keyed in
     * playerSpawners by its id.
     */
    static final class PlayerSpawner {
        UUID id; final UUID owner; final SpawnerTier tier; final String worldName; final int x, y, z; long placedAt;
        PlayerSpawner(UUID owner, SpawnerTier tier, String worldName, int x, int y, int z) {
            // Each new spawner gets a random id and the current wall-clock time in milliseconds.
            this.id = UUID.randomUUID(); this.owner = owner; this.tier = tier; this.worldName = worldName; this.x = x; this.y = y; this.z = z; this.placedAt = System.currentTimeMillis();
        }
    }

    // Spawner id to spawner, and owner to spawner ids; SpawnerPersistence reads and fills both.
    final Map<UUID, PlayerSpawner> playerSpawners = new HashMap<>();
    final Map<UUID, List<UUID>> ownerSpawners = new HashMap<>();
    // A spawner item's persistent data holds its tier's name under this key.
    final NamespacedKey SPAWNER_KEY = new NamespacedKey(this, "spawner_tier");

    @Override public void onEnable() { SpawnerPersistence.load(this); Bukkit.getPluginManager().registerEvents(this, this); }
    @Override public void onDisable() { SpawnerPersistence.save(this); }

    /**
     * MONITOR handlers run after every lower priority. Place and break lack ignoreCancelled, so
     * cancelled events reach SpawnerPersistence too; the tests expect those to leave the saved
     * records unchanged.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockPlace(BlockPlaceEvent event) { SpawnerPersistence.onPlace(this, event); }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onBlockBreak(BlockBreakEvent event) { SpawnerPersistence.onBreak(this, event); }
    /**
     * A cancelled explosion never reaches onExplosion, and both explosion kinds share that method.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onEntityExplode(EntityExplodeEvent event) { SpawnerPersistence.onExplosion(this, event); }
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onBlockExplode(BlockExplodeEvent event) { SpawnerPersistence.onExplosion(this, event); }
    @EventHandler(priority = EventPriority.MONITOR)
    public void onChunkLoad(ChunkLoadEvent event) { SpawnerPersistence.onChunkLoad(this, event); }
}
