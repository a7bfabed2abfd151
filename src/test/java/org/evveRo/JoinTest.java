/*
 * Tests the outcomes of a player joining by scripting joins, quits and client messages on the
 * ConsoleServer, advancing its ticks, and checking console lines, client messages and data files.
 * Timings rest on the 40-tick challenge delay and a client that answers on the following tick.
 */
package org.evveRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** What happens to a player who joins, one test for each outcome. */
class JoinTest extends ServerTest {

    @Test
    void enableWritesTheDataFilesAndDisableCancelsPendingTasks() throws Exception {
        // Startup alone writes the defaults: a 15-second timeout, 11 blacklist entries, an empty
        // whitelist and a history file holding an empty array.
        assertTrue(printed("Blacklist: 11 entries  |  Whitelist: 0 entries  |  Timeout: 15s"));
        assertTrue(printed("[EvveRo] Ready"));
        assertTrue(Files.readString(data("config.yml")).contains("challenge-timeout-seconds: 15"));
        assertEquals(11, JsonParser.parseString(Files.readString(data("modblacklist.json"))).getAsJsonObject().getAsJsonArray("blacklist").size());
        assertTrue(Files.readString(data("whitelist.json")).contains("\"whitelist\": []"));
        assertEquals(0, history().size());

        run("join Alice");
        server.stop();
        // Alice's challenge was still waiting on its 40-tick delay, and after the stop 400 ticks
        // print nothing and send her nothing, so disabling cancels it.
        int lines = server.out.size();
        server.tick(400);
        assertEquals(lines, server.out.size());
        assertTrue(received("Alice").isEmpty());
    }

    @Test
    void challengeReachesTheClientAfterTheDelay() {
        run("join Alice");
        // One tick short of the 40-tick delay, which is 2 seconds at 20 ticks per second, nothing
        // has been sent.
        server.tick(39);
        assertTrue(received("Alice").isEmpty());
        server.tick(1);
        JsonObject challenge = challenge("Alice");
        assertEquals("CHALLENGE", challenge.get("type").getAsString());
        assertEquals(16, challenge.get("sessionId").getAsString().length());
        assertEquals(32, challenge.get("nonce").getAsString().length());
        // 44 Base64 characters encode 32 bytes, the key CryptoService.verifyHmac decodes from this
        // secret.
        assertEquals(44, challenge.get("hmacSecret").getAsString().length());
        assertTrue(challenge.get("publicKey").getAsString().length() > 300);
        assertEquals(1, challenge.get("protocolVersion").getAsInt());
    }

    @Test
    void cleanModsAreApprovedAndRecorded() throws Exception {
        joinAndAnswer("join Alice mods=sodium,iris");
        assertTrue(printed("MODS       Alice             (2) sodium, iris"));
        assertTrue(printed("APPROVED   Alice             mods=2"));
        assertFalse(printed("kicked"));
        // An approved join stores the name, the mods in the order reported and the client's
        // Sentinel version, 1.0.0 when the join line names none.
        JsonObject record = history().get(0).getAsJsonObject();
        assertEquals("Alice", record.get("name").getAsString());
        assertEquals("[\"sodium\",\"iris\"]", record.get("mods").toString());
        assertEquals("1.0.0", record.get("sentinelVersion").getAsString());
    }

    @Test
    void bannedModInAnyCaseKicksAndIsNotRecorded() throws Exception {
        // WURST matches the lowercase blacklist entry, is flagged with [!] and named in the kick
        // as the client reported it, and the kicked join is not stored.
        joinAndAnswer("join Bob mods=sodium,WURST");
        assertTrue(printed("MODS       Bob               (2) sodium, [!WURST]"));
        assertTrue(printed("BANNED     Bob               detected=WURST"));
        assertTrue(printed("Bob was kicked: Banned mod(s) installed: WURST remove them to join."));
        assertEquals(0, history().size());
    }

    @Test
    void tooManyModsKickWithTheLimit() throws Exception {
        set("enable-mod-count-limit", "true");
        set("max-mod-count", "1");
        joinAndAnswer("join Bob mods=sodium,iris");
        assertTrue(printed("Bob was kicked: Too many mods installed. Maximum allowed: 1"));
    }

