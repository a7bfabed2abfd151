package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.scheduler.BukkitScheduler;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface Server {
    BukkitScheduler getScheduler();
    Collection<? extends Player> getOnlinePlayers();
    /** The online player of that name, any case; else the one whose name it begins, the shortest such; or null. */
    Player getPlayer(String name);
    /** The online player of exactly that name, any case, or null. */
    Player getPlayerExact(String name);
    OfflinePlayer getOfflinePlayer(String name);
    boolean getOnlineMode();
    Messenger getMessenger();
    PluginManager getPluginManager();
}
