package org.bukkit.command;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public abstract class Command {
}
