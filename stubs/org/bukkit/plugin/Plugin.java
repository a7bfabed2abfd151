package org.bukkit.plugin;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface Plugin {
}
