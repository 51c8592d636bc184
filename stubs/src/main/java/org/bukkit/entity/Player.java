// Stand-in for Bukkit's Player: a name on the stand-in server, which prints and keeps what it receives.
package org.bukkit.entity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {

    private final String name;
    private final Server server;
    /**
     * Every message this player received, in order.
     */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public Player(String name, Server server) {
        this.name = name;
        this.server = server;
    }

    public String getName() {
        return name;
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public boolean hasPermission(String node) {
        return server.hasPermission(this, node);
    }
}
