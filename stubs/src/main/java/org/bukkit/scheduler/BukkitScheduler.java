// Stands in for Paper: runs repeating tasks as the server's ticks advance.
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

public final class BukkitScheduler {

    private final List<BukkitTask> tasks = new ArrayList<>();

    public BukkitTask runTaskTimer(Plugin plugin, Runnable task, long delay, long period) {
        final BukkitTask scheduled = new BukkitTask(task, Bukkit.getCurrentTick() + delay, period);
        tasks.add(scheduled);
        return scheduled;
    }

    /** Runs every task due on this tick; the server calls it once a tick. */
    public void tick(int currentTick) {
        tasks.removeIf(BukkitTask::isCancelled);
        // A task may cancel or schedule others while it runs.
        for (BukkitTask task : List.copyOf(tasks)) {
            task.runIfDue(currentTick);
        }
    }
}
