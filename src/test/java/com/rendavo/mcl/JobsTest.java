/*
 * Checks the plugin's user-facing jobs end to end. Each test starts it through the ServerTest
 * base, where null means the jar's default config.yml, then joins players, spawns carts and
 * advances ticks. It then reads back one of four things: the chunk tickets the world records for
 * the plugin, the text of the mcl command, the plugin's log lines or its ticket manager's counts.
 * The first scan lands 20 ticks after a start or a reload, so tests go at least that far before
 * looking at tickets. Chunk coordinates are block coordinates divided by 16 and rounded down.
 */
package com.rendavo.mcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;
import org.junit.jupiter.api.Test;

/** One test for each job the plugin does. */
class JobsTest extends ServerTest {

    @Test
    void enableWritesTheDefaultConfigAndLogsTheSettings() throws Exception {
        // With null no config.yml is written first, so the file read below can only be the one the
        // plugin wrote out from the jar's /config.yml.
        start(null);
        assertEquals(new String(getClass().getResourceAsStream("/config.yml").readAllBytes()),
            Files.readString(configFile()));
        // The default settings give radius 2 and a 10-tick interval; the supplier prints the whole
        // captured log if the check fails.
        assertTrue(log.contains("INFO Loading chunks in a radius of 2 around minecarts every 10 tick(s)."), log::toString);
    }

    @Test
    void scanTicketsTheChunksAroundAMovingCart() throws Exception {
        start(null);
        // A player is put online because the scan takes nothing while no one is online, as
        // RulesTest shows.
        server.join("alex", false);
        // Block (-8, 40) is chunk (-1, 2).
        world.spawnMinecart(-8.5, 64, 40.5, EntityType.MINECART);
        // Twenty ticks reach the first scan. Radius 2 around chunk (-1, 2) spans x -3..1 and z
        // 0..4, 5 × 5 = 25 chunks; two opposite corners and the centre are checked below.
        ticks(20);
        assertEquals(25, held(world).size());
        assertTrue(held(world).containsAll(List.of(List.of(-3, 0), List.of(1, 4), List.of(-1, 2))));
    }

    @Test
    void statusShowsHeldChunksCartsAndSettings() throws Exception {
        startWithCart();
        final String status = command("mcl");
        // 25 per cart is (2 · 2 + 1)² for the default radius 2, and the one cart from
        // startWithCart accounts for all 25 held.
        assertTrue(status.contains("Chunks held: 25 / 512\nCarts tracked: 1 (1 active)\nRadius: 2 chunks (25 per cart)"),
            status);
        // Each world with tickets gets an indented line closing the text, here the one world with
        // its 25.
        assertTrue(status.endsWith("Require players: true\n  world: 25 chunks"), status);
        // The full plugin name works as an alias and the subcommand matches in any case, giving
        // the identical text.
        assertEquals(status, command("MinecartChunkLoader STATUS"));
    }

    @Test
    void reloadRereadsTheConfigAndRestartsTheScan() throws Exception {
        start(null);
        server.join("alex", false);
        // Block (8, 8) lies in chunk (0, 0).
        world.spawnMinecart(8, 64, 8, EntityType.MINECART);
        // Five ticks in, before any scan, so the reload finds nothing held yet.
        ticks(5);
        writeConfig("radius: 0\nscan-interval-ticks: 5\n");
        final List<Component> messages = new ArrayList<>();
        // The sender here is a lambda over messages::add, so the reply lands in the list rather
        // than on a console.
        server.dispatchCommand(messages::add, "mcl reload");
        assertEquals(List.of(Component.text("MinecartChunkLoader config reloaded.", NamedTextColor.GREEN)), messages);
        // Radius 0 means just the cart's own chunk, 1 per cart.
        assertTrue(command("mcl status").contains("Radius: 0 chunks (1 per cart)\nScan interval: 5 ticks"));
        // The old scan was due on tick 20; the new one first runs 20 ticks after the reload.
        ticks(19);
        // Tick 24, one short of 5 + 20 = 25, and nothing was taken at tick 20 either.
        assertEquals(Set.of(), held(world));
        ticks(1);
        // Tick 25: the restarted scan takes chunk (0, 0) alone.
        assertEquals(1, held(world).size());
    }

    @Test
    void anyOtherSubcommandGetsTheUsageInRed() throws Exception {
        start(null);
        final List<Component> messages = new ArrayList<>();
        // 'load' is neither status nor reload, so the usage line is the one message sent back.
        server.dispatchCommand(messages::add, "mcl load");
        assertEquals(List.of(Component.text("Usage: /mcl <status|reload>", NamedTextColor.RED)), messages);
    }

    @Test
    void tabCompletesTheFirstArgumentOnly() throws Exception {
        start(null);
        // A trailing space splits off an empty last word, which both subcommands match, listed
        // status first.
        assertEquals(List.of("status", "reload"), server.suggest(message -> { }, "mcl "));
        // Prefix matching ignores case: RE finds reload.
        assertEquals(List.of("reload"), server.suggest(message -> { }, "mcl RE"));
        // Once a second argument starts, nothing is offered.
        assertEquals(List.of(), server.suggest(message -> { }, "mcl status "));
    }

    @Test
    void onlySendersWithThePermissionMayUseTheCommand() throws Exception {
        start(null);
        // join with false gives a player who is not an op.
        final Player player = server.join("bob", false);
        // The refused dispatch returns false, and suggest then offers nothing either.
        assertFalse(server.dispatchCommand(player, "mcl status"));
        assertEquals(List.of(), server.suggest(player, "mcl "));
        // A player joined with true passes the same permission check.
        assertTrue(server.dispatchCommand(server.join("alex", true), "mcl status"));
    }

    @Test
    void unloadingAWorldReleasesItsTicketsUnlessCancelled() throws Exception {
        startWithCart();
        final World nether = server.createWorld("nether");
        // A cart in a second world, chunk (0, 0) there, gets its own 25 tickets from the scan at
        // tick 30.
        nether.spawnMinecart(8, 64, 8, EntityType.MINECART);
        ticks(10);
        // A one-element array lets the anonymous listener read a flag the test flips later.
        final boolean[] cancel = {true};
        server.getPluginManager().registerEvents(new Listener() {
            // In Bukkit's ordering LOWEST runs first, so the cancel flag is set before
            // higher-priority handlers see the event.
            @EventHandler(priority = EventPriority.LOWEST)
            public void onUnload(WorldUnloadEvent event) {
                event.setCancelled(cancel[0]);
            }
        }, plugin);

        // The cancelled unload keeps the nether, and both worlds keep their 25 tickets, 50 in all.
        assertFalse(server.unloadWorld(nether));
        assertEquals(50, plugin.ticketManager().activeCount());
        cancel[0] = false;
        assertTrue(server.unloadWorld(nether));
        // Once the unload goes through, only the first world's 25 remain in the plugin's own
        // count.
        assertEquals(Map.of("world", 25), plugin.ticketManager().countsByWorld());
    }

    @Test
    void disableStopsTheScanAndReleasesEveryTicket() throws Exception {
        startWithCart();
        // Disabling releases every ticket at once.
        server.disablePlugins();
        assertEquals(Map.of(), world.getPluginChunkTickets());
        // Twenty more ticks span two 10-tick scans with the cart and player still present; no
        // ticket comes back, so the scan has stopped.
        ticks(20);
        assertEquals(Map.of(), world.getPluginChunkTickets());
    }
}
