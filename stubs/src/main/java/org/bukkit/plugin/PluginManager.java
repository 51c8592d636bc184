// Stand-in for Bukkit's PluginManager: keeps the listeners' @EventHandler methods and calls those that take a fired event.
package org.bukkit.plugin;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerEvent;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {

    private final Map<Method, Listener> handlers = new ConcurrentHashMap<>();

    /**
     * Ignores the plugin argument, unlike Bukkit, which rejects a plug-in that is not enabled.
     */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                handlers.put(method, listener);
            }
        }
    }

    public void callEvent(PlayerEvent event) {
        // Handlers run without EventPriority order, unlike Bukkit.
        for (Map.Entry<Method, Listener> handler : handlers.entrySet()) {
            if (handler.getKey().getParameterTypes()[0].isInstance(event)) {
                try {
                    handler.getKey().invoke(handler.getValue(), event);
                } catch (ReflectiveOperationException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
