/*
 * Handles the /evvero admin command and its tab completion. onCommand checks the evvero.admin
 * permission once, then dispatches on the first argument to a handler that reads or changes the
 * blacklist, the whitelist, the verification sessions or the stored mod history. Removing an
 * online player from the whitelist, and the check sub-command, both drop the player's session
 * before sending a new challenge, so verification starts over. onCommand always returns true, so
 * the server never prints the registered usage text; unknown sub-commands show the help list
 * instead.
 */
package org.evveRo;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

public class CommandHandler implements TabExecutor {

    private static final String PERM = "evvero.admin";

    private final EvveRo plugin;
    private final BlacklistManager blacklist;
    private final WhitelistManager whitelist;
    private final ConfigManager config;
    private final SessionManager sessions;
    private final ChallengeService challenge;
    private final ModHistoryManager modHistory;

    public CommandHandler(EvveRo plugin, BlacklistManager blacklist, WhitelistManager whitelist,
                          ConfigManager config, SessionManager sessions, ChallengeService challenge,
                          ModHistoryManager modHistory) {
        this.plugin = plugin;
        this.blacklist = blacklist;
        this.whitelist = whitelist;
        this.config = config;
        this.sessions = sessions;
        this.challenge = challenge;
        this.modHistory = modHistory;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // This single check covers every sub-command. onTabComplete repeats it so that non-admins
        // get no suggestions.
        if (!sender.hasPermission(PERM)) {
            sender.sendMessage("§cYou do not have permission to use this command.");
            return true;
        }
        if (args.length == 0) { sendHelp(sender); return true; }

        // Sub-command names ignore case. The handlers' boolean results are ignored here.
        switch (args[0].toLowerCase()) {
            case "blacklist" -> handleBlacklist(sender, args);
            case "whitelist" -> handleWhitelist(sender, args);
            case "reload"    -> handleReload(sender);
            case "check"     -> handleCheck(sender, args);
            case "mods"      -> handleMods(sender, args);
            case "status"    -> handleStatus(sender);
            case "version"   -> handleVersion(sender);
            default          -> sendHelp(sender);
        }
        return true;
    }

    private boolean handleBlacklist(CommandSender s, String[] args) {
        if (args.length < 2) { s.sendMessage(usage("blacklist <add|remove|list> [modId]")); return true; }
        switch (args[1].toLowerCase()) {
            case "add" -> {
                if (args.length < 3) { s.sendMessage(usage("blacklist add <modId>")); return true; }
                // The ID is passed as typed. BlacklistManager lowercases it, while the reply
                // repeats the admin's spelling.
                if (blacklist.add(args[2]))
                    s.sendMessage("§aAdded §e" + args[2] + "§a to the blacklist.");
                else
                    s.sendMessage("§e" + args[2] + "§c is already blacklisted.");
            }
            case "remove" -> {
                if (args.length < 3) { s.sendMessage(usage("blacklist remove <modId>")); return true; }
                if (blacklist.remove(args[2]))
                    s.sendMessage("§aRemoved §e" + args[2] + "§a from the blacklist.");
                else
                    s.sendMessage("§e" + args[2] + "§c was not in the blacklist.");
            }
            case "list" -> {
                Set<String> all = blacklist.getAll();
                if (all.isEmpty()) { s.sendMessage("§7Blacklist is empty."); return true; }
                s.sendMessage("§aBanned mods (" + all.size() + "):");
                // Copying into a TreeSet sorts the IDs alphabetically for display without touching
                // the read-only view.
                s.sendMessage("§e  " + String.join(", ", new TreeSet<>(all)));
            }
            default -> s.sendMessage(usage("blacklist <add|remove|list> [modId]"));
        }
        return true;
    }

