/*
 * Tests edge rules of the join checks and commands by driving the ConsoleServer from ServerTest.
 * Client answers are typed raw or built with ServerTest.response, which seals a chosen payload
 * with the public key of the player's last challenge, so one field can be broken at a time. Some
 * cases stop the server, edit its data files and restart on the same folder to test what is read
 * back.
 */
package org.evveRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** The rules the join checks and commands rest on, each case a different path. */
class RulesTest extends ServerTest {

    /**
     * Builds one client message from the player's name, the nonce of that player's last challenge
     * and the player's UUID.
     */
    private interface Message { String build(String name, String nonce, String uuid) throws Exception; }

    @Test
    void eachTamperReasonIsLoggedAndKicks() throws Exception {
        Map<String, Message> cases = new LinkedHashMap<>();
        cases.put("malformed JSON", (name, nonce, uuid) -> "{not json");
        cases.put("session ID mismatch", (name, nonce, uuid) -> "{\"type\":\"RESPONSE\",\"ciphertext\":\"AAAA\"}");
        cases.put("missing ciphertext", (name, nonce, uuid) -> response(name, "").replaceFirst(",\"ciphertext\":\"[^\"]*\"", ""));
        cases.put("decryption failed", (name, nonce, uuid) -> response(name, "").replaceFirst("\"ciphertext\":\"[^\"]*\"", "\"ciphertext\":\"AAAA\""));
        cases.put("invalid payload format", (name, nonce, uuid) -> response(name, "nonce=" + nonce + "|uuid=" + uuid + "|mods="));
        // Carries no mods field, yet the reason logged is the nonce mismatch.
        cases.put("nonce mismatch", (name, nonce, uuid) -> response(name, "nonce=x|uuid=" + uuid + "|hmac=x"));
        cases.put("UUID mismatch", (name, nonce, uuid) -> response(name, "nonce=" + nonce + "|uuid=" + new UUID(1, 1) + "|hmac=x"));
        cases.put("HMAC verification failed", (name, nonce, uuid) -> response(name, "nonce=" + nonce + "|uuid=" + uuid + "|mods=|hmac=AAAA"));
        int i = 0;
        for (Map.Entry<String, Message> c : cases.entrySet()) {
            // A fresh player per case, Player0 to Player7, keeps each kick separate, and the case
            // name serves as the assertion message.
            String name = "Player" + i++;
            run("join " + name);
            server.tick(40);
            String uuid = Bukkit.getPlayer(name).getUniqueId().toString();
            run("send " + name + " " + c.getValue().build(name, challenge(name).get("nonce").getAsString(), uuid));
            assertTrue(printed(name + "           reason=" + c.getKey()), c.getKey());
            assertTrue(printed(name + " was kicked: Sentinel mod is required"), c.getKey());
        }
        // No approval appears even on the tick the last client would answer, since every player
        // was kicked.
        server.tick(1);
        assertFalse(printed("APPROVED"));
    }

    @Test
    void otherMessageTypesAndResponsesAfterTheSessionAreIgnored() {
        run("join Alice");
        server.tick(40);
        // An unknown type is ignored, so Alice's own client answer on the next tick is approved.
        run("send Alice {\"type\":\"PING\"}");
        server.tick(1);
        assertTrue(printed("APPROVED   Alice"));
        // After approval, a RESPONSE with a wrong sessionId is ignored rather than treated as
        // tampering.
        run("send Alice {\"type\":\"RESPONSE\",\"sessionId\":\"x\"}");
        assertFalse(printed("TAMPERED"));
        assertFalse(printed("kicked"));
    }

    @Test
    void versionComparison() throws Exception {
        // Each pair is {minimum, client}, and all pass: 1.2 meets 1.2.0, and 1.10 beats 1.9, so
        // parts compare as numbers. Non-numeric, negative and empty client versions are not
        // kicked.
        String[][] allowed = {{"1.2.0", "1.2"}, {"1.9", "1.10"}, {"1.0.0", "beta"}, {"0.0.0", "-1"}, {"9.0", ""}};
        for (int i = 0; i < allowed.length; i++) {
            set("min-sentinel-version", "\"" + allowed[i][0] + "\"");
            joinAndAnswer("join Player" + i + " sentinel=" + allowed[i][1]);
            assertTrue(printed("APPROVED   Player" + i), String.join(" vs ", allowed[i]));
        }
        assertFalse(printed("kicked"));
    }

