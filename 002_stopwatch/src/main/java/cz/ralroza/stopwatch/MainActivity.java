/*
 * Runs a stopwatch for the player who issues /stopwatch, which dispatches start, stop, help and
 * info after a permission check. Start schedules a MyTask on a Timer that ticks each second. The
 * task and the command handler share the volatile stop flag and message: each tick writes the
 * elapsed time into message, and stop sets the flag and reports message.
 */
package cz.ralroza.stopwatch;

import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class MainActivity extends JavaPlugin implements Listener {

	/**
	 * Replaced on each start, since a cancelled Timer cannot schedule new tasks.
	 */
	Timer time = new Timer("Printer");
	Player player;
	/**
	 * Written on the command thread and read on the timer thread, hence volatile.
	 */
	volatile Boolean stop = false;
	volatile String message;
	String prefix = "[Stopwatch] ";
	Boolean Perm = true;
	
	@Override
	public void onEnable() { //Zapnutie pluginu
		getLogger().info("Plugin Stopwatch by jdoe42 is Enable!");
	}
	
	@Override
	public void onDisable() { //Vypnutie pluginu
		getLogger().info("Plugin Stopwatch by jdoe42 is Disable!");
		time.cancel();
	}
	
	@Override
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) { //Príkazy
		// Reset per call so an earlier denial is not reported again; a failed check sets it false
		// and the test after the dispatch sends the message.
		Perm = true;
		if (sender instanceof Player) {
			player = (Player) sender;
		}

		if (cmd.getName().equalsIgnoreCase("stopwatch")){
			if (!(sender instanceof Player)) {
				sender.sendMessage(ChatColor.RED + "This command can only be run by a player.");
			} else {
				if (args.length == 0) {
					player.sendMessage(ChatColor.GOLD + prefix + "Type /stopwatch help for help.");
					return true;
				}
	//START
				else if("start".equalsIgnoreCase(args[0])) {
					if (sender.hasPermission("stopwatch.use")) {
						Perm = true;
						stop = false;
						MyTask t = new MyTask();
						// Cancels a task still running, so this run counts alone.
						time.cancel();
						time = new Timer("Printer");
						// Delay 0 runs the first tick at once, so the first message already shows
						// 1 s.
						time.schedule(t, 0, 1000);
						return true;
					}
					else {
						Perm = false;
					}
				}
	//STOP
				else if ("stop".equalsIgnoreCase(args[0])) {
					if (sender.hasPermission("stopwatch.use")) {
						Perm = true;
						stop = true;
						// Reports the last value a tick wrote; before any start, message is null.
						player.sendMessage(ChatColor.AQUA+prefix+"Finish time is " + message);
					}
					else {
						Perm = false;
					}
				}
	//HELP
				else if("help".equalsIgnoreCase(args[0])) {
					if (sender.hasPermission("stopwatch.help")) {
						Perm = true;
						player.sendMessage(ChatColor.GOLD + "Help for plugin Stopwatch:");
						player.sendMessage(ChatColor.GOLD + "/stopwatch start       Start stopwatch.");
						player.sendMessage(ChatColor.GOLD + "/stopwatch stop        Stop stopwatch.");
						player.sendMessage(ChatColor.GOLD + "/stopwatch help        Show help for stopwatch");
						player.sendMessage(ChatColor.GOLD + "/stopwatch info        Show informations about this plugin.");
					}
					else {
						Perm = false;
					}
				}
	//INFO	 
				else if("info".equalsIgnoreCase(args[0])) {
					if (sender.hasPermission("stopwatch.info")) {
						Perm = true;
						player.sendMessage(ChatColor.GOLD + "Plugin Stopwatch:");
						player.sendMessage(ChatColor.GOLD + "   Author: jdoe42");
						player.sendMessage(ChatColor.GOLD + "   Version 0.2");
					}
					else {
						Perm = false;
					}
				}
				else {
					player.sendMessage("Type /stopwatch help for help.");
				}
			}
		}

		if (Perm == false) {
			sender.sendMessage(ChatColor.RED + prefix + "You don´t have permissions.");
		}
			
		return true;

	}
	
	//TIMER
	class MyTask extends TimerTask {
		/**
		 * Captured at construction, so a later command from another player does not redirect this
		 * run's output.
		 */
		final Player player = MainActivity.this.player;
		public int seconds = 0;
		public int minutes = 0;
		public int hours = 0;
		@Override
		public void run() {
			// Counted before the stop check, but a stopping tick leaves message unchanged, so stop
			// reports the last time sent.
			this.seconds = this.seconds + 1;
			if (stop == true) {

				cancel();
			} else {
				// Example: seconds goes from 59 to 60, rolls to 0 and minutes gains one, so the
				// message reads "0 h 1 m 0 s".
				if (this.seconds == 60) {
					this.minutes = this.minutes + 1;
					this.seconds = 0;
				}
				if (this.minutes == 60) {
					this.hours = this.hours +1;
					this.minutes = 0;
				}
				message = Integer.toString(this.hours)+" h "+ Integer.toString(this.minutes) + " m "+ Integer.toString(this.seconds) + " s";
				player.sendMessage(ChatColor.AQUA+prefix+message);
			}
		}

	}
}
