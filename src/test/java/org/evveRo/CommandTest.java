/*
 * Tests each /evvero subcommand by feeding text lines to the ConsoleServer from ServerTest. It
 * then checks the console lines printed, the messages a client received and the JSON files in the
 * data folder.
 */
package org.evveRo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.Test;

/** One test for each /evvero subcommand, typed at the console or by a player. */
class CommandTest extends ServerTest {

    @Test
    void blacklistAddRemoveListIsSaved() throws Exception {
        // The second add differs only in case and is refused, and the file holds the lowercase
        // name, so blacklist names match without regard to case.
        run("evvero blacklist add Foo", "evvero blacklist add foo");
        assertTrue(printed("Added Foo to the blacklist."));
        assertTrue(printed("foo is already blacklisted."));
        assertTrue(Files.readString(data("modblacklist.json")).contains("\"foo\""));
        run("evvero blacklist list");
        // 12 is the 11 default entries plus foo, which is listed between baritone and freecam in
        // alphabetical order.
        assertTrue(printed("Banned mods (12):"));
        assertTrue(printed("  aristois, baritone, foo, freecam"));
        // Removal also ignores case, and the reply echoes the name as typed.
        run("evvero blacklist remove FOO", "evvero blacklist remove foo");
        assertTrue(printed("Removed FOO from the blacklist."));
        assertTrue(printed("foo was not in the blacklist."));
        assertFalse(Files.readString(data("modblacklist.json")).contains("\"foo\""));
    }

    @Test
    void whitelistAddRemoveListSurvivesRestartAndRechallenges() throws Exception {
        // Alice joins before being added so her name resolves to a UUID, and the lowercase repeat
        // is refused.
        run("join Alice mods=sodium", "evvero whitelist add Alice", "evvero whitelist add alice");
        assertTrue(printed("Added Alice to the whitelist."));
        assertTrue(printed("alice is already whitelisted."));
        String uuid = Bukkit.getPlayer("Alice").getUniqueId().toString();
        assertTrue(Files.readString(data("whitelist.json")).contains("\"uuid\": \"" + uuid + "\""));
        server.tick(41);

        server.stop();
        // The new server reads the same temporary folder, so the list shown comes from
        // whitelist.json.
        restart(true);
        run("evvero whitelist list");
        assertTrue(printed("Whitelisted players (1):"));
        assertTrue(printed("  Alice"));

        joinAndAnswer("join Alice mods=sodium");
        run("evvero whitelist remove Alice");
        assertTrue(printed("Alice is online — verification challenge sent."));
        // Removing an online player re-challenges at once: the two messages are the rejoin
        // challenge and this one. Her answer on the next tick is approved because she is no longer
        // listed.
        assertEquals(2, received("Alice").size());
        server.tick(1);
        assertTrue(printed("APPROVED   Alice"));
        run("evvero whitelist remove Alice");
        assertTrue(printed("Alice was not whitelisted."));
        assertTrue(Files.readString(data("whitelist.json")).contains("\"whitelist\": []"));
    }

    @Test
    void reloadReadsEditedFiles() throws Exception {
        // Replaces the 11 defaults with the single entry Sodium, and set's reload picks up this
        // edit too.
        Files.writeString(data("modblacklist.json"), "{\"blacklist\": [\"Sodium\"]}");
        set("min-sentinel-version", "\"2.0.0\"");
        assertTrue(printed("Config reloaded by CONSOLE"));
        run("evvero version");
        assertTrue(printed("Min Sentinel ver  2.0.0"));
        // The client reports sodium in lowercase yet is kicked, and 2.0.0 meets the new minimum.
        joinAndAnswer("join Bob mods=sodium sentinel=2.0.0");
        assertTrue(printed("Bob was kicked: Banned mod(s) installed: sodium"));
    }

    @Test
    void checkRechallengesButSkipsWhitelisted() {
        joinAndAnswer("join Alice mods=sodium");
        run("evvero check Alice");
        assertTrue(printed("Verification challenge re-sent to Alice."));
        server.tick(1);
        assertEquals(2, count("APPROVED   Alice"));
        run("evvero whitelist add Alice", "evvero check Alice", "evvero check Nobody");
        assertTrue(printed("Alice is whitelisted — skipping verification."));
        assertTrue(printed("Nobody is not online."));
        // Still two messages, so neither the skipped check nor the unknown name sent a challenge.
        assertEquals(2, received("Alice").size());
    }

    @Test
    void modsShowsThePlayerAfterTheyLeft() {
        joinAndAnswer("join Alice mods=sodium,iris");
        // iris is banned only after Alice left, yet her stored listing flags it, so the current
        // blacklist is applied.
        run("quit Alice", "evvero blacklist add iris", "evvero mods Alice", "evvero mods Nobody");
        assertTrue(printed("--- Mod List: Alice (just now) ---"));
        assertTrue(printed("Total: 2 mods"));
        assertTrue(printed("Banned mods detected (1):"));
        assertTrue(printed("  sodium, iris"));
        assertTrue(printed("Player not found: Nobody"));
    }

    @Test
    void statusCountsOnlineAndPendingPlayers() {
        joinAndAnswer("join Alice");
        // Carol's vanilla client never answers, so after the 40-tick delay her challenge stays
        // pending.
        run("join Carol vanilla");
        server.tick(40);
        run("evvero status");
        assertTrue(printed("Online players    2"));
        assertTrue(printed("Pending verify    1"));
        assertTrue(printed("Blacklist entries 11"));
        assertTrue(printed("Whitelist entries 0"));
    }

    @Test
    void versionListsOnlinePlayersClientVersions() {
        joinAndAnswer("join Alice sentinel=1.3.0");
        run("evvero version");
        assertTrue(printed("Alice — Sentinel 1.3.0"));
        run("quit Alice", "evvero version");
        assertTrue(printed("No verified players currently online."));
    }

    @Test
    void helpForNoOrUnknownSubcommandAndRefusalWithoutPermission() {
        run("evvero", "evvero nope");
        assertEquals(2, count("EvveRo Commands:"));
        // op grants Admin the permission Bob lacks; as runs a command as that player, whose
        // replies print prefixed with the bracketed name.
        run("join Bob vanilla", "join Admin op vanilla", "as Bob evvero status", "as Admin evvero status");
        assertTrue(printed("[Bob] You do not have permission to use this command."));
        assertFalse(printed("[Bob] EvveRo Status"));
        assertTrue(printed("[Admin] EvveRo Status"));
    }

    @Test
    void tabCompletesSubcommandsActionsAndNamesOnlyWithPermission() {
        // The trailing space leaves an empty last argument, so all three actions are offered, and
        // a matches Alice regardless of case.
        run("join Alice vanilla", "join Bob vanilla", "tab evvero b", "tab evvero whitelist ", "tab evvero mods a");
        assertTrue(printed("Completions: blacklist"));
        assertTrue(printed("Completions: add, remove, list"));
        assertTrue(printed("Completions: Alice"));
        // A player without the permission gets no completions at all.
        assertEquals(List.of(), server.complete(Bukkit.getPlayer("Bob"), "evvero "));
    }
}