    private boolean handleWhitelist(CommandSender s, String[] args) {
        if (args.length < 2) { s.sendMessage(usage("whitelist <add|remove|list> [player]")); return true; }
        switch (args[1].toLowerCase()) {
            case "add" -> {
                if (args.length < 3) { s.sendMessage(usage("whitelist add <player>")); return true; }
                // In offline mode resolveUuid can return a name-derived UUID for someone who never
                // joined, so an entry can be added before the player first connects.
                UUID addUuid = resolveUuid(args[2]);
                if (addUuid == null) { s.sendMessage("§cPlayer not found: " + args[2]); return true; }
                // The name is stored as typed and is what the list sub-command later displays.
                if (whitelist.add(addUuid, args[2]))
                    s.sendMessage("§aAdded §e" + args[2] + "§a to the whitelist.");
                else
                    s.sendMessage("§e" + args[2] + "§c is already whitelisted.");
            }
            case "remove" -> {
                if (args.length < 3) { s.sendMessage(usage("whitelist remove <player>")); return true; }
                UUID remUuid = resolveUuid(args[2]);
                if (remUuid == null) { s.sendMessage("§cPlayer not found: " + args[2]); return true; }
                if (whitelist.remove(remUuid)) {
                    s.sendMessage("§aRemoved §e" + args[2] + "§a from the whitelist.");
                    // Exact-name lookup. An online player who has just lost whitelist status is
                    // made to verify right away rather than on their next join.
                    Player removedPlayer = Bukkit.getPlayerExact(args[2]);
                    if (removedPlayer != null) {
                        // Same sequence as handleCheck: clear the current session, then send a
                        // fresh challenge.
                        sessions.removeSession(removedPlayer.getUniqueId());
                        challenge.sendChallenge(removedPlayer);
                        s.sendMessage("§e" + args[2] + "§a is online — verification challenge sent.");
                    }
                } else {
                    s.sendMessage("§e" + args[2] + "§c was not whitelisted.");
                }
            }
            case "list" -> {
                Map<UUID, String> wl = whitelist.getAll();
                if (wl.isEmpty()) { s.sendMessage("§7Whitelist is empty."); return true; }
                s.sendMessage("§aWhitelisted players (" + wl.size() + "):");
                // Stored names are sorted alphabetically; UUIDs are not shown.
                s.sendMessage("§e  " + String.join(", ", new TreeSet<>(wl.values())));
            }
            default -> s.sendMessage(usage("whitelist <add|remove|list> [player]"));
        }
        return true;
    }

    private boolean handleReload(CommandSender s) {
        // Re-reads config, blacklist and whitelist from disk in that order. Existing sessions are
        // untouched, so online players are not re-verified by a reload.
        config.load();
        blacklist.load();
        whitelist.load();
        s.sendMessage("§aEvveRo configuration reloaded.");
        Log.info("Config reloaded by " + s.getName());
        return true;
    }

    private boolean handleCheck(CommandSender s, String[] args) {
        if (args.length < 2) { s.sendMessage(usage("check <player>")); return true; }
        // Bukkit.getPlayer matches names case-insensitively and can match a prefix, unlike
        // getPlayerExact in the whitelist branch. A partial name may therefore pick another online
        // player.
        Player target = Bukkit.getPlayer(args[1]);
        if (target == null) { s.sendMessage("§c" + args[1] + " is not online."); return true; }
        // Whitelisted players are never challenged from here.
        if (whitelist.isWhitelisted(target.getUniqueId())) {
            s.sendMessage("§e" + target.getName() + "§a is whitelisted — skipping verification.");
            return true;
        }
        sessions.removeSession(target.getUniqueId());
        challenge.sendChallenge(target);
        s.sendMessage("§aVerification challenge re-sent to §e" + target.getName() + "§a.");
        return true;
    }

