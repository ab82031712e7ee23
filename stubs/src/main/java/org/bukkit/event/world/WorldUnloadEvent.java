// Stands in for Paper: fired before a world unloads; cancelling it keeps the world.
package org.bukkit.event.world;

import org.bukkit.World;
import org.bukkit.event.Cancellable;

public final class WorldUnloadEvent implements Cancellable {

    private final World world;
    private boolean cancelled;

    public WorldUnloadEvent(World world) {
        this.world = world;
    }

    public World getWorld() {
        return world;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
