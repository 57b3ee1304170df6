/*
 * Tests spawner persistence end to end through ConsoleServer: each test starts the plugin in a
 * temporary folder, fires place, break, explosion and chunk events through the plugin manager,
 * then checks spawners.properties, the plugin's log lines and the messages Steve received. records
 * and xs read the file directly, so they show what was really saved rather than what the plugin's
 * maps hold. restart disables the plugin, which saves, and enables a new instance, so loading from
 * the file runs too.
 */
package me.abyssal.megaeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import org.bukkit.Bukkit;
import org.bukkit.ConsoleServer;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockExplodeEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Drives the plugin as the stand-in server loads it, firing events through the plugin manager.
class SpawnerPersistenceTest {
    /**
     * The exact message a successful registration sends, beginning with a Minecraft chat
     * formatting code.
     */
    private static final String REGISTERED = "\u00A7aIncome spawner registered and saved. It will persist after server restarts.";
    @TempDir Path dir;
    /**
     * JavaPlugin.getLogger looks up a logger by the plugin's name, so this handler sees the
     * plugin's messages provided plugin.yml names it MegaEconomy.
     */
    private final Logger logger = Logger.getLogger("MegaEconomy");
    private final List<String> log = new ArrayList<>();
    private final Handler capture = new Handler() {
        @Override public void publish(LogRecord record) { log.add(record.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    /**
     * Steve's UUID is derived from his name, so it stays the same across restarts and matches the
     * owner field written to the file.
     */
    private final Player steve = new Player("Steve");
    private MegaEconomyPlugin plugin;

    @BeforeEach void listen() { logger.addHandler(capture); }
    /**
     * Stopping runs onDisable, which saves, and drops the plugin's handlers so the next test's
     * plugin is the only listener.
     */
    @AfterEach void stop() { ConsoleServer.stop(); logger.removeHandler(capture); }

    /**
     * start clears all worlds, so each test begins with no blocks and no loaded chunks.
     */
    private void start() throws Exception { plugin = (MegaEconomyPlugin) ConsoleServer.start(dir.toFile()); }
    private void restart() throws Exception { plugin = (MegaEconomyPlugin) ConsoleServer.restart(); }
    private Path file() { return dir.resolve("plugins/MegaEconomy/spawners.properties"); }
    /**
     * Returns the event so callers can read it after every handler has run.
     */
    private static <E extends Event> E fire(E event) { Bukkit.getPluginManager().callEvent(event); return event; }

    private BlockPlaceEvent placing(int x, String tier) {
        // getBlockAt loads the block's chunk first (x >> 4, so x=1 is chunk 0), and the block is
        // already a spawner when the event fires, as after a real placement.
        Block block = ConsoleServer.world("world").getBlockAt(x, 64, 0); block.setType(Material.SPAWNER);
        ItemStack item = new ItemStack(Material.SPAWNER);
        // A null tier leaves the item with no meta at all. The plugin must have started, since its
        // SPAWNER_KEY names the tag.
        if (tier != null) { ItemMeta meta = item.getItemMeta(); meta.getPersistentDataContainer().set(plugin.SPAWNER_KEY, PersistentDataType.STRING, tier); item.setItemMeta(meta); }
        return new BlockPlaceEvent(block, item, steve);
    }
    private Block place(int x, String tier) { return fire(placing(x, tier)).getBlockPlaced(); }

    // The saved records, each as owner|tier|world|x|y|z|placedAt, and their x coordinates.
    private List<String> records() throws IOException {
        Properties props = new Properties();
        // A missing file counts as no records.
        if (Files.exists(file())) try (Reader in = Files.newBufferedReader(file())) { props.load(in); }
        // Only spawner. keys are records; the format and count keys are skipped. Sorting keeps the
        // order stable.
        return props.stringPropertyNames().stream().filter(k -> k.startsWith("spawner.")).map(props::getProperty).sorted().toList();
    }
    /**
     * Field 3 of a record is x, so owner|GOLD|w|1|64|0|t gives "1". The sort compares strings,
     * which orders single digits correctly.
     */
    private List<String> xs() throws IOException { return records().stream().map(r -> r.split("\\|")[3]).sorted().toList(); }

    @Test void placingTaggedSpawnerRegistersSavesAndTellsThePlayer() throws Exception {
        start(); place(1, "GOLD");
        assertEquals(1, records().size());
        // Matching only the prefix fixes owner, tier, the stored world field and the position
        // while leaving the clock-dependent placedAt free.
        assertTrue(records().get(0).startsWith(steve.getUniqueId() + "|GOLD|d29ybGQ|1|64|0|"));
        assertEquals(List.of(REGISTERED), steve.received);
    }

    @Test void breakingSpawnerRemovesItsRecord() throws Exception {
        // The second spawner at x=2 shows that a break removes only the broken block's record.
        start(); Block block = place(1, "GOLD"); place(2, "GOLD");
        fire(new BlockBreakEvent(block, steve));
        assertEquals(List.of("2"), xs());
    }

    @Test void explosionsRemoveTheSpawnersTheyTake() throws Exception {
        start(); Block first = place(1, "GOLD"), second = place(2, "SILVER"); place(3, "GOLD");
        // A stone block in the explosion list checks that non-spawner blocks are passed over.
        Block stone = ConsoleServer.world("world").getBlockAt(4, 64, 0); stone.setType(Material.STONE);
        fire(new EntityExplodeEvent(List.of(first, stone)));
        assertEquals(List.of("2", "3"), xs());
        fire(new BlockExplodeEvent(List.of(second)));
        assertEquals(List.of("3"), xs());
    }

    @Test void restartLoadsSavedSpawnersWithOwnerAndChunkIndex() throws Exception {
        // x=40 lies in chunk 40 >> 4 = 2 and x=1 in chunk 0, so the break after the restart must
        // find a reloaded spawner outside chunk 0.
        start(); place(1, "GOLD"); Block far = place(40, "GOLD");
        restart();
        assertTrue(log.contains("[Spawner Persistence] Loaded 2 saved income spawner(s)."));
        // The owner map is rebuilt from the file, not only the id map.
        assertEquals(2, plugin.ownerSpawners.get(steve.getUniqueId()).size());
        fire(new BlockBreakEvent(far, steve));
        assertEquals(List.of("1"), xs());
    }

    @Test void missingSpawnerBlockIsRestoredOnRestartAndChunkLoad() throws Exception {
        start(); Block block = place(1, "GOLD");
        // restart keeps the world and its Block objects, so setting AIR here makes the spawner's
        // block go missing across the restart.
        block.setType(Material.AIR); restart();
        assertEquals(Material.SPAWNER, block.getType());
        // World.loadChunk fires ChunkLoadEvent only when the chunk was not already loaded, so it
        // must be unloaded first.
        block.setType(Material.AIR); block.getWorld().unloadChunk(0, 0); block.getWorld().loadChunk(0, 0);
        assertEquals(Material.SPAWNER, block.getType());
    }

    @Test void deletedSpawnerIsSavedAwayOnTheNextTick() throws Exception {
        start(); place(1, "GOLD");
        // Removes the spawner from both maps by hand before onDeleted, as a deletion outside the
        // event handlers would.
        UUID id = plugin.ownerSpawners.remove(steve.getUniqueId()).get(0);
        SpawnerPersistence.onDeleted(plugin, plugin.playerSpawners.remove(id));
        // The record is still on disk until the queued task runs, which shows the save is deferred
        // to the scheduler.
        assertEquals(1, records().size());
        Bukkit.getScheduler().tick();
        assertEquals(List.of(), records());
    }

    @Test void ignoredEventsLeaveRecordsAsTheyWere() throws Exception {
        // null gives an untagged spawner item and PLATINUM is not a SpawnerTier, so neither may
        // register.
        start(); place(1, null); place(2, "PLATINUM");
        // placing still turns the block into a spawner; only the cancelled flag differs from a
        // real registration.
        BlockPlaceEvent cancelled = placing(3, "GOLD"); cancelled.setCancelled(true); fire(cancelled);
        assertEquals(List.of(), records());
        assertEquals(List.of(), steve.received);
        Block block = place(4, "GOLD");
        BlockBreakEvent breaking = new BlockBreakEvent(block, steve); breaking.setCancelled(true); fire(breaking);
        // The explosion handler is marked ignoreCancelled, so this event never reaches the plugin.
        EntityExplodeEvent explosion = new EntityExplodeEvent(List.of(block)); explosion.setCancelled(true); fire(explosion);
        assertEquals(List.of("4"), xs());
    }

    @Test void corruptOrTruncatedFileIsRecoveredFromBackup() throws Exception {
        start(); place(1, "GOLD"); place(2, "GOLD");
        for (boolean truncated : new boolean[] {false, true}) {
            restart(); ConsoleServer.stop(); // two saves: the file and its backup both hold the two spawners
            String saved = Files.readString(file());
            // The truncated case drops the first spawner line, leaving the file's stated count of
            // two unmet; the other case replaces the file with text that is not a spawner file at
            // all.
            Files.writeString(file(), truncated ? saved.replaceFirst("spawner\\..*\\n", "") : "not a spawner file");
            // Clearing the log makes the assertions see only this start's messages.
            log.clear(); start();
            assertTrue(log.contains("[Spawner Persistence] Recovered spawners from backup after primary file could not be loaded."));
            assertTrue(log.contains("[Spawner Persistence] Loaded 2 saved income spawner(s)."));
        }
    }

    @Test void corruptFileWithoutBackupDisablesSaving() throws Exception {
        // The folder is brand new, so no backup exists beside the corrupt file.
        Files.createDirectories(file().getParent()); Files.writeString(file(), "not a spawner file");
        start(); place(1, "GOLD");
        // The file is untouched after the place, so saving stayed off, and the player got a
        // warning instead of REGISTERED.
        assertEquals("not a spawner file", Files.readString(file()));
        assertEquals(List.of("\u00A7cWARNING: Spawner data could not be saved. Contact an administrator."), steve.received);
    }

    @Test void duplicateLocationsAreLoadedOnce() throws Exception {
        // The leading = turns spawner.<id> plus this text into one key=value line, so the two
        // records have different ids but the same location.
        String record = "=" + steve.getUniqueId() + "|GOLD|d29ybGQ|1|64|0|0\n";
        Files.createDirectories(file().getParent());
        Files.writeString(file(), "format=1\ncount=2\nspawner." + UUID.randomUUID() + record + "spawner." + UUID.randomUUID() + record);
        start();
        assertTrue(log.contains("[Spawner Persistence] Loaded 1 saved income spawner(s). Ignored 1 duplicate location(s)."));
        assertEquals(1, plugin.playerSpawners.size());
    }

    @Test void restoreLeavesAnotherBlockAndWarns() throws Exception {
        start(); Block block = place(1, "GOLD");
        // Stone now stands where the spawner was saved, so the restart must not overwrite it.
        block.setType(Material.STONE); restart();
        assertEquals(Material.STONE, block.getType());
        assertTrue(log.contains("[Spawner Persistence] Cannot restore spawner at world 1,64,0 because another block is there."));
    }
}
