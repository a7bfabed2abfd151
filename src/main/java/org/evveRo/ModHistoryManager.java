/*
 * Keeps the most recent reported mod list for each player UUID in memory and mirrors it to
 * mod-history.json as a pretty-printed JSON array. The constructor loads the file at once. Each
 * save replaces that player's record with a fresh timestamp and rewrites the whole file from the
 * map. Entries without a sentinelVersion load as "unknown", while the other four fields are
 * required.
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
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ModHistoryManager {

    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Insertion-ordered. Replacing an existing UUID keeps its first position, so the file lists
     * players in first-seen order, not last-seen order.
     */
    private final Map<UUID, PlayerModRecord> history = new LinkedHashMap<>();

    /**
     * Immutable snapshot of one player's latest report.
     */
    public static class PlayerModRecord {
        public final UUID         uuid;
        public final String       playerName;
        public final List<String> mods;
        public final String       sentinelVersion;
        public final long         lastSeen;

        public PlayerModRecord(UUID uuid, String playerName, List<String> mods, String sentinelVersion, long lastSeen) {
            this.uuid            = uuid;
            this.playerName      = playerName;
            // The list is copied before wrapping, so later changes to the caller's list do not
            // reach the record.
            this.mods            = Collections.unmodifiableList(new ArrayList<>(mods));
            // A null version becomes "unknown", the same value load uses for entries that lack the
            // field.
            this.sentinelVersion = sentinelVersion != null ? sentinelVersion : "unknown";
            this.lastSeen        = lastSeen;
        }
    }

    public ModHistoryManager(File dataFolder) {
        this.file = new File(dataFolder, "mod-history.json");
        load();
    }

    public void save(UUID uuid, String playerName, List<String> mods, String sentinelVersion) {
        history.put(uuid, new PlayerModRecord(uuid, playerName, mods, sentinelVersion, System.currentTimeMillis()));
        // Every save rewrites the full file, so write cost grows with the number of stored
        // players.
        persist();
    }

    public PlayerModRecord get(UUID uuid) {
        return history.get(uuid);
    }

    public Collection<PlayerModRecord> getAll() {
        // Read-only but live view; it reflects saves made after it was returned.
        return Collections.unmodifiableCollection(history.values());
    }

    public void load() {
        // Cleared first so a reload replaces the in-memory records rather than merging with them.
        history.clear();
        // A missing file is created at once holding an empty array.
        if (!file.exists()) { persist(); return; }
        try (Reader r = new FileReader(file)) {
            // A malformed entry ends the load early. Records read before it stay in memory; the
            // file is moved aside below, so the next save does not write over the rest.
            JsonArray arr = JsonParser.parseReader(r).getAsJsonArray();
            for (JsonElement el : arr) {
                JsonObject obj = el.getAsJsonObject();
                // uuid, name, lastSeen and mods are required; obj.get returns null for an absent
                // key, so the call on it throws.
                UUID   uuid           = UUID.fromString(obj.get("uuid").getAsString());
                String name           = obj.get("name").getAsString();
                long   lastSeen       = obj.get("lastSeen").getAsLong();
                String sentinelVersion = obj.has("sentinelVersion") ? obj.get("sentinelVersion").getAsString() : "unknown";
                List<String> mods     = new ArrayList<>();
                for (JsonElement m : obj.get("mods").getAsJsonArray())
                    mods.add(m.getAsString());
                history.put(uuid, new PlayerModRecord(uuid, name, mods, sentinelVersion, lastSeen));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The timestamp suffix keeps each moved-aside file distinct across repeated failures;
            // the warning is logged only if the rename succeeds.
            File broken = new File(file.getPath() + ".broken-" + System.currentTimeMillis());
            if (file.renameTo(broken)) Log.warn(file.getName() + " could not be read in full; kept as " + broken.getName());
        }
    }

    private void persist() {
        // FileWriter truncates the file before the array is written; an IOException is printed and
        // the in-memory map stays unchanged.
        try (Writer w = new FileWriter(file)) {
            JsonArray arr = new JsonArray();
            history.forEach((uuid, rec) -> {
                JsonObject obj = new JsonObject();
                obj.addProperty("uuid",           uuid.toString());
                obj.addProperty("name",           rec.playerName);
                obj.addProperty("sentinelVersion", rec.sentinelVersion);
                obj.addProperty("lastSeen",        rec.lastSeen);
                JsonArray modsArr = new JsonArray();
                rec.mods.forEach(modsArr::add);
                obj.add("mods", modsArr);
                arr.add(obj);
            });
            gson.toJson(arr, w);
        } catch (IOException e) { e.printStackTrace(); }
    }
}
