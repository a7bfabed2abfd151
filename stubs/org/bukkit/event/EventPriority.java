package org.bukkit.event;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public enum EventPriority {
    /** Handlers run in this order, so MONITOR runs last. */
    NORMAL, MONITOR
}
