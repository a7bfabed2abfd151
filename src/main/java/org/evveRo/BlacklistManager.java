/*
 * Keeps an in-memory, case-insensitive set of banned mod IDs, backed by modblacklist.json in the
 * plugin's data folder. Every ID is lowercased when stored and when looked up, so the file, add,
 * remove and isBanned all agree regardless of case. Each change that alters the set is written
 * straight back to disk. load rebuilds the set from the file and seeds the default list when no
 * file exists yet.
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
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BlacklistManager {

    private final File file;
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Set<String> banned = new HashSet<>();

    public BlacklistManager(File dataFolder) {
        this.file = new File(dataFolder, "modblacklist.json");
        load();
    }

    public void load() {
        banned.clear();
        // With no file, the default IDs are put into the already cleared set and saved, so later
        // loads read them from disk.
        if (!file.exists()) { writeDefaults(); return; }
        try (Reader r = new FileReader(file)) {
            // A parse error, a root that is not an object, or a non-string entry throws and
            // reaches the catch below. A missing "blacklist" key leaves the set empty.
            JsonObject obj = JsonParser.parseReader(r).getAsJsonObject();
            JsonArray arr = obj.getAsJsonArray("blacklist");
            if (arr != null) for (JsonElement el : arr) banned.add(el.getAsString().toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
            // The unreadable file is moved aside, and the defaults are loaded as for a missing file.
            File broken = new File(file.getPath() + ".broken-" + System.currentTimeMillis());
            if (file.renameTo(broken)) {
                Log.warn(file.getName() + " could not be read; kept as " + broken.getName() + ", defaults loaded");
                // The rename means the file no longer exists, so this recursive call takes the
                // writeDefaults path. If the rename fails, the set keeps only the entries added
                // before the error, possibly none.
                load();
            }
        }
    }

    public void save() {
        try (Writer w = new FileWriter(file)) {
            JsonObject obj = new JsonObject();
            obj.addProperty("_info", "Mod IDs listed here will be rejected on join. Case-insensitive.");
            JsonArray arr = new JsonArray();
            // Sorting keeps the file order stable between saves. load ignores the "_info" key.
            banned.stream().sorted().forEach(arr::add);
            obj.add("blacklist", arr);
            gson.toJson(obj, w);
        } catch (IOException e) { e.printStackTrace(); }
    }

    private void writeDefaults() {
        banned.addAll(Arrays.asList(
                "meteor-client", "wurst", "thunderhack", "freecam", "baritone",
                "impact", "liquidbounce", "sigma", "wolfram", "aristois",
                "marlows-crystal-optimizer"
        ));
        save();
    }

    public boolean add(String modId) {
        // HashSet.add returns false for an ID already present, so the file is written only on a
        // real change.
        boolean added = banned.add(modId.toLowerCase());
        if (added) save();
        return added;
    }

    public boolean remove(String modId) {
        boolean removed = banned.remove(modId.toLowerCase());
        if (removed) save();
        return removed;
    }

    public boolean isBanned(String modId) {
        return banned.contains(modId.toLowerCase());
    }

    /** Returns the subset of the given mod IDs that are on the blacklist. */
    public List<String> findBanned(List<String> mods) {
        List<String> found = new ArrayList<>();
        // Matching ignores case, but the result keeps the caller's spelling and order. A banned ID
        // that appears twice in the input appears twice in the result.
        for (String mod : mods) if (isBanned(mod)) found.add(mod);
        return found;
    }

    public Set<String> getAll() {
        // The view is read-only, but later load, add and remove calls show through it.
        return Collections.unmodifiableSet(banned);
    }
}
