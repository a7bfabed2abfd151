/*
 * Checks a player's RESPONSE message against their pending challenge session, then enforces the
 * mod rules. The raw bytes are read as UTF-8 JSON, the session ID and optional protocol version
 * are compared, the ciphertext is decrypted with the session's private key, and the pipe-separated
 * plaintext is checked for nonce, UUID and HMAC. Each failed check after the type check marks the
 * state REJECTED, removes the session and kicks the player. A passing response either just records
 * mods for a whitelisted scan, or goes through the mod-count limit and blacklist before history is
 * saved and the state is approved.
 */
package org.evveRo;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * Handles the RESPONSE message sent by the Sentinel client.
 * The ciphertext is decrypted with the session's private key and its
 * nonce, UUID and HMAC are checked before the mod list is enforced.
 */
public class ResponseHandler {

    /**
     * All per-player data lives in the PlayerState fetched from sessions; these collaborators come
     * from the constructor and hold no per-call state here.
     */
    private final SessionManager sessions;
    private final CryptoService crypto;
    private final BlacklistManager blacklist;
    private final WhitelistManager whitelist;
    private final ConfigManager config;
    private final ModHistoryManager modHistory;

    public ResponseHandler(SessionManager sessions, CryptoService crypto,
                           BlacklistManager blacklist, WhitelistManager whitelist,
                           ConfigManager config, ModHistoryManager modHistory) {
        this.sessions = sessions;
        this.crypto = crypto;
        this.blacklist = blacklist;
        this.whitelist = whitelist;
        this.config = config;
        this.modHistory = modHistory;
    }

