/*
 * Each scan finds eligible minecarts in the configured worlds and takes the chunk each one stands
 * in. It holds a square of chunks around that chunk through the ticket manager, refreshing chunks
 * already held and acquiring new ones until the chunk budget is reached. It then sweeps out
 * tickets whose expiry has passed. Per-cart position history, kept across scans in the tracked
 * map, decides whether a cart counts as moving. start must run after settings are loaded, and
 * restart re-reads the scan interval.
 */
package com.rendavo.mcl;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Minecart;
import org.bukkit.scheduler.BukkitTask;

/**
 * Decides which chunks should be held loaded this scan, and hands the decision to
 * {@link ChunkTicketManager}. Runs as a repeating task on the server scheduler.
 */
public final class MinecartScanner implements Runnable {

    private final MinecartChunkLoaderPlugin plugin;
    private final ChunkTicketManager tickets;

    /** Minecarts observed recently, keyed by UUID, for movement detection. */
    private final Map<UUID, Tracked> tracked = new HashMap<>();

    private BukkitTask task;
    /**
     * Caches the offset table for offsetRadius. The starting value -1 never equals a clamped
     * radius, so the first call always builds the table.
     */
    private int[][] offsets = new int[0][];
    private int offsetRadius = -1;
    private int lastActiveCarts;
    /**
     * Counts how many more budget-limited scans stay silent before the next warning is logged.
     */
    private int budgetWarningCooldown;

    public MinecartScanner(MinecartChunkLoaderPlugin plugin, ChunkTicketManager tickets) {
        this.plugin = plugin;
        this.tickets = tickets;
    }

    public void start() {
        // The first run waits 20 ticks and then repeats every scan interval; the interval is read
        // only here, so a changed value needs a restart.
        task = Bukkit.getScheduler().runTaskTimer(plugin, this, 20L, plugin.settings().scanIntervalTicks());
    }

    public void stop() {
        if (task != null) {
            task.cancel();
            task = null;
        }
        // Clearing the history means every cart is treated as newly seen, and therefore as moving,
        // after a restart.
        tracked.clear();
        lastActiveCarts = 0;
    }

    /** Stop the task and start it again with the current settings. */
    public void restart() {
        stop();
        start();
    }

    public int trackedCarts() {
        return tracked.size();
    }

    public int activeCarts() {
        return lastActiveCarts;
    }

    @Override
    public void run() {
        final Settings settings = plugin.settings();
        final int now = Bukkit.getCurrentTick();

        if (settings.requirePlayersOnline() && Bukkit.getOnlinePlayers().isEmpty()) {
            // The server is idle. Let every ticket lapse rather than holding chunks for no one.
            lastActiveCarts = 0;
            // Only tickets already past their expiry are removed and nothing is refreshed, so the
            // rest lapse within the keep-alive time.
            tickets.sweep(now);
            return;
        }

        final List<Candidate> candidates = collectCandidates(settings, now);
        lastActiveCarts = candidates.size();

        // If the budget is the tight resource, spend it on carts that carry passengers first.
        candidates.sort(Comparator.comparing(Candidate::occupied).reversed());

        // Offsets come nearest first, so if the budget runs out partway through a cart, that cart
        // keeps the chunks closest to it.
        final int[][] ring = ringOffsets(settings.radius());
        // At tick 5000 with a keep-alive of 100 the expiry is 5100, and sweep removes the ticket
        // on the first scan at or after 5100 unless a cart refreshes it.
        final int expiry = now + settings.keepAliveTicks();
        // held starts from the tickets in all worlds and grows only on acquire, because refresh
        // adds no chunk. Two carts in one chunk share a single ticket, since the second cart finds
        // it already held.
        int held = tickets.activeCount();
        boolean hitBudget = false;

        for (Candidate candidate : candidates) {
            for (int[] offset : ring) {
                final int chunkX = candidate.chunkX() + offset[0];
                final int chunkZ = candidate.chunkZ() + offset[1];

                if (!tickets.refresh(candidate.world(), chunkX, chunkZ, expiry)) {
                    // Past the budget no chunk is taken this round, but held ones are still
                    // refreshed, so later carts keep what they have.
                    if (held >= settings.maxLoadedChunks()) {
                        hitBudget = true;
                        continue;
                    }
                    tickets.acquire(candidate.world(), chunkX, chunkZ, expiry);
                    held++;
                }
            }
        }

        // Sweeping after the refresh pass means any chunk refreshed in this scan has a future
        // expiry and survives.
        final int released = tickets.sweep(now);

        if (hitBudget) {
            warnBudget(settings, held);
        }

        if (settings.debug()) {
            plugin.getLogger().info("scan: " + candidates.size() + " active cart(s), "
                + tickets.activeCount() + " chunk(s) held, " + released + " released");
        }
    }

