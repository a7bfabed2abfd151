package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public record PluginMessageListenerRegistration(Plugin plugin, String channel, PluginMessageListener listener) {
}
