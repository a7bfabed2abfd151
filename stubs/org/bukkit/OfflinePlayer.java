package org.bukkit;

import java.util.UUID;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface OfflinePlayer {
    UUID getUniqueId();
    boolean hasPlayedBefore();
}