    @Test
    void emptyModsFieldCountsAsNoMods() throws Exception {
        set("enable-mod-count-limit", "true");
        set("max-mod-count", "0");
        // An empty mods= field counts as zero mods, so even a maximum of 0 approves.
        joinAndAnswer("join Alice mods=");
        assertTrue(printed("MODS       Alice             (none reported)"));
        assertTrue(printed("APPROVED   Alice             mods=0"));
    }

    @Test
    void kickMessageFromTheFileWinsAndMissingOnesFallBack() throws Exception {
        // The banned-mod message is replaced with one carrying the &4 color code, and the timeout
        // line is deleted.
        String config = Files.readString(data("config.yml"))
                .replaceFirst("(?m)^  banned-mod:.*$", "  banned-mod: \"&4No {mods} here\"")
                .replaceFirst("(?m)^  timeout:.*\\n", "");
        Files.writeString(data("config.yml"), config);
        set("challenge-timeout-seconds", "1");
        joinAndAnswer("join Bob mods=wurst");
        assertTrue(printed("Bob was kicked: No wurst here"));
        run("join Carol vanilla");
        // With a 1-second timeout, the kick comes 20 ticks after the challenge, using the default
        // text since the file's line is gone.
        server.tick(40 + 20);
        assertTrue(printed("Carol was kicked: Verification timed out. Please install the Sentinel mod."));
    }

    @Test
    void modHistoryIsReadBackAfterRestartAndAMissingVersionReadsUnknown() throws Exception {
        joinAndAnswer("join Alice mods=sodium");
        run("quit Alice");
        server.stop();
        JsonArray records = history();
        records.get(0).getAsJsonObject().remove("sentinelVersion");
        Files.writeString(data("mod-history.json"), records.toString());
        restart(true);
        run("join Alice vanilla", "evvero version", "evvero mods Alice");
        // The version and the mod count of 1 come from the record read back, since Alice's vanilla
        // client never answers.
        assertTrue(printed("Alice — Sentinel unknown"));
        assertTrue(printed("Total: 1 mods"));
    }

    @Test
    void unreadableDataFilesAreKeptAsideAndTheBlacklistFallsBackToItsDefaults() throws Exception {
        joinAndAnswer("join Alice mods=sodium");
        server.stop();
        Map<String, String> cut = new LinkedHashMap<>();
        for (String file : new String[] {"modblacklist.json", "whitelist.json", "mod-history.json"}) {
            String text = Files.readString(data(file));
            cut.put(file, text.substring(0, text.length() - 1));
            Files.writeString(data(file), cut.get(file));
        }
        restart(true);
        joinAndAnswer("join Bob mods=wurst");
        assertTrue(printed("Bob was kicked"));
        for (String file : cut.keySet()) {
            // Each broken file was renamed aside exactly once, with its content unchanged.
            File[] kept = data("").toFile().listFiles((folder, name) -> name.startsWith(file + ".broken-"));
            assertEquals(1, kept.length, file);
            assertEquals(cut.get(file), Files.readString(kept[0].toPath()));
        }
    }

    @Test
    void whitelistingANameThatNeverJoinedDependsOnOnlineMode() throws Exception {
        // Zedd is online, and is not to be taken for Zed.
        run("join Zedd", "evvero whitelist add Zed");
        // In online mode a name that never joined is not found, and the online Zedd, whose name
        // begins with Zed, is not used.
        assertTrue(printed("Player not found: Zed"));
        server.stop();
        restart(false);
        run("join Zedd", "evvero whitelist add Zed");
        assertTrue(printed("Added Zed to the whitelist."));
        // In offline mode, the UUID is the name-based one made from OfflinePlayer: and the name.
        UUID offline = UUID.nameUUIDFromBytes("OfflinePlayer:Zed".getBytes(StandardCharsets.UTF_8));
        assertTrue(Files.readString(data("whitelist.json")).contains(offline.toString()));
        run("evvero whitelist remove Zed");
        assertFalse(printed("Zed is online"));
    }
}
