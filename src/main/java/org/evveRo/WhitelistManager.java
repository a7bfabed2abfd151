/*
 * Keeps an insertion-ordered map from UUID to the name each player was added under. The map is
 * read from whitelist.json in the data folder on construction or reload, and written back whole
 * after each add or remove that changes it. A missing file is created holding an empty list. When
 * reading fails part-way, the entries read so far stay in the map, and the file is renamed aside
 * with a .broken- suffix and the current time in milliseconds.
 */
package org.evveRo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Players whose join scan is recorded without enforcement, by UUID with the name they were added
 * under, mirrored to whitelist.json.
 */
public class WhitelistManager {

    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Map<UUID, String> players = new LinkedHashMap<>();

    public WhitelistManager(File dataFolder) {
        this.file = new File(dataFolder, "whitelist.json");
        load();
    }

    public void load() {
        players.clear();
        // The map was just cleared, so this writes an empty whitelist array.
        if (!file.exists()) { save(); return; }
        try (Reader r = new FileReader(file)) {
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            JsonArray arr = obj.getAsJsonArray("whitelist");
            // A file with no whitelist array loads as empty, and a repeated UUID keeps the later
            // name.
            if (arr != null) for (JsonElement el : arr) {
                JsonObject entry = el.getAsJsonObject();
                // A missing uuid or name, or a malformed UUID, throws, and the whole file is set
                // aside below.
                players.put(UUID.fromString(entry.get("uuid").getAsString()), entry.get("name").getAsString());
            }
        } catch (Exception e) {
            e.printStackTrace();
            File broken = new File(file.getPath() + ".broken-" + System.currentTimeMillis());
            // When the rename fails, the file stays in place and no warning is logged.
            if (file.renameTo(broken)) Log.warn(file.getName() + " could not be read in full; kept as " + broken.getName());
        }
    }

    private void save() {
        try (Writer w = new FileWriter(file)) {
            JsonObject obj = new JsonObject();
            obj.addProperty("_info", "Players listed here are scanned on join but never kicked.");
            JsonArray arr = new JsonArray();
            players.forEach((uuid, name) -> {
                JsonObject entry = new JsonObject();
                entry.addProperty("uuid", uuid.toString());
                entry.addProperty("name", name);
                arr.add(entry);
            });
            obj.add("whitelist", arr);
            gson.toJson(obj, w);
        } catch (IOException e) { e.printStackTrace(); }
    }

    public boolean add(UUID uuid, String name) {
        // An existing UUID keeps its first name, and the file is not rewritten.
        if (players.containsKey(uuid)) return false;
        players.put(uuid, name);
        save();
        return true;
    }

    public boolean remove(UUID uuid) {
        boolean removed = players.remove(uuid) != null;
        if (removed) save();
        return removed;
    }

    public boolean isWhitelisted(UUID uuid) {
        return players.containsKey(uuid);
    }

    public Map<UUID, String> getAll() {
        // Read-only view that still shows later adds and removes.
        return Collections.unmodifiableMap(players);
    }
}
