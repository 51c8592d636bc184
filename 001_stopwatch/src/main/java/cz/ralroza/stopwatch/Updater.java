package cz.ralroza.stopwatch;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;

import org.bukkit.plugin.java.JavaPlugin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Looks up the plugin's files on BukkitDev and, in DEFAULT mode, downloads a newer one into the
 * server's update folder. The whole check runs in the constructor, so callers run it off the main
 * thread.
 */
public class Updater {

    public enum UpdateType {
        DEFAULT, NO_DOWNLOAD
    }

    public enum UpdateResult {
        SUCCESS, NO_UPDATE, UPDATE_AVAILABLE, FAIL
    }

    /**
     * The servermods files API; the system property stopwatch.update-url points the check elsewhere.
     */
    static final String FILES_URL = "https://api.curseforge.com/servermods/files";
    /**
     * Static, so it keeps the name from the latest check by any instance. It is set before the
     * version comparison, so a check that finds no update still sets it.
     */
    private static String latestName;
    private UpdateResult result;

    public Updater(JavaPlugin plugin, int id, File file, UpdateType type, boolean announce) {
        try (Reader listing = new InputStreamReader(new URL(System.getProperty("stopwatch.update-url", FILES_URL) + "?projectIds=" + id).openStream(), StandardCharsets.UTF_8)) {
            // The list is oldest first, so the last entry is the newest file.
            JsonArray files = new Gson().fromJson(listing, JsonArray.class);
            // An empty list counts as no update, not as a failure.
            if (files.size() == 0) {
                result = UpdateResult.NO_UPDATE;
                return;
            }
            JsonObject latest = files.get(files.size() - 1).getAsJsonObject();
            latestName = latest.get("name").getAsString();
            // The version is the text after the last " v", so "Stopwatch Timer v0.4" gives "0.4".
            // A non-numeric part makes parseInt throw, which ends as FAIL.
            if (!isNewer(latestName.substring(latestName.lastIndexOf(" v") + 2), plugin.getDescription().getVersion())) {
                result = UpdateResult.NO_UPDATE;
            } else if (type == UpdateType.NO_DOWNLOAD) {
                result = UpdateResult.UPDATE_AVAILABLE;
            } else {
                if (announce) plugin.getLogger().log(Level.INFO, "Downloading {0}", latestName);
                File folder = plugin.getServer().getUpdateFolderFile();
                folder.mkdirs();
                try (InputStream in = new URL(latest.get("downloadUrl").getAsString()).openStream()) {
                    // The download keeps the given file's name and replaces any earlier download
                    // there.
                    Files.copy(in, new File(folder, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                result = UpdateResult.SUCCESS;
            }
        } catch (IOException | RuntimeException e) {
            result = UpdateResult.FAIL;
            if (announce) plugin.getLogger().log(Level.WARNING, "Update check failed", e);
        }
    }

    /**
     * Compares dotted versions number by number, so 0.10 is newer than 0.9.
     */
    private static boolean isNewer(String latest, String current) {
        // Missing parts count as 0, so 0.3 equals 0.3.0. Comparing 0.2.9 with 0.3 stops at 2 < 3
        // and gives false.
        String[] l = latest.split("\\."), c = current.split("\\.");
        for (int i = 0; i < Math.max(l.length, c.length); i++) {
            int a = i < l.length ? Integer.parseInt(l[i]) : 0, b = i < c.length ? Integer.parseInt(c[i]) : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    public UpdateResult getResult() {
        return result;
    }

    public static String getLatestName() {
        return latestName;
    }
}
