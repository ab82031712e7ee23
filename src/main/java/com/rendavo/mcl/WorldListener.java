package com.rendavo.mcl;

import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.world.WorldUnloadEvent;

public final class WorldListener implements Listener {

    private final ChunkTicketManager tickets;

    public WorldListener(ChunkTicketManager tickets) {
        this.tickets = tickets;
    }

    /**
     * Runs at MONITOR and skips cancelled unloads, so tickets are only forgotten when the world
     * really goes.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onWorldUnload(WorldUnloadEvent event) {
        // A world's tickets are gone the moment it unloads; stop counting them against the budget.
        tickets.releaseWorld(event.getWorld());
    }
}
