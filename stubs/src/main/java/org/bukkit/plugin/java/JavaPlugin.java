// Stand-in for Bukkit's JavaPlugin: what a plug-in reaches through it on the stand-in server.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;

public abstract class JavaPlugin {

    private Server server;
    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private FileConfiguration config;

    public final void initialize(Server server, PluginDescriptionFile description, File dataFolder, File file) {
        this.server = server;
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        return false;
    }

    public Logger getLogger() {
        return Logger.getLogger(description.getName());
    }

    public Server getServer() {
        return server;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    /**
     * The plug-in's jar (or class folder) that the server loaded.
     */
    protected File getFile() {
        return file;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /**
     * Reads config.yml from the data folder, with the one inside the plug-in as its defaults.
     */
    public void reloadConfig() {
        try {
            config = new FileConfiguration(getClass().getClassLoader().getResourceAsStream("config.yml"), new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            // Throws on a read failure, unlike Bukkit, which logs the error instead.
            throw new UncheckedIOException(e);
        }
    }

    public void saveConfig() {
        try {
            getConfig().save(new File(dataFolder, "config.yml"));
        } catch (IOException e) {
            // Throws on a write failure, unlike Bukkit, which only logs it.
            throw new UncheckedIOException(e);
        }
    }
}
