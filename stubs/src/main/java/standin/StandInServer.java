// Stand-in for the game server itself (the host): loads, enables and disables a plug-in, keeps worlds and players, ticks, fires events and runs commands.
package standin;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.event.Event;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public class StandInServer implements Server {
    static {
        Logger root = Logger.getLogger("");
        Arrays.stream(root.getHandlers()).forEach(root::removeHandler);
        root.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                String who = r.getLoggerName() == null || r.getLoggerName().isEmpty() ? "" : "[" + r.getLoggerName() + "] ";
                print("[" + r.getLevel() + "] " + who + r.getMessage());
                if (r.getThrown() != null) {
                    r.getThrown().printStackTrace(System.out);
                }
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final Map<String, World> worlds = new HashMap<>();
    private final Map<UUID, StandInPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<Object, Object> services = new HashMap<>();
    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    public StandInServer() {
        Bukkit.setServer(this);
    }

    /** The running host, for stand-ins of other plug-ins whose state lives with it. */
    public static StandInServer get() {
        return (StandInServer) Bukkit.getServer();
    }

    /** One instance of a stand-in service per host, made on first use. */
    @SuppressWarnings("unchecked")
    public <T> T service(Object key, Supplier<T> make) {
        return (T) services.computeIfAbsent(key, k -> make.get());
    }

    /** Prints a line as the console shows it, colour codes stripped. */
    public static void print(String line) {
        System.out.println(ChatColor.stripColor(line));
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** The world of that name, made on first use. */
    public World getWorld(String name) {
        // A name not seen before makes a new world here, unlike Bukkit, which gives null for a
        // world that is not loaded.
        return worlds.computeIfAbsent(name, World::new);
    }

    public void op(String name) {
        ops.add(name.toLowerCase());
    }

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase());
    }

    /** A player joins, standing in the given world. */
    public StandInPlayer join(String name, String world) {
        StandInPlayer p = new StandInPlayer(this, name, new Location(getWorld(world), 0.5, 64, 0.5));
        players.put(p.getUniqueId(), p);
        print(name + " joined the game in " + world);
        // The event's join message is not sent to anyone afterwards, where the server would
        // broadcast it.
        call(new PlayerJoinEvent(p, name + " joined the game"));
        return p;
    }

    public Collection<StandInPlayer> getOnlinePlayers() {
        // A copy that keeps its contents after later joins, unlike Bukkit's unmodifiable view,
        // which follows the online players.
        return new ArrayList<>(players.values());
    }

    public StandInPlayer getPlayer(String name) {
        // Only an exact name, case ignored, is found, unlike Bukkit's getPlayer, which also falls
        // back to the closest online name starting with the given text.
        return players.values().stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public StandInPlayer getPlayer(UUID id) {
        return players.get(id);
    }

    public <T extends Event> T call(T event) {
        pluginManager.callEvent(event);
        return event;
    }

    /** Reads plugin.yml from a plug-in jar or classes folder, builds the main class and runs onLoad. */
    public JavaPlugin loadPlugin(File source, File pluginsFolder) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {source.toURI().toURL()}, getClass().getClassLoader());
        PluginDescriptionFile description;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            description = new PluginDescriptionFile(in);
        }
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getConstructor().newInstance();
        plugin.init(this, description, new File(pluginsFolder, description.getName()), source);
        // Only each command's name and usage are taken, so aliases from plugin.yml and the
        // plugin-prefixed form do not dispatch here, unlike Bukkit.
        description.getCommands().forEach((name, settings) -> commands.put(name.toLowerCase(),
                new PluginCommand(name, settings == null ? null : (String) settings.get("usage"))));
        pluginManager.addPlugin(plugin);
        print("Loading " + description.getName() + " v" + description.getVersion());
        plugin.onLoad();
        return plugin;
    }

    public void enablePlugin(JavaPlugin plugin) {
        print("Enabling " + plugin.getName());
        try {
            plugin.setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error occurred while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    public void disablePlugin(JavaPlugin plugin) {
        print("Disabling " + plugin.getName());
        try {
            plugin.setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(java.util.logging.Level.SEVERE, "Error occurred while disabling " + plugin.getName(), t);
        }
        scheduler.cancelTasks(plugin);
        pluginManager.unregisterAll(plugin);
    }

    /** Marks another plug-in (WorldGuard, ItemsAdder, Nexo, Vulcan) as present and enabled. */
    public void addEnabledPlugin(String name) {
        Logger logger = Logger.getLogger(name);
        pluginManager.addPlugin(new Plugin() {
            @Override
            public String getName() {
                return name;
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public Logger getLogger() {
                return logger;
            }
        });
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** The default of a permission as a loaded plugin.yml declares it, or null when none does. */
    String permissionDefault(String permission) {
        for (Plugin p : pluginManager.getPlugins()) {
            if (p instanceof JavaPlugin) {
                Map<String, Object> settings = ((JavaPlugin) p).getDescription().getPermissions().get(permission);
                if (settings != null && settings.get("default") != null) {
                    return String.valueOf(settings.get("default"));
                }
            }
        }
        return null;
    }

    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" ");
        PluginCommand command = getCommand(parts[0]);
        if (command == null) {
            sender.sendMessage(sender == console ? "Unknown command: " + line : "Unknown command. Type \"/help\" for help.");
            return false;
        }
        try {
            return command.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (RuntimeException e) {
            Logger.getLogger("").log(java.util.logging.Level.SEVERE, "Unhandled exception executing '" + line + "'", e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return false;
        }
    }

    /** What the client is offered for a partly typed line; a trailing space starts a new, empty argument. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^/", "").split(" ", -1);
        PluginCommand command = getCommand(parts[0]);
        return command == null ? new ArrayList<>()
                : command.tabComplete(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
    }

    /** One game tick: due tasks run, potion effects count down. */
    public void tick() {
        scheduler.tick();
        players.values().forEach(StandInPlayer::tick);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            tick();
        }
    }
}
