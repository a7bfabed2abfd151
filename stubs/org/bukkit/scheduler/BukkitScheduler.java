package org.bukkit.scheduler;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface BukkitScheduler {
    /** Runs the task on the main thread after delay ticks (20 a second). */
    BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay);
    void cancelTask(int taskId);
    void cancelTasks(Plugin plugin);
}