    private boolean handleMods(CommandSender s, String[] args) {
        if (args.length < 2) { s.sendMessage(usage("mods <player>")); return true; }

        String targetName = args[1];

        // First check: is the player online?
        Player online = Bukkit.getPlayer(targetName);
        // Online players use their live UUID. Otherwise resolveUuid covers players who joined
        // before and, in offline mode, any name.
        UUID uuid = (online != null) ? online.getUniqueId() : resolveUuid(targetName);

        if (uuid == null) {
            s.sendMessage("§cPlayer not found: §e" + targetName);
            return true;
        }

        // A null record means no mod history was stored for this UUID. The three messages below
        // tell apart a whitelisted online player, an unverified online player and an offline
        // player.
        ModHistoryManager.PlayerModRecord rec = modHistory.get(uuid);

        if (rec == null) {
            // Whitelisted players skip verification, so they have no history record.
            if (online != null && whitelist.isWhitelisted(uuid)) {
                 s.sendMessage("§e" + targetName + "§c is whitelisted — no verification history. Use §e/evvero check§c to scan them.");
            } else if (online != null) {
                 // An offline player who is whitelisted falls through to the generic no-history
                 // message, because the whitelist test only runs for online players.
                 s.sendMessage("§e" + targetName + " §7is online but hasn't completed verification yet.");
            } else {
                 s.sendMessage("§cNo mod history for §e" + targetName + "§c. They may have never joined with Sentinel installed.");
            }
            return true;
        }

        // Show the list
        displayMods(s, rec);

        return true;
    }

    private boolean handleVersion(CommandSender s) {
        s.sendMessage("§6§l--- EvveRo Version Info ---");
        s.sendMessage("§7  Plugin version    §f" + EvveRo.VERSION);
        s.sendMessage("§7  Protocol version  §f" + config.getProtocolVersion());
        s.sendMessage("§7  Min Sentinel ver  §f" + config.getMinSentinelVersion());
        s.sendMessage("§7  Offline mode      §f" + (config.isOfflineMode() ? "§aenabled" : "§cdisabled"));
        s.sendMessage("§6§l--- Online Player Sentinel Versions ---");

        boolean anyOnline = false;
        for (Player p : Bukkit.getOnlinePlayers()) {
            ModHistoryManager.PlayerModRecord rec = modHistory.get(p.getUniqueId());
            if (rec != null) {
                String ver = rec.sentinelVersion;
                // A client version reported as "unknown" is shown in grey; any other value is
                // green.
                String color = ver.equals("unknown") ? "§7" : "§a";
                s.sendMessage("  §e" + p.getName() + "§7 — Sentinel §f" + color + ver);
                anyOnline = true;
            } else if (whitelist.isWhitelisted(p.getUniqueId())) {
                s.sendMessage("  §e" + p.getName() + "§7 — §7whitelisted (no verification)");
                anyOnline = true;
            }
        }
        if (!anyOnline) s.sendMessage("§7  No verified players currently online.");

        s.sendMessage("§6§l--- Credits ---");
        s.sendMessage("§7  System designed by §eModsmith");
        s.sendMessage("§7  EvveRo (server plugin) + Sentinel (client mod)");
        s.sendMessage("§6§l------------------------------");
        return true;
    }

    private boolean handleStatus(CommandSender s) {
        // Counts only online players whose session is PENDING_CHALLENGE. Sessions of players who
        // have left are not counted.
        long pending = Bukkit.getOnlinePlayers().stream()
                .filter(p -> {
                    PlayerState st = sessions.getSession(p.getUniqueId());
                    return st != null && st.status == PlayerState.Status.PENDING_CHALLENGE;
                })
                .count();
        s.sendMessage("§aEvveRo Status");
        s.sendMessage("§7  Online players    §f" + Bukkit.getOnlinePlayers().size());
        s.sendMessage("§7  Pending verify    §f" + pending);
        s.sendMessage("§7  Blacklist entries §f" + blacklist.getAll().size());
        s.sendMessage("§7  Whitelist entries §f" + whitelist.getAll().size());
        return true;
    }

    // ── Helpers ────────────────────────────────────────────────────────────────

