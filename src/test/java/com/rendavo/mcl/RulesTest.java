/*
 * Pins down the rules under the plugin's jobs, each test on a fresh start. Settings clamps and
 * parses config values, the scan decides which carts get tickets and when they lapse, and
 * ChunkTicketManager packs chunk keys and sweeps tickets by expiry tick. Settings tests rewrite
 * config.yml and reload it through load. Scan tests mostly set radius 0, so each cart holds only
 * its own chunk and held(world) names chunks directly. Ticks count from the start, with the first
 * scan at tick 20 and, under the default interval, later ones every 10 ticks.
 */
package com.rendavo.mcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Minecart;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on: the settings, the scan and the ticket book-keeping. */
class RulesTest extends ServerTest {

    /**
     * reloadConfig runs between writing and parsing so Settings.load sees the file just written,
     * not the config read at start.
     */
    private Settings load(String config) throws Exception {
        writeConfig(config);
        plugin.reloadConfig();
        return Settings.load(plugin);
    }

    @Test
    void settingsHoldNumbersToTheirBounds() throws Exception {
        start(null);
        // Out-of-range values are clamped: radius 40 comes back as 16, an interval of 0 as 1 tick,
        // and a budget of -5 as 0.
        Settings settings = load("radius: 40\nscan-interval-ticks: 0\nmax-loaded-chunks: -5\n");
        assertEquals(List.of(16, 1L, 0),
            List.of(settings.radius(), settings.scanIntervalTicks(), settings.maxLoadedChunks()));
        // A negative radius becomes 0, and keep-alive 3 comes back as 30, the scan interval.
        settings = load("radius: -3\nscan-interval-ticks: 30\nkeep-alive-ticks: 3\n");
        assertEquals(List.of(0, 30), List.of(settings.radius(), settings.keepAliveTicks()));
    }

    @Test
    void settingsMatchMinecartTypesAndFallBackToAll() throws Exception {
        start(null);
        // EnumSet.range takes every constant declared from MINECART to COMMAND_BLOCK_MINECART, so
        // this is all minecart types only while they sit together in that order.
        final Set<EntityType> all = EnumSet.range(EntityType.MINECART, EntityType.COMMAND_BLOCK_MINECART);
        // Entries are stripped of spaces and matched in any case; player and bogus are no minecart
        // type and are dropped.
        assertEquals(Set.of(EntityType.CHEST_MINECART),
            load("minecart-types: [' chest_Minecart ', player, bogus]").minecartTypes());
        // One warning for each of the two rejected entries.
        assertEquals(2, log.stream().filter(line -> line.startsWith("WARNING Unknown minecart type")).count());
        // A list with no valid entry falls back to every minecart type, and the last log line says
        // so.
        assertEquals(all, load("minecart-types: [unknown]").minecartTypes());
        assertTrue(log.get(log.size() - 1).contains("falling back to all"));
        // An empty list falls back the same way.
        assertEquals(all, load("minecart-types: []").minecartTypes());
    }

    @Test
    void settingsApplyToListedWorldsInAnyCase() throws Exception {
        start(null);
        final Settings settings = load("worlds: {mode: allow, list: [Nether]}");
        // In allow mode world names match in any case.
        assertTrue(settings.appliesToWorld("NETHER"));
        assertFalse(settings.appliesToWorld("world"));
        // Deny with an empty list applies to every world.
        assertTrue(load("worlds: {mode: deny, list: []}").appliesToWorld("nether"));
    }

    @Test
    void scanDropsCartsStationaryPastTheirGrace() throws Exception {
        // Keep-alive 10, grace 30 and threshold 0.5 drive the timeline below; the first scan at
        // tick 20 takes chunk (0, 0).
        start("radius: 0\nkeep-alive-ticks: 10\nstationary-grace-ticks: 30\nmovement-threshold: 0.5\n");
        server.join("alex", false);
        final Minecart cart = world.spawnMinecart(8, 64, 8, EntityType.MINECART);
        ticks(20);
        // Less than the threshold is no movement.
        cart.teleport(new Location(world, 8.4, 64, 8));
        // Tick 50: thirty ticks after the first scan the chunk is still held.
        ticks(30);
        assertEquals(Set.of(List.of(0, 0)), held(world));
        ticks(10);
        // Tick 60: the cart has run out its grace while standing still, and its last ticket has
        // lapsed.
        assertEquals(Set.of(), held(world));
        // This move passes the 0.5 threshold, so the scan by tick 70 takes the chunk again.
        cart.teleport(new Location(world, 8.6, 64, 8));
        ticks(10);
        assertEquals(Set.of(List.of(0, 0)), held(world));
    }

    @Test
    void scanCanRequireAPassenger() throws Exception {
        // Only occupied carts count; the join made for the ride below is also what puts a player
        // online.
        start("radius: 0\nrequire-occupied: true\n");
        world.spawnMinecart(8, 64, 8, EntityType.MINECART);
        world.spawnMinecart(40, 64, 8, EntityType.MINECART).addPassenger(server.join("alex", false));
        ticks(20);
        // Block x 40 is chunk 2, so only the ridden cart's chunk is held and the empty cart in
        // chunk 0 gets none.
        assertEquals(Set.of(List.of(2, 0)), held(world));
    }

