/*
 * Handles player join, quit and kick events: on join it tells the player about a pending update
 * when MainActivity's static flag is set, and when a player leaves it clears that player's BarAPI
 * bar.
 */
package cz.ralroza.stopwatch;

import me.confuser.barapi.BarAPI;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerKickEvent;
import org.bukkit.event.player.PlayerQuitEvent;

//PlayerListener poslouchá na základní akce hráče
public class PlayerListener implements Listener {

    Boolean Update = false;
    String mess = "";

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        // Read again on every join, since the async update thread can set the flag at any time.
        Update = MainActivity.getUpdate();
        if (Update) {
            player.sendMessage(ChatColor.RED + "A new version of Stopwatch Timer is available: " + Updater.getLatestName());
            player.sendMessage(ChatColor.RED + "For update type: /stopwatch update");
        } else {
            // With no update flagged, the join message is replaced by an empty string.
            event.setJoinMessage("");
        }
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player p = event.getPlayer();
        BarAPI.removeBar(p);
    }

    @EventHandler
    public void onKick(PlayerKickEvent event) {
        Player p = event.getPlayer();
        BarAPI.removeBar(p);
    }
}