    private void displayMods(CommandSender s, ModHistoryManager.PlayerModRecord rec) {
        // Mod names are lowercased to match the already lowercased blacklist, the same rule
        // isBanned uses. The lists keep the recorded spelling.
        Set<String> bannedSet = blacklist.getAll();
        String ago = formatAgo(rec.lastSeen);

        s.sendMessage("§6§l--- Mod List: §e" + rec.playerName + " §7(" + ago + ") §6§l---");
        s.sendMessage("§7Total: §f" + rec.mods.size() + " mods");

        List<String> banned = new ArrayList<>();
        List<String> clean  = new ArrayList<>();
        for (String mod : rec.mods) {
            if (bannedSet.contains(mod.toLowerCase())) banned.add(mod);
            else clean.add(mod);
        }

        if (!banned.isEmpty()) {
            s.sendMessage("§c§lBanned mods detected (" + banned.size() + "):");
            s.sendMessage("§c  " + String.join(", ", banned));
        } else {
            s.sendMessage("§aNo banned mods detected.");
        }

        s.sendMessage("§7All mods:");
        // Print in groups of 6 per line to keep chat readable
        for (int i = 0; i < rec.mods.size(); i += 6) {
            int end = Math.min(i + 6, rec.mods.size());
            s.sendMessage("§7  " + String.join("§8, §7", rec.mods.subList(i, end)));
        }
        s.sendMessage("§6§l-------------------------------------------");
    }

    private String formatAgo(long epochMs) {
        // Integer division truncates at each step. 59,999 ms gives 59 s, so "just now"; 7,200,000
        // ms gives 120 min, so "2h ago". A timestamp in the future gives a negative difference and
        // also "just now".
        long diff = System.currentTimeMillis() - epochMs;
        long seconds = diff / 1000;
        if (seconds < 60)    return "just now";
        long minutes = seconds / 60;
        if (minutes < 60)    return minutes + "m ago";
        long hours = minutes / 60;
        if (hours   < 24)    return hours + "h ago";
        long days = hours / 24;
        return days + "d ago";
    }

    private void sendHelp(CommandSender s) {
        s.sendMessage("§aEvveRo Commands:");
        s.sendMessage("§e  /evvero blacklist <add|remove|list> [modId]");
        s.sendMessage("§e  /evvero whitelist <add|remove|list> [player]");
        s.sendMessage("§e  /evvero mods <player>   §7§o(works offline)");
        s.sendMessage("§e  /evvero check <player>");
        s.sendMessage("§e  /evvero reload");
        s.sendMessage("§e  /evvero status");
        s.sendMessage("§e  /evvero version");
    }

    private String usage(String sub) {
        return "§cUsage: /evvero " + sub;
    }

    /**
     * Resolves a player name to UUID.
     * Checks online players first, then players who have joined before, and in
     * offline mode falls back to the name-derived offline UUID.
     */
    private UUID resolveUuid(String name) {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online.getUniqueId();
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        if (offline.hasPlayedBefore()) return offline.getUniqueId();
        if (!Bukkit.getOnlineMode()) {
            // nameUUIDFromBytes builds a type-3 (MD5) UUID from "OfflinePlayer:" plus the name,
            // the scheme the server uses for offline-mode players. The name is case-sensitive, so
            // "Steve" and "steve" give different UUIDs.
            return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        }
        // On an online-mode server, a name that is neither online nor known from an earlier join
        // resolves to null. Callers report that as "Player not found".
        return null;
    }

    @Override
    public List<String> onTabComplete(CommandSender s, Command cmd, String alias, String[] args) {
        if (!s.hasPermission(PERM)) return Collections.emptyList();
        // Suggestions for the first argument, filtered by what has been typed.
        if (args.length == 1) return filter(Arrays.asList("blacklist", "whitelist", "mods", "check", "reload", "status", "version"), args[0]);
        if (args.length == 2) {
            return switch (args[0].toLowerCase()) {
                case "blacklist" -> filter(Arrays.asList("add", "remove", "list"), args[1]);
                case "whitelist" -> filter(Arrays.asList("add", "remove", "list"), args[1]);
                // Online player names whose start matches the typed text, ignoring case.
                case "check", "mods" -> Bukkit.getOnlinePlayers().stream().map(Player::getName)
                        .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                        .collect(Collectors.toList());
                default -> Collections.emptyList();
            };
        }
        return Collections.emptyList();
    }

    private List<String> filter(List<String> opts, String prefix) {
        // The options are all lowercase and the prefix is lowercased, so "BL" still completes to
        // "blacklist".
        return opts.stream().filter(o -> o.startsWith(prefix.toLowerCase())).collect(Collectors.toList());
    }
}
