// Stand-in for the BarAPI boss-bar library: it shows no bars; removeBar records and prints whose bar was taken off.
package me.confuser.barapi;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.entity.Player;

public class BarAPI {

    /**
     * Names of the players whose bar was taken off, in order.
     */
    public static final List<String> removed = new CopyOnWriteArrayList<>();

    public static void removeBar(Player player) {
        removed.add(player.getName());
        System.out.println("[BarAPI] Bar removed for " + player.getName());
    }
}
