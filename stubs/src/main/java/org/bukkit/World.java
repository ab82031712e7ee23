// Stands in for Paper: a loaded world, its entities, and the chunk tickets that plugins hold in it.
package org.bukkit;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.plugin.Plugin;

public final class World {

    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final List<Entity> entities = new ArrayList<>();
    /** Plugin -> the chunks, as [x, z], that it holds a ticket on. */
    private final Map<Plugin, Set<List<Integer>>> tickets = new LinkedHashMap<>();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public Minecart spawnMinecart(double x, double y, double z, EntityType type) {
        final Minecart cart = new Minecart(type, new Location(this, x, y, z));
        entities.add(cart);
        return cart;
    }

    public <T> List<T> getEntitiesByClass(Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (Entity entity : entities) {
            if (type.isInstance(entity)) {
                found.add(type.cast(entity));
            }
        }
        return found;
    }

    /**
     * Only records the pair; Bukkit's also loads the chunk and throws for a plugin that is not
     * enabled.
     */
    public boolean addPluginChunkTicket(int x, int z, Plugin plugin) {
        return tickets.computeIfAbsent(plugin, p -> new LinkedHashSet<>()).add(List.of(x, z));
    }

    public boolean removePluginChunkTicket(int x, int z, Plugin plugin) {
        final Set<List<Integer>> held = tickets.get(plugin);
        return held != null && held.remove(List.of(x, z));
    }

    public void removePluginChunkTickets(Plugin plugin) {
        tickets.remove(plugin);
    }

    /**
     * The live map of [x, z] pairs, which callers change; Bukkit returns Chunk collections
     * instead.
     */
    public Map<Plugin, Set<List<Integer>>> getPluginChunkTickets() {
        return tickets;
    }
}
