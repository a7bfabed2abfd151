package org.bukkit.plugin.messaging;

import org.bukkit.entity.Player;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface PluginMessageListener {
    void onPluginMessageReceived(String channel, Player player, byte[] message);
}
