/*
 * Wires the plugin together when it is enabled. It writes the default config if none exists and
 * loads Settings. It creates one ChunkTicketManager that the scanner and the world-unload listener
 * share, and registers /minecartchunkloader with the alias mcl. Scanning starts last because it
 * reads the loaded settings. Disabling stops the scan before releasing every ticket, and reload
 * swaps in fresh settings and restarts the scan task.
 */
package com.rendavo.mcl;

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class MinecartChunkLoaderPlugin extends JavaPlugin {

    private Settings settings;
    private ChunkTicketManager ticketManager;
    private MinecartScanner scanner;

    @Override
    public void onEnable() {
        saveDefaultConfig();

        this.settings = Settings.load(this);
        this.ticketManager = new ChunkTicketManager(this);
        this.scanner = new MinecartScanner(this, ticketManager);

        getServer().getPluginManager().registerEvents(new WorldListener(ticketManager), this);

        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event ->
            event.registrar().register(
                "minecartchunkloader",
                "Inspect and manage minecart chunk loading",
                List.of("mcl"),
                new MclCommand(this)
            ));

        scanner.start();
        getLogger().info("Loading chunks in a radius of " + settings.radius()
            + " around minecarts every " + settings.scanIntervalTicks() + " tick(s).");
    }

    @Override
    public void onDisable() {
        // These fields can still be null if enabling failed partway through, so each one is
        // checked before use.
        if (scanner != null) {
            scanner.stop();
        }
        if (ticketManager != null) {
            ticketManager.releaseAll();
        }
    }

    public void reload() {
        reloadConfig();
        this.settings = Settings.load(this);
        // The ticket manager is kept across a reload, so chunks already held stay held until they
        // expire; restarting the task applies a changed scan interval.
        scanner.restart();
    }

    public Settings settings() {
        return settings;
    }

    public ChunkTicketManager ticketManager() {
        return ticketManager;
    }

    public MinecartScanner scanner() {
        return scanner;
    }
}
