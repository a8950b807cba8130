// Stand-in for the game server's API: plug-ins by name, and events sent by reflection to the @EventHandler methods that take exactly their class.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PluginManager {
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final List<Object[]> handlers = new ArrayList<>();

    public void addPlugin(Plugin plugin) {
        plugins.put(plugin.getName().toLowerCase(), plugin);
    }

    public Plugin getPlugin(String name) {
        return plugins.get(name.toLowerCase());
    }

    public List<Plugin> getPlugins() {
        return new ArrayList<>(plugins.values());
    }

    public boolean isPluginEnabled(String name) {
        Plugin p = getPlugin(name);
        return p != null && p.isEnabled();
    }

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            if (m.isAnnotationPresent(EventHandler.class) && m.getParameterCount() == 1) {
                handlers.add(new Object[] {plugin, listener, m});
            }
        }
    }

    public void unregisterAll(Plugin plugin) {
        handlers.removeIf(h -> h[0] == plugin);
    }

    public void callEvent(Event event) {
        for (Object[] h : new ArrayList<>(handlers)) {
            Method m = (Method) h[2];
            // Only handlers whose parameter is exactly the event's class run, in registration
            // order; the priority and ignoreCancelled settings of @EventHandler are not honoured,
            // unlike the real server.
            if (m.getParameterTypes()[0] == event.getClass()) {
                try {
                    m.invoke(h[1], event);
                } catch (InvocationTargetException | IllegalAccessException e) {
                    Throwable cause = e.getCause() != null ? e.getCause() : e;
                    ((Plugin) h[0]).getLogger().log(Level.SEVERE,
                            "Could not pass event " + event.getClass().getSimpleName(), cause);
                }
            }
        }
    }
}