    private List<Candidate> collectCandidates(Settings settings, int now) {
        final List<Candidate> candidates = new ArrayList<>();
        final Set<UUID> seen = new HashSet<>();

        for (World world : Bukkit.getWorlds()) {
            if (!settings.appliesToWorld(world.getName())) {
                continue;
            }

            for (Minecart cart : world.getEntitiesByClass(Minecart.class)) {
                if (!cart.isValid() || !settings.minecartTypes().contains(cart.getType())) {
                    continue;
                }

                final UUID id = cart.getUniqueId();
                // The cart is recorded before the occupied and moving filters, so carts skipped by
                // those filters keep their history.
                seen.add(id);

                final Location location = cart.getLocation();
                // The stored position moves only when the cart passes the threshold. Slow drift
                // therefore builds up until it exceeds the threshold and then counts as one move.
                Tracked state = tracked.get(id);
                if (state == null) {
                    // A newly seen cart gets lastMoveTick = now, so it counts as moving for the
                    // grace period even if it is standing still.
                    state = new Tracked(location.getX(), location.getY(), location.getZ(), now);
                    tracked.put(id, state);
                } else if (state.movedFrom(location, settings.movementThreshold())) {
                    state.update(location, now);
                }

                final boolean occupied = !cart.getPassengers().isEmpty();
                if (settings.requireOccupied() && !occupied) {
                    continue;
                }
                // With a grace of 60 and a last move at tick 1000, the cart is still a candidate
                // at 1060 and is skipped from 1061.
                if (settings.requireMoving() && now - state.lastMoveTick > settings.stationaryGraceTicks()) {
                    continue;
                }

                // The arithmetic shift rounds down, so block -1 maps to chunk -1 and block 16 maps
                // to chunk 1.
                candidates.add(new Candidate(world, location.getBlockX() >> 4, location.getBlockZ() >> 4, occupied));
            }
        }

        // Drop state for carts that are gone.
        tracked.keySet().retainAll(seen);

        return candidates;
    }

    private void warnBudget(Settings settings, int held) {
        if (budgetWarningCooldown > 0) {
            budgetWarningCooldown--;
            return;
        }
        // An interval of 10 gives 60 silent budget-limited scans before the next warning;
        // intervals above 600 still give at least 1.
        budgetWarningCooldown = (int) Math.max(1, 600 / settings.scanIntervalTicks());
        plugin.getLogger().warning("max-loaded-chunks reached (" + held
            + "); some minecarts are not being chunk-loaded. Raise max-loaded-chunks or lower radius.");
    }

    /** (2r+1)^2 chunk offsets, ordered by distance from a cart's own chunk. */
    private int[][] ringOffsets(int radius) {
        if (radius == offsetRadius) {
            return offsets;
        }

        final List<int[]> list = new ArrayList<>();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                list.add(new int[]{dx, dz});
            }
        }
        // Offsets are sorted by Chebyshev distance, so the cart's own chunk comes first, then the
        // ring at distance 1, and so on. The sort is stable, so ties keep their dx-then-dz order.
        // Radius 2 gives 25 offsets.
        list.sort(Comparator.comparingInt(o -> Math.max(Math.abs(o[0]), Math.abs(o[1]))));

        offsets = list.toArray(new int[0][]);
        offsetRadius = radius;
        return offsets;
    }

    private record Candidate(World world, int chunkX, int chunkZ, boolean occupied) {
    }

    private static final class Tracked {

        private double x;
        private double y;
        private double z;
        private int lastMoveTick;

        Tracked(double x, double y, double z, int tick) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.lastMoveTick = tick;
        }

        boolean movedFrom(Location location, double threshold) {
            final double dx = location.getX() - x;
            final double dy = location.getY() - y;
            final double dz = location.getZ() - z;
            // Comparing squared lengths avoids a square root; with a threshold of 0, any nonzero
            // displacement counts as movement.
            return dx * dx + dy * dy + dz * dz > threshold * threshold;
        }

        void update(Location location, int tick) {
            this.x = location.getX();
            this.y = location.getY();
            this.z = location.getZ();
            this.lastMoveTick = tick;
        }
    }
}
