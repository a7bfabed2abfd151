package org.bukkit.command;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface CommandSender {
    String getName();
    boolean hasPermission(String permission);
    void sendMessage(String message);
}