    @Test
    void outdatedClientIsKickedWithTheRequiredVersion() throws Exception {
        set("min-sentinel-version", "\"1.2.0\"");
        // 1.1.9 falls below the minimum 1.2.0, so the kick names the required version.
        joinAndAnswer("join Bob sentinel=1.1.9");
        assertTrue(printed("Outdated Sentinel for Bob"));
        assertTrue(printed("Bob was kicked: Your Sentinel mod is outdated. Please update to v1.2.0."));
    }

    @Test
    void otherProtocolIsKicked() {
        joinAndAnswer("join Bob protocol=2");
        assertTrue(printed("Protocol mismatch for Bob"));
        assertTrue(printed("Bob was kicked: Sentinel version mismatch. Please update your Sentinel mod."));
    }

    @Test
    void tamperedResponseIsKicked() {
        run("join Carol vanilla");
        server.tick(40);
        // A hand-written RESPONSE with the wrong sessionId is logged as tampering, while the
        // player sees only the generic message.
        run("send Carol {\"type\":\"RESPONSE\",\"sessionId\":\"x\",\"ciphertext\":\"AAAA\"}");
        assertTrue(printed("TAMPERED   Carol             reason=session ID mismatch"));
        assertTrue(printed("Carol was kicked: Sentinel mod is required to join this server."));
    }

    @Test
    void offlineModeWarnsOfAnotherUuidAndApproves() throws Exception {
        set("offline-mode", "true");
        joinAndAnswer("join Dave uuid=00000000-0000-0000-0000-000000000001 mods=sodium");
        assertTrue(printed("UUID mismatch for Dave"));
        assertTrue(printed("client=00000000-0000-0000-0000-000000000001"));
        assertTrue(printed("APPROVED   Dave"));
    }

    @Test
    void noAnswerTimesOut() {
        run("join Carol vanilla");
        // The 15-second window counts from the challenge at tick 40: 40 + 15 × 20 − 1 = 339 ticks
        // print no timeout, and the 340th does.
        server.tick(40 + 15 * 20 - 1);
        assertFalse(printed("TIMEOUT"));
        server.tick(1);
        assertTrue(printed("TIMEOUT    Carol             no response within window"));
        assertTrue(printed("Carol was kicked: Verification timed out. Please install the Sentinel mod."));
    }

    @Test
    void whitelistedPlayerWithBannedModIsRecordedNotKicked() throws Exception {
        // Alice joins once so her name can be whitelisted while she is offline.
        run("join Alice vanilla", "quit Alice", "evvero whitelist add Alice");
        joinAndAnswer("join Alice mods=wurst");
        assertTrue(printed("WHITELIST  Alice             verification bypassed"));
        assertFalse(printed("kicked"));
        assertEquals("[\"wurst\"]", history().get(0).getAsJsonObject().get("mods").toString());
    }

    @Test
    void bedrockPlayerIsNotChallenged() {
        run("join Steve bedrock");
        // Well past the delay and the timeout, the Bedrock player has received nothing and is not
        // kicked.
        server.tick(400);
        assertTrue(printed("BEDROCK    Steve             Floodgate player bypassed"));
        assertTrue(received("Steve").isEmpty());
        assertFalse(printed("kicked"));
    }

    @Test
    void opGetsTheStatusLineTwoSecondsAfterJoining() {
        run("join Bob vanilla");
        server.tick(40);
        run("join Admin op vanilla");
        server.tick(39);
        assertFalse(printed("[Admin]"));
        server.tick(1);
        assertTrue(printed("[Admin] [EvveRo] v1.0.0 is running. Blacklist: 11 | Whitelist: 0 | Pending: 1 | Protocol: 1"));
    }

    @Test
    void quittingBeforeAnsweringLeavesNoTimeout() {
        run("join Carol vanilla");
        server.tick(40);
        run("quit Carol");
        // Quitting after the challenge but before answering leaves nothing to fire when the
        // 15-second window would have ended.
        server.tick(400);
        assertFalse(printed("TIMEOUT"));
        assertFalse(printed("kicked"));
    }
}
