package org.bukkit.configuration;

import java.util.Set;

/** Stand-in for the Bukkit server API (not the real API): only what the plug-in calls. */
public interface ConfigurationSection {
    /** The keys directly under this section; this stand-in lists no deeper keys. */
    Set<String> getKeys(boolean deep);
}
