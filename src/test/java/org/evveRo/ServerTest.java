package org.evveRo;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.ClientMod;
import standin.ConsoleServer;
import standin.StandInPlayer;

/** Starts the plug-in on the stand-in server in a temporary directory, as the start command does. */
abstract class ServerTest {
    @TempDir Path dir;
    ConsoleServer server;

    @BeforeEach
    void start() throws Exception {
        restart(true);
    }

    void restart(boolean onlineMode) throws Exception {
        server = new ConsoleServer(dir.toFile(), onlineMode);
        server.start();
    }

    void run(String... lines) {
        for (String line : lines) server.command(line);
    }

    /** Joins, then runs the challenge delay and the tick the client answers on. */
    void joinAndAnswer(String joinLine) {
        run(joinLine);
        server.tick(41);
    }

    boolean printed(String text) {
        return server.out.stream().anyMatch(line -> line.contains(text));
    }

    long count(String text) {
        return server.out.stream().filter(line -> line.contains(text)).count();
    }

    Path data(String file) {
        return dir.resolve("plugins/EvveRo/" + file);
    }

    JsonArray history() throws IOException {
        return JsonParser.parseString(Files.readString(data("mod-history.json"))).getAsJsonArray();
    }

    /** Sets a top-level config.yml key and reloads. */
    void set(String key, String value) throws IOException {
        Files.writeString(data("config.yml"), Files.readString(data("config.yml")).replaceFirst("(?m)^" + key + ":.*$", key + ": " + value));
        run("evvero reload");
    }

    List<String> received(String name) {
        return ((StandInPlayer) Bukkit.getPlayer(name)).client.received;
    }

    JsonObject challenge(String name) {
        List<String> messages = received(name);
        return JsonParser.parseString(messages.get(messages.size() - 1)).getAsJsonObject();
    }

    /** A RESPONSE to the player's last challenge carrying the given payload, sealed as a client does. */
    String response(String name, String payload) throws Exception {
        JsonObject challenge = challenge(name);
        return "{\"type\":\"RESPONSE\",\"sessionId\":\"" + challenge.get("sessionId").getAsString() + "\",\"ciphertext\":\""
                + ClientMod.seal(payload, challenge.get("publicKey").getAsString()) + "\"}";
    }
}
