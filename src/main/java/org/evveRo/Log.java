/*
 * Static helpers that turn verification outcomes into single aligned log lines. Each event method
 * puts a fixed-width tag first and pads the player name to 16 characters so the following fields
 * line up in the console. startup, ready and shutdown frame the plugin's lifetime with separator
 * lines.
 */
package org.evveRo;

import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Static logging facade. Before init runs, messages go to a JDK logger named "EvveRo".
 */
public class Log {

    /**
     * Set once by init; until then log uses the fallback logger.
     */
    private static Logger logger;

    static void init(Logger l) {
        logger = l;
    }

    private static void log(Level level, String msg) {
        if (logger != null) logger.log(level, msg);
        else Logger.getLogger("EvveRo").log(level, msg);
    }

    public static void info(String msg)  { log(Level.INFO, msg); }
    public static void warn(String msg)  { log(Level.WARNING, msg); }
    public static void error(String msg) { log(Level.SEVERE, msg); }

    public static void approved(String name, int modCount) {
        info("APPROVED   " + pad(name) + "  mods=" + modCount);
    }

    public static void banned(String name, String bannedMods) {
        info("BANNED     " + pad(name) + "  detected=" + bannedMods);
    }

    public static void timeout(String name) {
        info("TIMEOUT    " + pad(name) + "  no response within window");
    }

    public static void whitelisted(String name) {
        info("WHITELIST  " + pad(name) + "  verification bypassed");
    }

    public static void bedrockBypass(String name) {
        info("BEDROCK    " + pad(name) + "  Floodgate player bypassed");
    }

    public static void tampered(String name, String reason) {
        warn("TAMPERED   " + pad(name) + "  reason=" + reason);
    }

    /**
     * Banned entries are matched on the lowercased mod name, so bannedSet must hold lowercase
     * names for highlighting to work. For example, mods ["Foo","Bar"] with bannedSet {"bar"} and
     * highlight on gives "(2) Foo, [!Bar]".
     */
    public static void modList(String name, List<String> mods, Set<String> bannedSet, boolean highlight) {
        // An empty list logs a single "(none reported)" line instead of an empty count.
        if (mods.isEmpty()) { info("MODS       " + pad(name) + "  (none reported)"); return; }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < mods.size(); i++) {
            String mod = mods.get(i);
            if (highlight && bannedSet.contains(mod.toLowerCase()))
                sb.append("[!").append(mod).append("]");
            else
                sb.append(mod);
            // The separator is added only between entries, never after the last one.
            if (i < mods.size() - 1) sb.append(", ");
        }
        info("MODS       " + pad(name) + "  (" + mods.size() + ") " + sb);
    }

    public static void startup(String version) {
        separator();
        info("EvveRo " + version + " starting");
    }

    public static void ready(int blacklistSize, int whitelistSize, int timeout) {
        info("Blacklist: " + blacklistSize + " entries  |  Whitelist: " + whitelistSize + " entries  |  Timeout: " + timeout + "s");
        info("Ready");
        separator();
    }

    public static void shutdown() {
        info("Shutting down — sessions cleared");
        separator();
    }

    public static void separator() {
        info("------------------------------------------------------------");
    }

    /**
     * Shorter names are right-padded with spaces to 16 characters, so "Steve" gets 11 spaces.
     * Names of 16 or more are returned unchanged, not truncated, so their line shifts right.
     */
    private static String pad(String name) {
        if (name.length() >= 16) return name;
        return name + " ".repeat(16 - name.length());
    }
}
