package org.bukkit.command;

import java.util.List;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