    /**
     * Players with no session, or whose session is not awaiting a challenge, are ignored silently,
     * so a repeated RESPONSE after approval or rejection does nothing because the session is
     * already gone.
     */
    public void handle(Player player, byte[] rawData) {
        PlayerState state = sessions.getSession(player.getUniqueId());
        if (state == null) return;

        if (state.status != PlayerState.Status.PENDING_CHALLENGE) return;

        String json = new String(rawData, StandardCharsets.UTF_8);

        JsonObject response;
        try {
            // Parsing throws on broken text, and getAsJsonObject throws when the top level is an
            // array or primitive; both cases take the tamper path.
            response = JsonParser.parseString(json).getAsJsonObject();
        } catch (Exception e) {
            rejectTampered(player, state, "malformed JSON");
            return;
        }

        // Messages of another type return without touching the session, so its timeout task stays
        // scheduled.
        if (!response.has("type") || !"RESPONSE".equals(response.get("type").getAsString())) return;

        // An absent sessionId becomes an empty string so it goes through the same comparison
        // instead of throwing.
        String incomingSession = response.has("sessionId") ? response.get("sessionId").getAsString() : "";
        if (!state.sessionId.equals(incomingSession)) {
            rejectTampered(player, state, "session ID mismatch");
            return;
        }

        if (!response.has("ciphertext")) {
            rejectTampered(player, state, "missing ciphertext");
            return;
        }

        // Protocol version check
        if (response.has("protocolVersion")) {
            // This check runs only when the client sends the field, and a mismatch kicks with the
            // protocol-mismatch message rather than the generic tamper message.
            int clientProto = response.get("protocolVersion").getAsInt();
            if (clientProto != config.getProtocolVersion()) {
                Log.warn("Protocol mismatch for " + player.getName() + " — client=" + clientProto + " server=" + config.getProtocolVersion());
                state.status = PlayerState.Status.REJECTED;
                if (state.timeoutTaskId != -1) Bukkit.getScheduler().cancelTask(state.timeoutTaskId);
                sessions.removeSession(player.getUniqueId());
                if (player.isOnline()) player.kickPlayer(colorize(config.getKickMessage("protocol-mismatch")));
                return;
            }
        }

        String ciphertext = response.get("ciphertext").getAsString();

        // A null result is how decrypt signals failure here; only the session's private key can
        // open the ciphertext.
        String plaintext = crypto.decrypt(ciphertext, state.sessionPrivateKey);
        if (plaintext == null) {
            rejectTampered(player, state, "decryption failed");
            return;
        }

        // Parse payload: key=value fields separated by '|'
        ParsedPayload payload = parsePayload(plaintext);
        if (payload == null) {
            rejectTampered(player, state, "invalid payload format");
            return;
        }

        // The nonce ties the decrypted payload to this particular challenge, so a payload from an
        // earlier session fails here.
        if (!state.nonce.equals(payload.nonce)) {
            rejectTampered(player, state, "nonce mismatch");
            return;
        }

        // In offline mode a mismatch is only warned of; the HMAC and other checks still apply.
        if (!player.getUniqueId().toString().equals(payload.uuid)) {
            if (!config.isOfflineMode()) {
                rejectTampered(player, state, "UUID mismatch");
                return;
            }
            Log.warn("UUID mismatch for " + player.getName() + " — server=" + player.getUniqueId() + " client=" + payload.uuid + " (offline mode)");
        }

        // The signed string is rebuilt from the client's own values, e.g. nonce "n1", uuid "u1"
        // and mods "a,b" give "n1|u1|a,b"; using payload.uuid lets offline-mode UUID mismatches
        // still verify.
        String hmacData = payload.nonce + "|" + payload.uuid + "|" + payload.rawMods;
        if (!crypto.verifyHmac(hmacData, payload.hmac, state.hmacSecret)) {
            rejectTampered(player, state, "HMAC verification failed");
            return;
        }

        // Sentinel version check
        if (payload.sentinelVersion != null && !config.getMinSentinelVersion().equals("0.0.0")) {
            if (isVersionBelow(payload.sentinelVersion, config.getMinSentinelVersion())) {
                Log.warn("Outdated Sentinel for " + player.getName() + " — version=" + payload.sentinelVersion + " required=" + config.getMinSentinelVersion());
                state.status = PlayerState.Status.REJECTED;
                if (state.timeoutTaskId != -1) Bukkit.getScheduler().cancelTask(state.timeoutTaskId);
                sessions.removeSession(player.getUniqueId());
                if (player.isOnline()) {
                    String msg = colorize(config.getKickMessage("outdated-sentinel").replace("{version}", config.getMinSentinelVersion()));
                    player.kickPlayer(msg);
                }
                return;
            }
        }

        // The timeout is cancelled once here, so the branches below do not cancel it themselves.
        if (state.timeoutTaskId != -1) Bukkit.getScheduler().cancelTask(state.timeoutTaskId);

        if (config.isShowModListInConsole()) {
            Log.modList(player.getName(), payload.mods, blacklist.getAll(), config.isHighlightBannedMods());
        }

        // Whitelisted scan — save mods and notify, skip all enforcement
        if (state.whitelistedScan) {
            modHistory.save(player.getUniqueId(), player.getName(), payload.mods, payload.sentinelVersion);
            state.status = PlayerState.Status.APPROVED;
            state.detectedMods = payload.mods;
            state.sentinelVersion = payload.sentinelVersion;
            sessions.removeSession(player.getUniqueId());
            Log.whitelisted(player.getName());
            return;
        }

        // The comparison is strict: with a maximum of 10, ten mods pass and eleven are kicked.
        if (config.isEnableModCountLimit() && payload.mods.size() > config.getMaxModCount()) {
            state.status = PlayerState.Status.REJECTED;
            sessions.removeSession(player.getUniqueId());
            String msg = colorize(config.getKickMessage("mod-count-exceeded")
                    .replace("{max}", String.valueOf(config.getMaxModCount())));
            player.kickPlayer(msg);
            return;
        }

        // Matching is done on the parsed list, not on the raw mods string.
        List<String> found = blacklist.findBanned(payload.mods);
        if (!found.isEmpty()) {
            state.status = PlayerState.Status.REJECTED;
            sessions.removeSession(player.getUniqueId());
            Log.banned(player.getName(), String.join(", ", found));
            String msg = colorize(config.getKickMessage("banned-mod").replace("{mods}", String.join(", ", found)));
            player.kickPlayer(msg);
            return;
        }

        // History is written only for players who passed every check, before the state is marked
        // approved.
        modHistory.save(player.getUniqueId(), player.getName(), payload.mods, payload.sentinelVersion);

        state.status = PlayerState.Status.APPROVED;
        state.detectedMods = payload.mods;
        state.sentinelVersion = payload.sentinelVersion;
        sessions.removeSession(player.getUniqueId());

        Log.approved(player.getName(), payload.mods.size());
    }

