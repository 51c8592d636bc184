/*
 * Runs a chat stopwatch as a Bukkit plugin: onCommand parses /stopwatch subcommands, checks a
 * permission for each, and starts or stops a MyTask on a java.util.Timer. The task ticks once a
 * second on the timer thread. It builds a coloured h/m/s string from three config keys into the
 * shared message field and sends it either to the starting player or, in broadcast mode, to
 * everyone online. The command thread and the timer thread share stop, message and Broadcast,
 * which is why those fields are volatile. Update checks run on Bukkit's async scheduler and set
 * the static Update flag that PlayerListener reads on join.
 */
package cz.ralroza.stopwatch;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class MainActivity extends JavaPlugin implements Listener {

    /**
     * The Timer thread, replaced at each stop; each start schedules a new MyTask on it, which runs
     * off the main server thread.
     */
    Timer time = new Timer("Printer");
    /**
     * Set to the last player who ran any command, so replies go to whoever typed most recently; a
     * running MyTask keeps the player who started it.
     */
    Player player;
    /**
     * True while no stopwatch is running; start only goes ahead when it is true, and stop sets it
     * back. It is volatile because MyTask reads it on the timer thread.
     */
    volatile Boolean stop = true;
    /**
     * Latest formatted elapsed time, written by MyTask on each tick and read by the stop branch
     * for the finish message; volatile so the command thread sees the timer thread's write.
     */
    volatile String message;
    /**
     * Prepended to most replies; it begins with a blue colour code, so text after it is blue
     * unless recoloured.
     */
    String prefix = ChatColor.BLUE + "[Stopwatch] ";
    /**
     * Reset to true at the start of each command; any denied subcommand sets it false and the
     * denial message is sent at the end of onCommand.
     */
    Boolean Perm = true;
    /**
     * True while a stopwatch started with "start broadcast" runs; it sends MyTask ticks and the
     * finish message to every online player, and stop clears it.
     */
    volatile Boolean Broadcast = false;
    /**
     * Set from async update threads when a newer version is found or installed; static so
     * PlayerListener can read it through getUpdate without a plugin reference.
     */
    public static Boolean Update = false;
    public String verse = "0";
    /**
     * The same instance is registered in onEnable, so its join, quit and kick handlers receive
     * events.
     */
    public final PlayerListener listener = new PlayerListener(); //Zpřístupní Listener objektu plugin

    @Override
    public void onEnable() {
        getLogger().info("Plugin Stopwatch by stopwatchdev is Enable!");
        // copyDefaults(true) followed by saveConfig merges the bundled default values into the
        // loaded config and writes them back, so keys such as the colour settings exist in the
        // file.
        this.getConfig().options().copyDefaults(true);
        saveConfig();
        getServer().getPluginManager().registerEvents(listener, this);
        getServer().getPluginManager().registerEvents(this, this);
        // The async version check only starts when the update-checker key is true.
        if (getConfig().getBoolean("update-checker") == true) {
            checkUpdate();
        }
    }

    /**
     * Runs the check on a Bukkit async worker so the server thread does not wait on it;
     * NO_DOWNLOAD is passed, and only UPDATE_AVAILABLE and NO_UPDATE are logged, while any other
     * result passes silently.
     */
    protected void checkUpdate() {
        // Held as finals so the anonymous Runnable can capture them and read them on another
        // thread after checkUpdate returns.
        final MainActivity plugin = this;
        final File file = this.getFile();
        final Updater.UpdateType updateType = Updater.UpdateType.NO_DOWNLOAD;
        this.getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
            @Override
            public void run() {
                final Updater updater = new Updater(plugin, 70033, file, updateType, false);
                if (updater.getResult() == Updater.UpdateResult.UPDATE_AVAILABLE) {
                    getLogger().log(Level.INFO, "Here is version {0}, please update it!", Updater.getLatestName());
                    Update = true;
                } else if (updater.getResult() == Updater.UpdateResult.NO_UPDATE) {
                    getLogger().log(Level.INFO, "We didn't find an update!");
                }
            }
        });
    }

    @Override
    public void onDisable() {
        getLogger().info("Plugin Stopwatch by stopwatchdev is Disable!");
        // Cancelling the timer ends its background thread and any running MyTask, so no ticks are
        // sent after the plugin is disabled.
        time.cancel();
    }

    /**
     * Always returns true, so Bukkit never prints the command's usage text; every reply, including
     * the permission denial at the end, is sent from here.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        Perm = true;
        // A console sender leaves player pointing at whoever last ran a command; the player-only
        // check below keeps console senders out of the branches that use it.
        if (sender instanceof Player) player = (Player) sender;

        if (cmd.getName().equalsIgnoreCase("stopwatch")) {
            if (!(sender instanceof Player)) {//Zde není-li sender Player tak defaultní zpráva
                sender.sendMessage(ChatColor.RED + "This command can only be run by a player.");
            } else {

                if (args.length == 0) {
                    player.sendMessage(prefix + ChatColor.GOLD + "Type /stopwatch help for help.");

                    return true;
                }
                //----------------------Pokud startuju stopwatch-------------------------------------------------------------------------
                if ("start".equalsIgnoreCase(args[0])) {

                    if (sender.hasPermission("stopwatch.use")) {
                        // This check on stop blocks a second task while one runs, for both plain
                        // and broadcast starts.
                        if (!stop) {
                            sender.sendMessage(prefix + ChatColor.DARK_GRAY + "Stopwatch already running!");
                        } else {

                            if (args.length < 2) { //Pokud je číslo parametru menší než 2 posílá správu jen tomu kdo to spustil
                                // With no second argument the ticks go only to player, whom the
                                // new MyTask captures at construction.
                                player.sendMessage(prefix + ChatColor.GREEN + "Stopwatch started");
                                Perm = true;
                                stop = false;
                                MyTask t = new MyTask();
                                // Delay 0 and period 1000 ms: the first tick runs at once and,
                                // because run increments before formatting, already shows 1 s.
                                time.schedule(t, 0, 1000);

                            } else if ("broadcast".equalsIgnoreCase(args[1])) { //Pokud je na pozici parametru 2 parametr broadcast tak posílá zprávu všem na serveru
                                // Set before the task is scheduled so the very first tick
                                // broadcasts; any second argument other than broadcast matches
                                // neither branch, so nothing is started or sent.
                                Broadcast = true;
                                for (Player playerB : getServer().getOnlinePlayers()) {
                                    playerB.sendMessage(prefix + ChatColor.GREEN + "Stopwatch started");
                                }
                                Perm = true;
                                stop = false;
                                MyTask t = new MyTask();
                                time.schedule(t, 0, 1000);

                            }
                        }
                    } else {
                        Perm = false;
                    }
                    //--------------------Pokud Stopuju stopwatch-------------------------------------------------------------------------------------------------

                } else if ("stop".equalsIgnoreCase(args[0])) {
                    if (sender.hasPermission("stopwatch.use")) {
                        // Broadcast decides who gets the finish time, and it is cleared here so
                        // the next plain start reports only to its player.
                        if (Broadcast) {
                            Broadcast = false;
                            for (Player playerB : getServer().getOnlinePlayers()) {
                                playerB.sendMessage(prefix + ChatColor.GREEN + "Finish time is " + message); //Vypisuje přesný čas 
                            }
                        } else {
                            // message holds the text from the last completed tick, so the finish
                            // time is in whole seconds.
                            player.sendMessage(prefix + ChatColor.GREEN + "Finish time is " + message);
                        }
                        Perm = true;
                        // Setting stop also makes a task that is already mid-run cancel itself on
                        // its next check.
                        stop = true;
                        // Cancels the running task at once, so a start right after this runs alone.
                        time.cancel();
                        // A cancelled java.util.Timer refuses further schedule calls, so a fresh
                        // one is created for the next start.
                        time = new Timer("Printer");
                    } else {
                        Perm = false;
                    }
                    //--------------------Help------------------------------------------------------------------------------------------------------------
                } else if ("help".equalsIgnoreCase(args[0])) {
                    if (sender.hasPermission("stopwatch.help")) {
                        Perm = true;
                        player.sendMessage(ChatColor.RED + "----------------" + ChatColor.DARK_PURPLE + "Help for plugin Stopwatch" + ChatColor.RED + "------------------");
                        player.sendMessage(ChatColor.GOLD + "/stopwatch start       Start stopwatch.");
                        player.sendMessage(ChatColor.GOLD + "/stopwatch stop        Stop stopwatch.");
                        player.sendMessage(ChatColor.GOLD + "/stopwatch help        Show help for stopwatch");
                        player.sendMessage(ChatColor.GOLD + "/stopwatch info        Show informations about this plugin.");
                        player.sendMessage(ChatColor.GOLD + "/stopwatch reload      Reload plugin configuration file.");
                        player.sendMessage(ChatColor.GOLD + "/stopwatch update      Update plugin to the lastest version.");
                        player.sendMessage(ChatColor.RED + "---------------------------------------------------------");
                    } else {
                        Perm = false;
                    }
                    //---------------------Info--------------------------------------------------------------------------------------------------
                } else if ("info".equalsIgnoreCase(args[0])) {
                    if (sender.hasPermission("stopwatch.info")) {
                        Perm = true;
                        player.sendMessage(ChatColor.BLUE + "---------------" + ChatColor.GREEN + "Plugin Stopwatch Timer" + ChatColor.BLUE + "------------------");
                        player.sendMessage(ChatColor.GREEN + "   Author: stopwatchdev");
                        player.sendMessage(ChatColor.GREEN + "   Version " + this.getDescription().getVersion());
                        player.sendMessage(ChatColor.BLUE + "---------------------------------------------------------------");
                    } else {
                        Perm = false;
                    }
                    //---------------Reload-------------------------------------------------------------------------------------------------------------
                } else if ("reload".equalsIgnoreCase(args[0])) {
                    if (sender.hasPermission("stopwatch.reload")) {
                        // reloadConfig re-reads the file; MyTask reads the colour keys on every
                        // tick, so new colours show up even in a stopwatch that is already
                        // running.
                        this.reloadConfig();
                        player.sendMessage(prefix + ChatColor.YELLOW + "Config succesfully reloaded!");
                    } else {
                        Perm = false;
                    }
                    //---------------------Update---------------------------------------------------------------------------
                } else if ("update".equalsIgnoreCase(args[0])) {

                    if (sender.hasPermission("stopwatch.update")) {
                        final MainActivity plugin = this;
                        final File file = this.getFile();
                        // DEFAULT here, unlike the startup check's NO_DOWNLOAD; the reply goes to
                        // sender from the async thread, and only SUCCESS and NO_UPDATE produce
                        // one.
                        final Updater.UpdateType updateType = Updater.UpdateType.DEFAULT;
                        this.getServer().getScheduler().runTaskAsynchronously(this, new Runnable() {
                            @Override
                            public void run() {
                                final Updater updater = new Updater(plugin, 70033, file, updateType, false);
                                if (updater.getResult() == Updater.UpdateResult.SUCCESS) {
                                    sender.sendMessage(prefix + ChatColor.GREEN + "Successfully updated Stopwatch Timer to version " + Updater.getLatestName() + " for next restart!");
                                    // Lets players who join after this see the update notice too.
                                    Update = true;
                                } else if (updater.getResult() == Updater.UpdateResult.NO_UPDATE) {
                                    sender.sendMessage(prefix + ChatColor.RED + "We didn't find an update!");
                                }
                            }
                        });

                    } else {
                        Perm = false;
                    }
                } else {
                    // Unknown subcommands get the hint without the prefix and without any
                    // permission check.
                    player.sendMessage("Type /stopwatch help for help.");
                }
            }
        }
        // Perm is false only when the chosen subcommand's permission check failed during this
        // call.
        if (!Perm) {
            sender.sendMessage(ChatColor.RED + prefix + "You don´t have permissions.");
        }

        return true;
    }

    /**
     * Static accessor that PlayerListener uses to read Update.
     */
    public static Boolean getUpdate() {
        return Update;
    }

    //------------------Mechanizmy časovače------------------------------------------------------------------------------------------------------
    class MyTask extends TimerTask {

        /**
         * Copied from the outer field when the task is created, so later commands by other players
         * do not change who gets plain-mode ticks.
         */
        final Player player = MainActivity.this.player;
        /**
         * The counters live on this task, so each start begins at zero; only the timer thread
         * touches them.
         */
        public int seconds = 0;
        public int minutes = 0;
        public int hours = 0;

        @Override
        public void run() {

            // Incremented before the stop check, so the final call after stop is set only cancels
            // and sends nothing.
            seconds++;
            if (stop) {
                // TimerTask.cancel removes only this task; the timer itself is cancelled by the
                // stop branch.
                cancel();
            } else {
                // Example: on the 60th tick seconds becomes 60 and rolls over to 0 with minutes 1,
                // giving 0 h 1 m 0 s. On tick 3600 minutes reaches 60 in the same call and rolls
                // into hours, giving 1 h 0 m 0 s.
                if (seconds == 60) {
                    minutes++;
                    seconds = 0;
                }
                if (minutes == 60) {
                    hours++;
                    minutes = 0;
                }
                // Each of the three config strings has its colour codes 0-9 and a-f swapped for
                // ChatColor constants by replace, then gets its count and unit appended. The
                // result is published through the volatile message field for the stop branch.
                message = getConfig().getString("hours-color").replace("§0", "" + ChatColor.BLACK)
                        .replace("§1", "" + ChatColor.BLUE)
                        .replace("§2", "" + ChatColor.DARK_GREEN)
                        .replace("§3", "" + ChatColor.DARK_AQUA)
                        .replace("§4", "" + ChatColor.DARK_RED)
                        .replace("§5", "" + ChatColor.DARK_PURPLE)
                        .replace("§6", "" + ChatColor.GOLD)
                        .replace("§7", "" + ChatColor.GRAY)
                        .replace("§8", "" + ChatColor.DARK_GRAY)
                        .replace("§9", "" + ChatColor.BLUE)
                        .replace("§a", "" + ChatColor.GREEN)
                        .replace("§b", "" + ChatColor.AQUA)
                        .replace("§c", "" + ChatColor.RED)
                        .replace("§d", "" + ChatColor.LIGHT_PURPLE)
                        .replace("§e", "" + ChatColor.YELLOW)
                        .replace("§f", "" + ChatColor.WHITE) + Integer.toString(hours) + " h "//---------Počty hodin vypsány samostatně a jiná barva------------
                        + getConfig().getString("minutes-color").replace("§0", "" + ChatColor.BLACK)
                        .replace("§1", "" + ChatColor.BLUE)
                        .replace("§2", "" + ChatColor.DARK_GREEN)
                        .replace("§3", "" + ChatColor.DARK_AQUA)
                        .replace("§4", "" + ChatColor.DARK_RED)
                        .replace("§5", "" + ChatColor.DARK_PURPLE)
                        .replace("§6", "" + ChatColor.GOLD)
                        .replace("§7", "" + ChatColor.GRAY)
                        .replace("§8", "" + ChatColor.DARK_GRAY)
                        .replace("§9", "" + ChatColor.BLUE)
                        .replace("§a", "" + ChatColor.GREEN)
                        .replace("§b", "" + ChatColor.AQUA)
                        .replace("§c", "" + ChatColor.RED)
                        .replace("§d", "" + ChatColor.LIGHT_PURPLE)
                        .replace("§e", "" + ChatColor.YELLOW)
                        .replace("§f", "" + ChatColor.WHITE) + Integer.toString(minutes) + " m "//---------Počty minut vypsány samostatně a jiná barva-----------
                        + getConfig().getString("seconds-color").replace("§0", "" + ChatColor.BLACK)
                        .replace("§1", "" + ChatColor.BLUE)
                        .replace("§2", "" + ChatColor.DARK_GREEN)
                        .replace("§3", "" + ChatColor.DARK_AQUA)
                        .replace("§4", "" + ChatColor.DARK_RED)
                        .replace("§5", "" + ChatColor.DARK_PURPLE)
                        .replace("§6", "" + ChatColor.GOLD)
                        .replace("§7", "" + ChatColor.GRAY)
                        .replace("§8", "" + ChatColor.DARK_GRAY)
                        .replace("§9", "" + ChatColor.BLUE)
                        .replace("§a", "" + ChatColor.GREEN)
                        .replace("§b", "" + ChatColor.AQUA)
                        .replace("§c", "" + ChatColor.RED)
                        .replace("§d", "" + ChatColor.LIGHT_PURPLE)
                        .replace("§e", "" + ChatColor.YELLOW)
                        .replace("§f", "" + ChatColor.WHITE) + Integer.toString(seconds) + " s";//-----Počty sekund vypsány samostatně a jiná barva----

                // Broadcast is re-read on every tick, so each message goes to the same audience
                // the finish message will.
                if (Broadcast) {
                    for (Player playerB : getServer().getOnlinePlayers()) {
                        playerB.sendMessage(ChatColor.BLUE + prefix + message);
                    }

                } else {

                    player.sendMessage(ChatColor.BLUE + prefix + message);
                }

            }
        }
    }
}
