package me.abyssal.megaeconomy;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

public final class SpawnerPersistence {
    private static final String DATA_FILE = "spawners.properties";
    private static final String VERSION = "1";
    private static final Map<Object, Boolean> loaded = Collections.synchronizedMap(new WeakHashMap<>());
    private static final String SEP = "\u0000";

    // Key of the chunk containing the given block coordinates.
    private static String chunkKey(String w, int x, int z) {
        return w + SEP + (x >> 4) + ":" + (z >> 4);
    }

    private static String chunkKey(Object s) throws Exception {
        return chunkKey(str(s, "worldName"), (Integer) getField(s, "x"), (Integer) getField(s, "z"));
    }

    private static void index(Object plugin, UUID id, Object spawner) throws Exception {
        chunks.computeIfAbsent(plugin, ignored -> new HashMap<>()).computeIfAbsent(chunkKey(spawner), ignored -> new HashSet<>()).add(id);
    }

    private static void unindex(Object plugin, UUID id, Object spawner) throws Exception {
        Map<String, Set<UUID>> map = chunks.get(plugin);
        if (map == null) return;
        String key = chunkKey(spawner);
        Set<UUID> set = map.get(key);
        if (set == null) return;
        set.remove(id);
        if (set.isEmpty()) map.remove(key);
    }
    private static final Object IO_LOCK = new Object();
    private static final Map<Object, Map<String, Set<UUID>>> chunks = Collections.synchronizedMap(new WeakHashMap<>());

    private SpawnerPersistence() {}

