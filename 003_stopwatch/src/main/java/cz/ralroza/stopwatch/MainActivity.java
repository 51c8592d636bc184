/*
 * Runs a per-player stopwatch as a Bukkit command. "/stopwatch start" schedules a task on a
 * java.util.Timer that ticks every second and messages the elapsed time. "/stopwatch stop" sets
 * the shared volatile stop flag, which the task checks on its next tick. The task writes each
 * formatted time into the shared message field, which the stop command reports.
 */
package cz.ralroza.stopwatch;

import java.util.Timer;
import java.util.TimerTask;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class MainActivity extends JavaPlugin implements Listener {
	
	/**
	 * The timer thread of the running task; each start replaces it.
	 */
	Timer time = new Timer("Printer");
	Player player;
	volatile Boolean stop = false;
	volatile String message;
	
	public void onEnable() {
		getLogger().info("Plugin Stopwatch by stopwatchdev is Enable!");
	}

	 public void onDisable() {
		getLogger().info("Plugin Stopwatch by stopwatchdev is Disable!");
		// Ends the timer thread so no task keeps messaging after the plugin is disabled.
		time.cancel();
	}
	    
	public boolean onCommand(CommandSender sender, Command cmd, String alias, String[] args) {
		
		//executing players only
		if (!(sender instanceof Player)) {
			// Returning true means Bukkit shows no usage text to a console sender.
			return true;
		}
		// Replies go to whoever ran this command; a running task keeps the player who started it.
		player = (Player) sender;
		
		if (cmd.getName().equalsIgnoreCase("stopwatch")) {
			if (args.length == 0) {
				player.sendMessage("Type /stopwatch help for help.");
				return true;
			}
			if ("start".equalsIgnoreCase(args[0])) {
				// The flag must be cleared before scheduling, or the new task would cancel itself
				// on its first tick.
				stop = false;
				MyTask t = new MyTask();
				// Cancels a task still running, so this run counts alone.
				time.cancel();
				// A cancelled Timer rejects new tasks, so a fresh one is needed.
				time = new Timer("Printer");
				time.schedule(t, 0, 1000);
				return true;
			}
			if ("stop".equalsIgnoreCase(args[0])) {
				stop = true;
				// Holds the last ticked time, or null if no tick has run yet.
				player.sendMessage("Finish time is " + message);
				return true;
			}
			if ("help".equalsIgnoreCase(args[0])) {
				player.sendMessage("Help for plugin Stopwatch:");
				player.sendMessage("/stopwatch start       Start stopwatch.");
				player.sendMessage("/stopwatch stop        Stop stopwatch.");
				player.sendMessage("/stopwatch help        Show help for stopwatch");
				player.sendMessage("/stopwatch info        Show informations about this plugin.");
				return true;
			}	
			if ("info".equalsIgnoreCase(args[0])) {
				player.sendMessage("Plugin Stopwatch:");
				player.sendMessage("   Author: stopwatchdev");
				player.sendMessage("   Version 0.1");
				return true;
			}
			player.sendMessage("Type /stopwatch help for help.");
		}
	return true;
	}
	
	class MyTask extends TimerTask {
		final Player player = MainActivity.this.player;
		public int seconds = 0;
		public int minutes = 0;
		public int hours = 0;
		
		public void run() {
			// The first tick runs at once, so it shows "0 h 0 m 1 s".
			seconds++;
			if(stop == true) {
				cancel();
			}
			else {
				// For example, 0 m 59 s plus one tick becomes 1 m 0 s.
				if(seconds == 60) {
					minutes++;
					seconds = 0;
				}
				if(minutes == 60) {
					hours++;
					minutes = 0;
				}
				message = Integer.toString(hours) + " h " + Integer.toString(minutes) + " m " + Integer.toString(seconds) + " s"; 
				player.sendMessage(message);
			}
		}
	}
}
