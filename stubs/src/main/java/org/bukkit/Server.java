// Stand-in for the Bukkit server and its console: it loads one plug-in, enables it and carries out the
// console lines (join, op, quit, kick, commands typed by a player or the console, stop).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class Server {

    private final File pluginsFolder;
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<Player> online = new CopyOnWriteArrayList<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String node) {
            return true;
        }
    };
    private JavaPlugin plugin;

    public Server(File pluginsFolder) {
        this.pluginsFolder = pluginsFolder;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %5$s%6$s%n");
        Server server = new Server(new File("plugins"));
        server.load(new File(args[0]));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            server.dispatch(line.trim());
        }
        server.stop();
        System.exit(0);
    }

    /**
     * Loads the plug-in from a jar or class folder whose plugin.yml names its main class, and enables it.
     */
    public JavaPlugin load(File file) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            description = new PluginDescriptionFile(in);
        }
        plugin = (JavaPlugin) loader.loadClass(description.getMain()).getDeclaredConstructor().newInstance();
        plugin.initialize(this, description, new File(pluginsFolder, description.getName()), file);
        plugin.onEnable();
        return plugin;
    }

    public void stop() {
        plugin.onDisable();
    }

    /**
     * Carries out one console line.
     */
    public void dispatch(String line) {
        String[] words = line.split(" +");
        Player named = words.length == 2 ? getPlayer(words[1]) : null;
        if (words[0].startsWith("/")) {
            command(console, words, 0);
        } else if (words.length > 1 && words[1].startsWith("/") && getPlayer(words[0]) != null) {
            command(getPlayer(words[0]), words, 1);
        } else if (words.length == 2 && words[0].equals("join")) {
            join(words[1]);
        } else if (words.length == 2 && words[0].equals("op")) {
            ops.add(words[1]);
        } else if (named != null && words[0].equals("kick")) {
            pluginManager.callEvent(new PlayerKickEvent(named));
            quit(named);
        } else if (named != null && words[0].equals("quit")) {
            quit(named);
        } else {
            System.out.println("Unknown line, or no such player online: " + line);
        }
    }

    private void command(CommandSender sender, String[] words, int at) {
        String name = words[at].substring(1);
        // No permission from plugin.yml is tested before onCommand, whereas Bukkit refuses a
        // sender who lacks the command's permission node.
        if (plugin.getDescription().getCommands().containsKey(name)) {
            // The usage string is sent as is, and as "null" when plugin.yml gives none; Bukkit
            // replaces <command> with the label, sends each line separately and sends nothing for
            // an empty usage.
            if (!plugin.onCommand(sender, new Command(name), name, Arrays.copyOfRange(words, at + 1, words.length))) {
                // A command that returns false is followed by its usage from plugin.yml.
                sender.sendMessage(String.valueOf(((Map<?, ?>) plugin.getDescription().getCommands().get(name)).get("usage")));
            }
        } else {
            System.out.println("Unknown command: " + name);
        }
    }

    private void join(String name) {
        Player player = new Player(name, this);
        online.add(player);
        PlayerJoinEvent event = new PlayerJoinEvent(player, name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            for (Player each : online) {
                each.sendMessage(event.getJoinMessage());
            }
        }
    }

    private void quit(Player player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player);
    }

    /**
     * An operator has every node; anyone else has those whose plugin.yml default is true.
     */
    public boolean hasPermission(Player player, String node) {
        // Operators get every node here, whereas Bukkit gives an operator only nodes whose default
        // is true or op.
        return ops.contains(player.getName()) || plugin.getDescription().isTrueByDefault(node);
    }

    public Player getPlayer(String name) {
        for (Player player : online) {
            if (player.getName().equals(name)) {
                return player;
            }
        }
        return null;
    }

    public Collection<Player> getOnlinePlayers() {
        return online;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public File getUpdateFolderFile() {
        // Always the update folder inside the plugins folder; Bukkit takes the name from
        // bukkit.yml.
        return new File(pluginsFolder, "update");
    }
}
