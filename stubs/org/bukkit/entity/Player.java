package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface Player extends OfflinePlayer, CommandSender {
    boolean isOp();
    boolean isOnline();
    void kickPlayer(String reason);
    /** Throws when the plug-in has not registered the channel as outgoing. */
    void sendPluginMessage(Plugin source, String channel, byte[] message);
}
