// Stand-in for the Minecraft server's Bukkit API (see README), not part of the plugin.
package org.bukkit;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.block.Block;
import org.bukkit.event.world.ChunkLoadEvent;

public class World {
    private final String name;
    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    private final Set<List<Integer>> loadedChunks = new HashSet<>();

    public World(String name) { this.name = name; }

    public String getName() { return name; }

    // Like a server, loads the block's chunk first; a block never set is AIR.
    public Block getBlockAt(int x, int y, int z) {
        loadChunk(x >> 4, z >> 4);
        return blocks.computeIfAbsent(List.of(x, y, z), ignored -> new Block(this, x, y, z));
    }

    public boolean isChunkLoaded(int x, int z) { return loadedChunks.contains(List.of(x, z)); }

    public void loadChunk(int x, int z) {
        if (loadedChunks.add(List.of(x, z))) Bukkit.getPluginManager().callEvent(new ChunkLoadEvent(new Chunk(this, x, z)));
    }

    /**
     * Unlike Bukkit, fires no ChunkUnloadEvent.
     */
    public boolean unloadChunk(int x, int z) { return loadedChunks.remove(List.of(x, z)); }
}
