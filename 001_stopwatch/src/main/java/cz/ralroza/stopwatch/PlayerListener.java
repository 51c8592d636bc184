package cz.ralroza.stopwatch;

import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

//PlayerListener poslouchá na základní akce hráče
public class PlayerListener implements Listener {

    /**
     * Copied from MainActivity.Update on each join rather than kept up to date.
     */
    Boolean Update = false;
    String mess = "";

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        Update = MainActivity.getUpdate();
        if (Update) {
            player.sendMessage(ChatColor.RED + "A new version of Stopwatch Timer is available: " + Updater.getLatestName());
            player.sendMessage(ChatColor.RED + "For update type: /stopwatch update");
        } else {
            // Without a pending update, the join announcement is cleared for all players.
            event.setJoinMessage("");
        }
    }
}
