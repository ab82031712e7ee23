package com.rendavo.mcl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.plugin.Plugin;

/**
 * Owns every plugin-chunk ticket this plugin holds, together with the tick at
 * which each one expires. Expired tickets are returned in {@link #sweep(int)};
 * {@link #releaseWorld(World)} and {@link #releaseAll()} drop whole worlds at once.
 */
public final class ChunkTicketManager {

    private final Plugin plugin;

    /** worldUid -> (packed chunk key -> expiry tick). */
    private final Map<UUID, Map<Long, Integer>> tickets = new HashMap<>();

    public ChunkTicketManager(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Chunk X goes in the low 32 bits and Z in the high 32; masking stops a negative X from
     * sign-extending over Z. Example: (-1, 2) packs to 0x00000002FFFFFFFF.
     */
    static long packKey(int chunkX, int chunkZ) {
        return ((long) chunkX & 0xFFFFFFFFL) | (((long) chunkZ & 0xFFFFFFFFL) << 32);
    }

    static int unpackX(long key) {
        return (int) (key & 0xFFFFFFFFL);
    }

    /**
     * Unsigned shift and int cast together bring back a negative Z, e.g. a high half of 0xFFFFFFFF
     * yields -1.
     */
    static int unpackZ(long key) {
        return (int) (key >>> 32);
    }

    /** Extend an already-held ticket's lifetime. Returns false if it isn't held. */
    public boolean refresh(World world, int chunkX, int chunkZ, int expiryTick) {
        final Map<Long, Integer> inWorld = tickets.get(world.getUID());
        if (inWorld == null) {
            return false;
        }
        final long key = packKey(chunkX, chunkZ);
        if (!inWorld.containsKey(key)) {
            return false;
        }
        inWorld.put(key, expiryTick);
        return true;
    }

    /** Take a fresh ticket on a chunk that isn't currently held. */
    public void acquire(World world, int chunkX, int chunkZ, int expiryTick) {
        world.addPluginChunkTicket(chunkX, chunkZ, plugin);
        // Insertion-ordered per world, so sweeps and counts walk chunks in the order they were
        // taken.
        tickets.computeIfAbsent(world.getUID(), w -> new LinkedHashMap<>())
            .put(packKey(chunkX, chunkZ), expiryTick);
    }

    /** Remove every ticket whose expiry has passed. */
    public int sweep(int now) {
        int released = 0;

        final Iterator<Map.Entry<UUID, Map<Long, Integer>>> worlds = tickets.entrySet().iterator();
        while (worlds.hasNext()) {
            final Map.Entry<UUID, Map<Long, Integer>> worldEntry = worlds.next();
            final World world = Bukkit.getWorld(worldEntry.getKey());

            // Entries for a world that no longer resolves are counted as released without calling
            // Bukkit, since there is no world to call.
            if (world == null) {
                // The world is gone; Bukkit already discarded its tickets when it unloaded.
                released += worldEntry.getValue().size();
                worlds.remove();
                continue;
            }

            final Iterator<Map.Entry<Long, Integer>> chunks = worldEntry.getValue().entrySet().iterator();
            while (chunks.hasNext()) {
                final Map.Entry<Long, Integer> chunkEntry = chunks.next();
                // Comparing by subtraction stays right across int wraparound of the tick counter;
                // the ticket lapses on its expiry tick itself.
                if (now - chunkEntry.getValue() >= 0) {
                    final long key = chunkEntry.getKey();
                    world.removePluginChunkTicket(unpackX(key), unpackZ(key), plugin);
                    chunks.remove();
                    released++;
                }
            }

            // Empty world maps are dropped so per-world counts and the status output list only
            // worlds with held chunks.
            if (worldEntry.getValue().isEmpty()) {
                worlds.remove();
            }
        }

        return released;
    }

    /** Release every ticket held against one world. Called on unload. */
    public void releaseWorld(World world) {
        final Map<Long, Integer> inWorld = tickets.remove(world.getUID());
        // Removes all of this plugin's tickets in the world in one call rather than per chunk;
        // skipped when nothing was recorded.
        if (inWorld != null && !inWorld.isEmpty()) {
            world.removePluginChunkTickets(plugin);
        }
    }

    /** Release every ticket this plugin holds, in all worlds. */
    public void releaseAll() {
        // Worlds that no longer resolve are skipped; the map is cleared afterwards either way.
        for (UUID worldId : tickets.keySet()) {
            final World world = Bukkit.getWorld(worldId);
            if (world != null) {
                world.removePluginChunkTickets(plugin);
            }
        }
        tickets.clear();
    }

    public int activeCount() {
        int total = 0;
        for (Map<Long, Integer> inWorld : tickets.values()) {
            total += inWorld.size();
        }
        return total;
    }

    public Map<String, Integer> countsByWorld() {
        final Map<String, Integer> counts = new LinkedHashMap<>();
        for (Map.Entry<UUID, Map<Long, Integer>> entry : tickets.entrySet()) {
            final World world = Bukkit.getWorld(entry.getKey());
            counts.put(world == null ? entry.getKey().toString() : world.getName(), entry.getValue().size());
        }
        return counts;
    }
}
