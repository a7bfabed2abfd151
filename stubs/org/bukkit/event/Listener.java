package org.bukkit.event;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface Listener {
}