    @Test
    void scanTakesNothingNewWithNoOneOnlineAndLetsTicketsLapse() throws Exception {
        start("radius: 0\nkeep-alive-ticks: 50\n");
        world.spawnMinecart(8, 64, 8, EntityType.MINECART);
        ticks(20);
        // No one is online through tick 20, so the scan takes nothing.
        assertEquals(Set.of(), held(world));
        server.join("alex", false);
        // The scan at tick 30 takes chunk (0, 0) now that alex is online.
        ticks(10);
        server.quit("alex");
        // After the quit at tick 30 nothing new is taken, but the ticket lives out its 50 ticks:
        // still held at tick 79.
        ticks(49);
        assertEquals(1, held(world).size());
        // Tick 80 = 30 + 50, the ticket's expiry, and it is gone.
        ticks(1);
        assertEquals(Set.of(), held(world));
    }

    @Test
    void scanStopsAtTheBudgetServingOccupiedCartsFirst() throws Exception {
        // Radius 1 is 9 chunks per cart, so a budget of 9 fits exactly one cart.
        start("radius: 1\nmax-loaded-chunks: 9\n");
        world.spawnMinecart(8, 64, 8, EntityType.MINECART);
        // Block x 168 is chunk 10; this cart carries a passenger and the other does not.
        world.spawnMinecart(168, 64, 8, EntityType.MINECART).addPassenger(server.join("alex", false));
        // Scans at ticks 20 and 30 both meet the full budget, yet only one warning is logged.
        ticks(30);
        assertEquals(9, held(world).size());
        // The 9 held include (10, 0), so the occupied cart was served ahead of the empty one in
        // chunk (0, 0).
        assertTrue(held(world).contains(List.of(10, 0)));
        // Warned once, then throttled.
        assertEquals(1, log.stream().filter(line -> line.startsWith("WARNING max-loaded-chunks reached (9)")).count());
    }

    @Test
    void scanAtTheBudgetStillRefreshesHeldChunks() throws Exception {
        // A budget of 2 with radius 0 holds exactly chunks (0, 0) and (10, 0) after the first
        // scan.
        start("radius: 0\nkeep-alive-ticks: 10\nmax-loaded-chunks: 2\n");
        world.spawnMinecart(8, 64, 8, EntityType.MINECART);
        final Minecart cart = world.spawnMinecart(168, 64, 8, EntityType.MINECART);
        cart.addPassenger(server.join("alex", false));
        ticks(20);
        // The occupied cart wants a new chunk with the budget full; the other cart keeps its own.
        cart.teleport(new Location(world, 184, 64, 8));
        // Tick 30: the ridden cart now wants chunk 11 (184 / 16 = 11.5, rounded down), which the
        // full budget keeps out. Its old chunk (10, 0) is gone, while the still cart's (0, 0) is
        // kept.
        ticks(10);
        assertEquals(Set.of(List.of(0, 0)), held(world));
    }

    @Test
    void scanSkipsLeftOutCartsAndForgetsRemovedOnes() throws Exception {
        // Only plain minecarts count, and the nether is denied, whatever the case of its name.
        start("radius: 0\nminecart-types: [minecart]\nworlds: {mode: Deny, list: [Nether]}\n");
        server.join("alex", false);
        server.createWorld("nether").spawnMinecart(8, 64, 8, EntityType.MINECART);
        world.spawnMinecart(40, 64, 8, EntityType.TNT_MINECART);
        final Minecart cart = world.spawnMinecart(8, 64, 8, EntityType.MINECART);
        ticks(20);
        // The nether cart and the TNT cart are skipped, leaving the one plain cart in chunk (0,
        // 0).
        assertEquals(Set.of(List.of(0, 0)), held(world));
        assertEquals(1, plugin.ticketManager().activeCount());
        cart.remove();
        // The scan at tick 30 finds the cart removed and stops tracking it.
        ticks(10);
        assertEquals(0, plugin.scanner().trackedCarts());
    }

    @Test
    void ticketsSweepOnTheirExpiryTickAcrossWraparoundAndWithGoneWorlds() throws Exception {
        start(null);
        // z sits in the high 32 bits and x in the low 32 as its two's-complement bits: z = 2 gives
        // 0x00000002 and x = -1 gives 0xFFFFFFFF.
        assertEquals(0x00000002FFFFFFFFL, ChunkTicketManager.packKey(-1, 2));
        // A new manager, so the sweeps below count only the tickets taken on it.
        final ChunkTicketManager tickets = new ChunkTicketManager(plugin);
        // Negative chunks must unpack to the ticket that was taken.
        tickets.acquire(world, -1, -2, Integer.MIN_VALUE + 5);
        // Sweeping at Integer.MAX_VALUE removes nothing: MAX_VALUE + 1 wraps to MIN_VALUE, so the
        // expiry MIN_VALUE + 5 is still 6 ticks ahead.
        assertEquals(0, tickets.sweep(Integer.MAX_VALUE));
        // On its expiry tick the ticket is swept, and the empty world map shows (-1, -2) came back
        // out of the key unchanged.
        assertEquals(1, tickets.sweep(Integer.MIN_VALUE + 5));
        assertEquals(Set.of(), held(world));

        final World nether = server.createWorld("nether");
        tickets.acquire(nether, 0, 0, 100);
        tickets.acquire(nether, 0, 1, 100);
        server.unloadWorld(nether);
        // Both tickets expire at tick 100, yet sweep(0) counts them: a ticket whose world has
        // unloaded goes regardless of expiry.
        assertEquals(2, tickets.sweep(0));
        assertEquals(0, tickets.activeCount());
    }
}
