/*
 * Reads the plugin settings from config.yml in the data folder, writing a commented default file
 * first if none exists, and copies each value into a field that the getters return. Until load
 * runs, the fields hold in-code defaults that match the fallbacks passed to each lookup, so a
 * missing key behaves as if it had never been loaded. Kick messages are rebuilt on every load:
 * entries under kick-messages are copied in, then any of the six known keys still absent get
 * built-in text. Any exception inside load is printed, and fields already set before it keep their
 * new values.
 */
package org.evveRo;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class ConfigManager {
    private final File configFile;
    /**
     * Set on each load; every read of it happens inside load.
     */
    private FileConfiguration config;

    /**
     * Starting values used before load and left in place if load throws before reaching a key.
     */
    private int challengeTimeoutSeconds = 15;
    private int challengeDelayTicks = 40;
    private boolean allowFloodgate = true;
    private boolean showModListInConsole = true;
    private boolean highlightBannedMods = true;
    private boolean enableModCountLimit = false;
    private int maxModCount = 50;

    // --- Future-proofing config values ---
    // Protocol version: the plugin and Sentinel mod must agree on this number.
    private int protocolVersion = 1;

    // Minimum Sentinel version allowed to join. Players on older versions
    // will be kicked with the 'outdated-sentinel' message.
    private String minSentinelVersion = "1.0.0";

    // Offline/cracked mode support.
    // When true, UUID mismatches are logged as warnings instead of
    // kicks. Set this if your server runs in offline mode.
    private boolean offlineMode = false;

    /**
     * Insertion-ordered, so entries from the file come first and built-in defaults added by
     * ensureKick follow them.
     */
    private final Map<String, String> kickMessages = new LinkedHashMap<>();

    public ConfigManager(File dataFolder) {
        this.configFile = new File(dataFolder, "config.yml");
    }

    public void load() {
        try {
            // Defaults are written only when the file is absent; an existing but partial file is
            // never rewritten, and its missing keys fall back to the defaults given to each get
            // call below.
            if (!configFile.exists()) writeDefaults();
            config = YamlConfiguration.loadConfiguration(configFile);

            // Each lookup returns its second argument when the key is missing, so an empty file
            // yields the same values as the field initialisers.
            challengeTimeoutSeconds = config.getInt("challenge-timeout-seconds", 15);
            challengeDelayTicks = config.getInt("challenge-delay-ticks", 40);
            allowFloodgate = config.getBoolean("allow-floodgate", true);
            showModListInConsole = config.getBoolean("show-mod-list-in-console", true);
            highlightBannedMods = config.getBoolean("highlight-banned-mods", true);
            enableModCountLimit = config.getBoolean("enable-mod-count-limit", false);
            maxModCount = config.getInt("max-mod-count", 50);
            protocolVersion = config.getInt("protocol-version", 1);
            minSentinelVersion = config.getString("min-sentinel-version", "1.0.0");
            offlineMode = config.getBoolean("offline-mode", false);

            // Cleared first so a message deleted from the file does not survive a reload.
            kickMessages.clear();
            // The section check skips the loop when kick-messages is absent or is a plain value,
            // so the requireNonNull below does not throw in practice.
            if (config.isConfigurationSection("kick-messages")) {
                // getKeys(false) lists only the direct children of kick-messages, so each key is
                // one message name.
                for (String key : Objects.requireNonNull(config.getConfigurationSection("kick-messages")).getKeys(false))
                    kickMessages.put(key, config.getString("kick-messages." + key));
            }

            // These run after the file entries are copied, so a message set in the file wins and
            // only absent keys get this text. The {mods}, {max} and {version} placeholders are
            // left as written; this class does not fill them in.
            ensureKick("missing-sentinel", "&cSentinel mod is required to join this server.\n&7Get it at: &bmods-download.example");
            ensureKick("banned-mod", "&cBanned mod(s) installed: &e{mods} &cremove them to join.");
            ensureKick("timeout", "&cVerification timed out. Please install the Sentinel mod.\n&7Get it at: &bmods-download.example");
            ensureKick("mod-count-exceeded", "&cToo many mods installed. Maximum allowed: &e{max}");
            ensureKick("outdated-sentinel", "&cYour Sentinel mod is outdated. Please update to &ev{version}&c.\n&7Get it at: &bmods-download.example");
            ensureKick("protocol-mismatch", "&cSentinel version mismatch. Please update your Sentinel mod.");

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * putIfAbsent keeps any value already taken from the file.
     */
    private void ensureKick(String key, String def) { kickMessages.putIfAbsent(key, def); }

    /**
     * In the text block a doubled backslash becomes a single one, so the YAML gets "\n" inside a
     * double-quoted string, which YAML reads as a line break, matching the Java "\n" in the
     * ensureKick defaults.
     */
    private void writeDefaults() throws IOException {
        String content = """
                # EvveRo Configuration

                # Seconds the client has to respond to the verification challenge.
                challenge-timeout-seconds: 15

                # Ticks to wait after PlayerJoinEvent before sending the challenge.
                # 40 ticks = 2 seconds. Increase if players on slow connections time out.
                challenge-delay-ticks: 40

                allow-floodgate: true

                show-mod-list-in-console: true

                highlight-banned-mods: true

                enable-mod-count-limit: false
                max-mod-count: 50

                # ---------------------------------------------------------------
                # Future-proofing
                # ---------------------------------------------------------------

                # Internal protocol version. Both the plugin and Sentinel mod must
                # agree on this number. Only change it if you also update the Sentinel
                # mod to match. Players with a mismatched Sentinel will see the
                # 'protocol-mismatch' kick message below.
                protocol-version: 1

                # Minimum Sentinel mod version allowed to join. Players running an
                # older version will see the 'outdated-sentinel' kick message.
                # Set to "0.0.0" to allow any version.
                min-sentinel-version: "1.0.0"

                # Set to true if your server runs in offline/cracked mode.
                # When true, UUID mismatches are logged as warnings instead of kicks,
                # since cracked launchers may report different UUIDs than the server.
                # HMAC and blacklist checks still apply — security is not reduced.
                offline-mode: false

                kick-messages:
                  missing-sentinel:   "&cSentinel mod is required to join this server.\\n&7Get it at: &bmods-download.example"
                  banned-mod:         "&cBanned mod(s) installed: &e{mods} &cremove them to join."
                  timeout:            "&cVerification timed out. Please install the Sentinel mod.\\n&7Get it at: &bmods-download.example"
                  mod-count-exceeded: "&cToo many mods installed. Maximum allowed: &e{max}"
                  outdated-sentinel:  "&cYour Sentinel mod is outdated. Please update to &ev{version}&c.\\n&7Get it at: &bmods-download.example"
                  protocol-mismatch:  "&cSentinel version mismatch. Please update your Sentinel mod."
                """;
        // getBytes uses the platform default charset, and Files.write creates the file or replaces
        // its contents.
        Files.write(configFile.toPath(), content.getBytes());
    }

    public int getChallengeTimeoutSeconds() { return challengeTimeoutSeconds; }
    public int getChallengeDelayTicks()     { return challengeDelayTicks; }
    public boolean isAllowFloodgate()       { return allowFloodgate; }
    public boolean isShowModListInConsole() { return showModListInConsole; }
    public boolean isHighlightBannedMods()  { return highlightBannedMods; }
    public boolean isEnableModCountLimit()  { return enableModCountLimit; }
    public int getMaxModCount()             { return maxModCount; }
    public int getProtocolVersion()         { return protocolVersion; }
    public String getMinSentinelVersion()   { return minSentinelVersion; }
    public boolean isOfflineMode()          { return offlineMode; }
    /**
     * Keys not loaded and not covered by ensureKick return the generic denial text instead of
     * null.
     */
    public String getKickMessage(String key){ return kickMessages.getOrDefault(key, "&cAccess denied."); }
}
