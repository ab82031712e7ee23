/*
 * Reads config.yml once into a record of bounded values, so the scanner and the command read fixed
 * numbers instead of the file. load applies defaults and lower and upper bounds, matches the
 * configured minecart type names against every EntityType whose entity class is a Minecart, and
 * lower-cases the world list. appliesToWorld and chunksPerCart then answer questions from those
 * stored values.
 */
package com.rendavo.mcl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Immutable, validated view of config.yml. Reloading the plugin builds a fresh
 * instance, so the rest of the code never re-reads the config file per scan.
 */
public record Settings(
    int radius,
    long scanIntervalTicks,
    int keepAliveTicks,
    boolean requireMoving,
    int stationaryGraceTicks,
    double movementThreshold,
    boolean requireOccupied,
    boolean requirePlayersOnline,
    Set<EntityType> minecartTypes,
    Set<String> worlds,
    boolean worldsIsDenyList,
    int maxLoadedChunks,
    boolean debug
) {

    public Settings {
        // The sets are wrapped as unmodifiable so callers of the accessors cannot change them
        // through the record.
        minecartTypes = Collections.unmodifiableSet(minecartTypes);
        worlds = Collections.unmodifiableSet(worlds);
    }

    public static Settings load(JavaPlugin plugin) {
        final FileConfiguration config = plugin.getConfig();
        final Logger log = plugin.getLogger();

        // A radius outside 0..16 is pulled into range, so 20 becomes 16; a radius of 0 holds only
        // the cart's own chunk.
        final int radius = clamp(config.getInt("radius", 2), 0, 16);
        // The interval is at least 1 tick, and keep-alive is then raised to at least the interval.
        // An interval of 40 with a keep-alive of 20 gives 40, so a refreshed ticket cannot expire
        // before the next scan.
        final long scanInterval = Math.max(1L, config.getLong("scan-interval-ticks", 10L));
        // Keep-alive is never shorter than the scan interval.
        final int keepAlive = (int) Math.max(scanInterval, config.getLong("keep-alive-ticks", 100L));
        final boolean requireMoving = config.getBoolean("require-moving", true);
        final int stationaryGrace = (int) Math.max(0L, config.getLong("stationary-grace-ticks", 60L));
        final double threshold = Math.max(0.0D, config.getDouble("movement-threshold", 0.05D));
        final boolean requireOccupied = config.getBoolean("require-occupied", false);
        final boolean requirePlayers = config.getBoolean("require-players-online", true);
        // 0 is allowed and means no new chunk is ever acquired.
        final int maxChunks = Math.max(0, config.getInt("max-loaded-chunks", 512));
        final boolean debug = config.getBoolean("debug", false);

        final Set<EntityType> types = parseTypes(config.getStringList("minecart-types"), log);

        final Set<String> worlds = new LinkedHashSet<>();
        for (String world : config.getStringList("worlds.list")) {
            // Names are stored lower-cased so that appliesToWorld matches regardless of case.
            worlds.add(world.toLowerCase(Locale.ROOT));
        }
        // Any mode other than "deny" in any letter case, including a missing mode, means allow.
        final boolean denyList = "deny".equalsIgnoreCase(config.getString("worlds.mode", "allow"));

        return new Settings(radius, scanInterval, keepAlive, requireMoving, stationaryGrace,
            threshold, requireOccupied, requirePlayers, types, worlds, denyList, maxChunks, debug);
    }

    private static Set<EntityType> parseTypes(List<String> configured, Logger log) {
        final Set<EntityType> all = EnumSet.noneOf(EntityType.class);
        // Collects each entity type whose class is Minecart or a subtype of it; types with no
        // entity class are skipped.
        for (EntityType type : EntityType.values()) {
            final Class<?> entityClass = type.getEntityClass();
            if (entityClass != null && Minecart.class.isAssignableFrom(entityClass)) {
                all.add(type);
            }
        }

        // An empty list selects every minecart variant.
        if (configured.isEmpty()) {
            return all;
        }

        final Set<EntityType> selected = EnumSet.noneOf(EntityType.class);
        for (String raw : configured) {
            // " minecart " becomes "MINECART". A name that is a valid EntityType but not a
            // minecart finds no match and is ignored with a warning.
            final String name = raw.trim().toUpperCase(Locale.ROOT);
            EntityType match = null;
            for (EntityType candidate : all) {
                if (candidate.name().equals(name)) {
                    match = candidate;
                    break;
                }
            }
            if (match == null) {
                log.warning("Unknown minecart type in config: '" + raw + "' (ignored)");
            } else {
                selected.add(match);
            }
        }

        // When nothing in the list matched, it falls back to all variants instead of loading no
        // carts.
        if (selected.isEmpty()) {
            log.warning("minecart-types matched nothing usable; falling back to all minecart variants.");
            return all;
        }
        return selected;
    }

    public boolean appliesToWorld(String worldName) {
        // An empty world list applies to every world in either mode.
        if (worlds.isEmpty()) {
            return true;
        }
        final boolean listed = worlds.contains(worldName.toLowerCase(Locale.ROOT));
        // In allow mode only listed worlds apply, and in deny mode only unlisted ones do. Deny
        // mode with the list [world_nether] rejects "World_Nether".
        return worldsIsDenyList != listed;
    }

    public int chunksPerCart() {
        // Radius 2 gives a 5-by-5 square of 25 chunks.
        final int side = radius * 2 + 1;
        return side * side;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