    @SuppressWarnings("unchecked")
    private static Map<UUID, Object> spawners(Object plugin) throws Exception { return (Map<UUID, Object>) getField(plugin, "playerSpawners"); }
    @SuppressWarnings("unchecked")
    private static Map<UUID, List<UUID>> owners(Object plugin) throws Exception { return (Map<UUID, List<UUID>>) getField(plugin, "ownerSpawners"); }
    private static Object getField(Object target, String name) throws Exception {
        Field f = target.getClass().getDeclaredField(name); f.setAccessible(true); return f.get(target);
    }
    private static void setField(Object target, String name, Object value) throws Exception {
        Field f = target.getClass().getDeclaredField(name); f.setAccessible(true); f.set(target, value);
    }
    private static Class<?> box(Class<?> c) {
        if (!c.isPrimitive()) return c; if (c == int.class) return Integer.class; if (c == long.class) return Long.class;
        if (c == boolean.class) return Boolean.class; if (c == double.class) return Double.class; if (c == float.class) return Float.class;
        if (c == byte.class) return Byte.class; if (c == short.class) return Short.class; if (c == char.class) return Character.class; return c;
    }
    private static Object call(Object target, String name, Object... args) throws Exception {
        Method best = null; outer: for (Method m : target.getClass().getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] ps = m.getParameterTypes(); for (int i = 0; i < args.length; i++) if (args[i] != null && !box(ps[i]).isAssignableFrom(args[i].getClass())) continue outer;
            best = m; break;
        }
        if (best == null) throw new NoSuchMethodException(target.getClass().getName() + "." + name);
        return best.invoke(target, args);
    }
    private static Object bukkit(String name, Object... args) throws Exception {
        Class<?> b = Class.forName("org.bukkit.Bukkit", true, SpawnerPersistence.class.getClassLoader());
        outer: for (Method m : b.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
            Class<?>[] ps = m.getParameterTypes(); for (int i = 0; i < args.length; i++) if (args[i] != null && !box(ps[i]).isAssignableFrom(args[i].getClass())) continue outer;
            return m.invoke(null, args);
        }
        throw new NoSuchMethodException("Bukkit." + name);
    }
    private static void log(Object plugin, String level, String message, Throwable t) {
        try {
            java.util.logging.Logger logger = (java.util.logging.Logger) call(plugin, "getLogger");
            String prefixed = "[Spawner Persistence] " + message;
            if ("ERROR".equals(level)) logger.log(java.util.logging.Level.SEVERE, prefixed, t);
            else if ("WARN".equals(level)) logger.log(java.util.logging.Level.WARNING, prefixed, t);
            else logger.info(prefixed);
        } catch (Exception ignored) {
            System.err.println("[Spawner Persistence] " + message);
            if (t != null) t.printStackTrace();
        }
    }
    private static File location(Object plugin) throws Exception {
        File dir = (File) call(plugin, "getDataFolder"); if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot create data folder: " + dir); return new File(dir, DATA_FILE);
    }
    private static String str(Object s, String field) throws Exception { Object v = getField(s, field); return v == null ? "" : v.toString(); }
    private static String serialize(Object s) throws Exception {
        String world = Base64.getUrlEncoder().withoutPadding().encodeToString(str(s, "worldName").getBytes(StandardCharsets.UTF_8));
        return str(s, "owner") + "|" + str(s, "tier") + "|" + world + "|" + str(s, "x") + "|" + str(s, "y") + "|" + str(s, "z") + "|" + str(s, "placedAt");
    }
    private static Object parse(Object plugin, String id, String raw) throws Exception {
        String[] f = raw.split("\\|", -1); if (f.length != 7) throw new IOException("Invalid spawner record columns");
        UUID owner = UUID.fromString(f[0]); String tierName = f[1];
        String worldName = new String(Base64.getUrlDecoder().decode(f[2]), StandardCharsets.UTF_8);
        int x = Integer.parseInt(f[3]), y = Integer.parseInt(f[4]), z = Integer.parseInt(f[5]); long placedAt = Long.parseLong(f[6]);
        if (worldName.isEmpty() || Math.abs((long) x) > 30_000_000L || Math.abs((long) z) > 30_000_000L || y < -2048 || y > 4096) throw new IOException("Invalid world name or coordinates");
        ClassLoader loader = plugin.getClass().getClassLoader();
        Class<?> tierType = Class.forName("me.abyssal.megaeconomy.MegaEconomyPlugin$SpawnerTier", true, loader);
        Object tier = Enum.valueOf(tierType.asSubclass(Enum.class), tierName);
        Class<?> spawnerType = Class.forName("me.abyssal.megaeconomy.MegaEconomyPlugin$PlayerSpawner", true, loader);
        Constructor<?> c = spawnerType.getDeclaredConstructor(UUID.class, tierType, String.class, int.class, int.class, int.class);
        c.setAccessible(true); Object spawner = c.newInstance(owner, tier, worldName, x, y, z);
        setField(spawner, "id", UUID.fromString(id)); setField(spawner, "placedAt", placedAt); return spawner;
    }
    private static Map<UUID, Object> readFile(Object plugin, File file) throws Exception {
        Properties props = new Properties(); try (InputStream in = new BufferedInputStream(new FileInputStream(file))) { props.load(in); }
        if (!VERSION.equals(props.getProperty("format"))) throw new IOException("Unknown spawner file format");
        int expected = Integer.parseInt(props.getProperty("count", "-1")); Map<UUID, Object> result = new LinkedHashMap<>();
        for (String key : props.stringPropertyNames()) { if (!key.startsWith("spawner.")) continue; UUID id = UUID.fromString(key.substring("spawner.".length())); result.put(id, parse(plugin, id.toString(), props.getProperty(key))); }
        if (expected < 0 || result.size() != expected) throw new IOException("Spawner count mismatch; file may be truncated");
        return result;
    }
    public static void load(Object plugin) {
        synchronized (IO_LOCK) { try {
            File file = location(plugin); Map<UUID, Object> spawners;
            if (!file.exists()) {
                File bak = new File(file.getPath() + ".bak");
                if (bak.exists()) { spawners = readFile(plugin, bak); log(plugin, "WARN", "Recovered spawners from backup (main file missing).", null); }
                else spawners = new LinkedHashMap<>();
            } else {
                try { spawners = readFile(plugin, file); }
                catch (Exception primary) { File bak = new File(file.getPath() + ".bak"); if (!bak.exists()) throw primary; spawners = readFile(plugin, bak); log(plugin, "WARN", "Recovered spawners from backup after primary file could not be loaded.", primary); }
            }
            Map<UUID, Object> live = spawners(plugin); Map<UUID, List<UUID>> ownerMap = owners(plugin);
            live.clear(); ownerMap.clear(); chunks.put(plugin, new HashMap<>()); Set<String> positions = new HashSet<>(); int duplicates = 0;
            for (Map.Entry<UUID, Object> e : spawners.entrySet()) { Object s = e.getValue(); String pos = str(s, "worldName") + "|" + str(s, "x") + "|" + str(s, "y") + "|" + str(s, "z"); if (!positions.add(pos)) { duplicates++; continue; } UUID owner = (UUID) getField(s, "owner"); live.put(e.getKey(), s); index(plugin, e.getKey(), s); ownerMap.computeIfAbsent(owner, k -> new ArrayList<>()).add(e.getKey()); }
            loaded.put(plugin, true);
            log(plugin, "INFO", "Loaded " + live.size() + " saved income spawner(s)." + (duplicates == 0 ? "" : " Ignored " + duplicates + " duplicate location(s)."), null);
            try { restoreAllLoaded(plugin); } catch (Exception restoreError) { log(plugin, "WARN", "Saved records were loaded, but some already-loaded chunks could not be restored; they will be retried on chunk load.", restoreError); }
        } catch (Exception e) { loaded.put(plugin, false); log(plugin, "ERROR", "Could not load saved spawners; saving disabled to protect existing data.", e); } }
    }
    public static void save(Object plugin) {
        synchronized (IO_LOCK) {
        if (!Boolean.TRUE.equals(loaded.get(plugin))) return;
        try { File file = location(plugin); Properties props = new Properties(); props.setProperty("format", VERSION);
            Map<UUID, Object> live = spawners(plugin);
            int count = 0; for (Map.Entry<UUID, Object> e : new ArrayList<>(live.entrySet())) { if (e.getKey() == null || e.getValue() == null) continue; props.setProperty("spawner." + e.getKey(), serialize(e.getValue())); count++; }
            props.setProperty("count", Integer.toString(count)); Path target = file.toPath(); Path tmp = target.resolveSibling(file.getName() + ".tmp");
            // Write to a temp file, keep a backup of the old file, then swap the temp file in.
            try {
                try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING))) { props.store(out, "AbyssalShop income spawners - do not edit while the server is running"); }
                if (Files.exists(target)) Files.copy(target, target.resolveSibling(file.getName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
                try { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException atomicUnsupported) { Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING); }
            } finally { Files.deleteIfExists(tmp); }
        } catch (Exception e) { log(plugin, "ERROR", "Failed to save income spawners.", e); }
        }
    }
    private static void queueSave(Object plugin, Object deletedSpawner) {
        try {
            Object scheduler = bukkit("getScheduler");
            call(scheduler, "runTask", plugin, (Runnable) () -> { try { if (deletedSpawner != null) unindex(plugin, (UUID) getField(deletedSpawner, "id"), deletedSpawner); } catch (Exception ex) { log(plugin, "WARN", "Failed to remove deleted spawner from chunk index.", ex); } save(plugin); });
        } catch (Exception e) { log(plugin, "ERROR", "Could not schedule a spawner save.", e); }
    }
    public static void onDeleted(Object plugin, Object spawner) { if (spawner != null) queueSave(plugin, spawner); }

    private static boolean samePosition(Object spawner, Object block) throws Exception {
        Object world = call(block, "getWorld"); return str(spawner, "worldName").equals(call(world, "getName")) && (Integer) getField(spawner, "x") == ((Number) call(block, "getX")).intValue() && (Integer) getField(spawner, "y") == ((Number) call(block, "getY")).intValue() && (Integer) getField(spawner, "z") == ((Number) call(block, "getZ")).intValue();
    }
    private static int removeAtBlock(Object plugin, Object block) throws Exception {
        Map<UUID, Object> live = spawners(plugin); Map<UUID, List<UUID>> ownerMap = owners(plugin);
        Object world = call(block, "getWorld");
        String worldName = (String) call(world, "getName");
        int blockX = (Integer) call(block, "getX");
        int blockZ = (Integer) call(block, "getZ");
        String key = chunkKey(worldName, blockX, blockZ);
        Set<UUID> candidates = chunks.getOrDefault(plugin, Collections.emptyMap()).getOrDefault(key, Collections.emptySet());
        int removed = 0;
        for (UUID id : new ArrayList<>(candidates)) {
            Object spawner = live.get(id);
            if (spawner == null || !samePosition(spawner, block)) continue;
            if (live.remove(id) != null) { unindex(plugin, id, spawner); UUID owner = (UUID) getField(spawner, "owner"); List<UUID> ids = ownerMap.get(owner); if (ids != null) { ids.remove(id); if (ids.isEmpty()) ownerMap.remove(owner); } removed++; }
        }
        return removed;
    }
    public static void onBreak(Object plugin, Object event) { try { if (Boolean.TRUE.equals(call(event, "isCancelled"))) return; Object block = call(event, "getBlock"); if (!"SPAWNER".equals(call(call(block, "getType"), "name"))) return; if (removeAtBlock(plugin, block) > 0) save(plugin); } catch (Exception e) { log(plugin, "ERROR", "Could not process a broken income spawner.", e); } }
    public static void onExplosion(Object plugin, Object event) { try { int removed = 0; for (Object block : (List<?>) call(event, "blockList")) { if ("SPAWNER".equals(call(call(block, "getType"), "name"))) removed += removeAtBlock(plugin, block); } if (removed > 0) save(plugin); } catch (Exception e) { log(plugin, "ERROR", "Could not process destroyed income spawners.", e); } }

    private static Object taggedTier(Object plugin, Object event) throws Exception {
        Object item = call(event, "getItemInHand"); if (item == null || !Boolean.TRUE.equals(call(item, "hasItemMeta"))) return null;
        Object meta = call(item, "getItemMeta"); if (meta == null) return null;
        Object container = call(meta, "getPersistentDataContainer"); Object key = getField(plugin, "SPAWNER_KEY");
        Object stringType = Class.forName("org.bukkit.persistence.PersistentDataType", true, plugin.getClass().getClassLoader()).getField("STRING").get(null);
        Object tag = call(container, "get", key, stringType); if (!(tag instanceof String text)) return null;
        for (Object tier : Class.forName("me.abyssal.megaeconomy.MegaEconomyPlugin$SpawnerTier", true, plugin.getClass().getClassLoader()).getEnumConstants()) { if (((Enum<?>) tier).name().equals(text)) return tier; }
        return null;
    }
    public static void onPlace(Object plugin, Object event) { try {
        if (Boolean.TRUE.equals(call(event, "isCancelled"))) return;
        Object tier = taggedTier(plugin, event); if (tier == null) return; Object block = call(event, "getBlockPlaced");
        if (!"SPAWNER".equals(call(call(block, "getType"), "name"))) return;
        Object player = call(event, "getPlayer"); UUID ownerId = (UUID) call(player, "getUniqueId"); Object world = call(block, "getWorld");
        Class<?> spawnerClass = Class.forName("me.abyssal.megaeconomy.MegaEconomyPlugin$PlayerSpawner", true, plugin.getClass().getClassLoader());
        Constructor<?> ctor = spawnerClass.getDeclaredConstructors()[0]; ctor.setAccessible(true);
        Object spawner = ctor.newInstance(ownerId, tier, call(world, "getName"), call(block, "getX"), call(block, "getY"), call(block, "getZ"));
        removeAtBlock(plugin, block);
        UUID id = (UUID) getField(spawner, "id"); spawners(plugin).put(id, spawner); index(plugin, id, spawner);
        owners(plugin).computeIfAbsent(ownerId, ignored -> new ArrayList<>()).add(id);
        save(plugin);
        if (Boolean.TRUE.equals(loaded.get(plugin))) call(player, "sendMessage", "\u00A7aIncome spawner registered and saved. It will persist after server restarts.");
        else call(player, "sendMessage", "\u00A7cWARNING: Spawner data could not be saved. Contact an administrator.");
    } catch (Exception e) { log(plugin, "ERROR", "Failed to register a placed income spawner.", e); } }
    private static Object material(String name) throws Exception { return Enum.valueOf(Class.forName("org.bukkit.Material", true, SpawnerPersistence.class.getClassLoader()).asSubclass(Enum.class), name); }
    private static void restore(Object plugin, Object spawner, Object world) throws Exception {
        int x = (Integer) getField(spawner, "x"), y = (Integer) getField(spawner, "y"), z = (Integer) getField(spawner, "z");
        if (!(Boolean) call(world, "isChunkLoaded", x >> 4, z >> 4)) return;
        Object block = call(world, "getBlockAt", x, y, z); Object type = call(call(block, "getType"), "name");
        if ("SPAWNER".equals(type)) return;
        if ("AIR".equals(type) || "CAVE_AIR".equals(type) || "VOID_AIR".equals(type)) call(block, "setType", material("SPAWNER"));
        else log(plugin, "WARN", "Cannot restore spawner at " + str(spawner, "worldName") + " " + x + "," + y + "," + z + " because another block is there.", null);
    }
    private static void restoreAllLoaded(Object plugin) throws Exception {
        for (Object world : (List<?>) bukkit("getWorlds")) { String name = (String) call(world, "getName"); for (Object s : spawners(plugin).values()) { if (name.equals(str(s, "worldName"))) restore(plugin, s, world); } }
    }
    public static void onChunkLoad(Object plugin, Object event) { try {
        Object chunk = call(event, "getChunk"); Object world = call(chunk, "getWorld");
        String worldName = (String) call(world, "getName");
        int chunkX = (Integer) call(chunk, "getX");
        int chunkZ = (Integer) call(chunk, "getZ");
        String key = worldName + SEP + chunkX + ":" + chunkZ;
        Set<UUID> candidates = chunks.getOrDefault(plugin, Collections.emptyMap()).getOrDefault(key, Collections.emptySet());
        for (UUID id : new ArrayList<>(candidates)) { Object spawner = spawners(plugin).get(id); if (spawner != null) restore(plugin, spawner, world); }
    } catch (Exception e) { log(plugin, "ERROR", "Could not restore a saved spawner in loaded chunk.", e); } }
}