    /**
     * Every integrity failure kicks with the missing-sentinel message, so the player sees the same
     * text whatever the reason; the reason goes only to the log.
     */
    private void rejectTampered(Player player, PlayerState state, String reason) {
        Log.tampered(player.getName(), reason);
        state.status = PlayerState.Status.REJECTED;
        if (state.timeoutTaskId != -1) Bukkit.getScheduler().cancelTask(state.timeoutTaskId);
        sessions.removeSession(player.getUniqueId());
        if (player.isOnline()) player.kickPlayer(colorize(config.getKickMessage("missing-sentinel")));
    }

    /**
     * Returns true if versionA < versionB.
     * Handles numeric dotted versions like "1.2.0", "2.0".
     */
    private boolean isVersionBelow(String versionA, String versionB) {
        // Parts are compared as integers left to right, with missing parts counted as 0: "1.2"
        // against "1.2.1" compares 0 with 1 in the third place and returns true, while "2.0"
        // against "2" returns false.
        try {
            String[] partsA = versionA.split("\\.");
            String[] partsB = versionB.split("\\.");
            int len = Math.max(partsA.length, partsB.length);
            for (int i = 0; i < len; i++) {
                int a = i < partsA.length ? Integer.parseInt(partsA[i].trim()) : 0;
                int b = i < partsB.length ? Integer.parseInt(partsB[i].trim()) : 0;
                if (a < b) return true;
                if (a > b) return false;
            }
            return false; // equal = not below
        } catch (Exception e) {
            return false; // If we can't parse, let it through
        }
    }

    /**
     * Splits on '|' and then each field at its first '=', so values may contain '=' but not '|';
     * fields without '=' and unknown keys are skipped, and a repeated key overwrites the earlier
     * value. "nonce=x|uuid=y|mods=a,b|hmac=z" yields mods [a, b]. Returns null if nonce, uuid or
     * hmac is absent.
     */
    private ParsedPayload parsePayload(String plaintext) {
        try {
            ParsedPayload p = new ParsedPayload();
            String[] fields = plaintext.split("\\|");
            for (String field : fields) {
                int eq = field.indexOf('=');
                if (eq == -1) continue;
                String key = field.substring(0, eq);
                String val = field.substring(eq + 1);
                switch (key) {
                    case "nonce" -> p.nonce = val;
                    case "sessionId" -> p.sessionId = val;
                    case "uuid" -> p.uuid = val;
                    case "mods" -> {
                        p.rawMods = val;
                        // An empty mods value keeps the empty list instead of the single blank
                        // entry that split would produce.
                        if (!val.isEmpty()) p.mods = new ArrayList<>(Arrays.asList(val.split(",")));
                    }
                    case "hmac" -> p.hmac = val;
                    case "protocolVersion" -> p.protocolVersion = val;
                    case "sentinelVersion" -> p.sentinelVersion = val;
                }
            }
            if (p.nonce == null || p.uuid == null || p.hmac == null) return null;
            return p;
        } catch (Exception e) {
            return null;
        }
    }

    private String colorize(String msg) {
        // Replaces every '&' with the section sign used for Minecraft colour codes, including any
        // literal ampersand in the message.
        return msg.replace("&", "§");
    }

    /**
     * rawMods starts as an empty string and mods as an empty list, so the HMAC string and the size
     * checks work when the payload has no mods field.
     */
    private static class ParsedPayload {
        String nonce, sessionId, uuid, rawMods = "", hmac;
        String protocolVersion = null;   // null if client didn't send one
        String sentinelVersion = null;   // null if client didn't send a version
        List<String> mods = new ArrayList<>();
    }
}
