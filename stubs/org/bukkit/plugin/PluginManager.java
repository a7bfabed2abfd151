package org.bukkit.plugin;

import org.bukkit.event.Listener;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface PluginManager {
    /** Each @EventHandler method of the listener is then called with the events of its parameter type. */
    void registerEvents(Listener listener, Plugin plugin);
}
