/*
 * Main plugin class that owns every manager and the YAML configs, which the rest of the plugin
 * reads through its getters. WorldGuard flags are registered at load time. At enable, the configs
 * are read first; only then are the managers, listeners, per-tick jetpack task and command
 * executor created, so all of them find the configs in place. reloadAllConfigs can be called again
 * later and swaps in new config objects. On disable, the managers save any tanks and jetpacks they
 * still have open.
 */
package rendazo.ultraspace;

import java.io.File;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class UltraSpacePlugin extends JavaPlugin {

    private TankManager tankManager;
    private SpaceManager spaceManager;
    private JetpackManager jetpackManager;
    private AnticheatManager anticheatManager;
    private FileConfiguration armorsConfig;
    private FileConfiguration tanksConfig;
    private FileConfiguration oxygenConfig;
    private FileConfiguration messagesConfig;
    private FileConfiguration gravitiesConfig;
    private FileConfiguration jetpacksConfig;
    private FileConfiguration fuelsConfig;
    /**
     * Static handle set in onEnable and not cleared in onDisable; getInstance returns null before
     * enable.
     */
    private static UltraSpacePlugin instance;
    private UpdateChecker updateChecker;

    @Override
    public void onLoad() {
        // WorldGuard accepts new flags only before it finishes loading, so registration happens
        // here rather than in onEnable. NoClassDefFoundError is caught alongside Exception because
        // a missing WorldGuard surfaces as a linkage error, not an exception.
        try {
            WGUtils.registerFlags();
        } catch (NoClassDefFoundError | Exception e) {
            getLogger().info("WorldGuard not found or custom flags could not be registered.");
        }
    }

    @Override
    public void onEnable() {
        instance = this;

        // The configs must be loaded before the managers below are built and before the counts
        // further down are read.
        reloadAllConfigs();

        tankManager = new TankManager(this);
        spaceManager = new SpaceManager(this);
        jetpackManager = new JetpackManager(this);
        anticheatManager = new AnticheatManager(this);

        getServer().getPluginManager().registerEvents(new PlayerListener(this), this);
        getServer().getPluginManager().registerEvents(new TankGUIListener(this), this);
        getServer().getPluginManager().registerEvents(new JetpackGUIListener(this), this);
        // Runs the jetpack task on every server tick, starting one tick after enable.
        new JetpackTask(this).runTaskTimer(this, 1L, 1L);

        // The executor also implements TabCompleter, and Bukkit uses such an executor for tab
        // completion when no separate completer is set.
        getCommand("ultraspace").setExecutor(new UltraSpaceCommand(this));

        // These counts require each file to contain its top-level section, because the result of
        // getConfigurationSection is used without a null check.
        int armors = armorsConfig.getConfigurationSection("suits").getKeys(false).size();
        int tanks = tanksConfig.getConfigurationSection("tanks").getKeys(false).size();
        int oxygen = oxygenConfig.getConfigurationSection("oxygen_types").getKeys(false).size();
        int jetpacks = jetpacksConfig.getConfigurationSection("jetpacks").getKeys(false).size();
        getLogger().info("Loaded " + armors + " suits, " + tanks + " tanks, " + jetpacks + " jetpacks and " + oxygen + " oxygen types!");

        getLogger().info("UltraSpace Enabled successfully.");

        // Lanzamos el chequeador de actualizaciones
        updateChecker = new UpdateChecker(this, "ultraspace");
        updateChecker.checkForUpdates();
    }

    public void reloadAllConfigs() {
        // Bundled defaults are copied only for files missing from the data folder, so files the
        // server owner has edited are kept.
        saveDefaultConfig();
        saveResourceIfNotExists("armors.yml");
        saveResourceIfNotExists("tanks.yml");
        saveResourceIfNotExists("oxygen.yml");
        saveResourceIfNotExists("messages.yml");
        saveResourceIfNotExists("gravities.yml");
        saveResourceIfNotExists("jetpacks.yml");
        saveResourceIfNotExists("fuels.yml");

        // Each load creates a new configuration object. References taken before a reload keep the
        // old values, so other code should read configs through the getters.
        reloadConfig();
        armorsConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "armors.yml"));
        tanksConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "tanks.yml"));
        oxygenConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "oxygen.yml"));
        messagesConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml"));
        gravitiesConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "gravities.yml"));
        jetpacksConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "jetpacks.yml"));
        fuelsConfig = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "fuels.yml"));
    }

    /**
     * Checks for the file first because saveResource with replace set to false would otherwise log
     * a warning for every file that already exists.
     */
    private void saveResourceIfNotExists(String resource) {
        File file = new File(getDataFolder(), resource);
        if (!file.exists()) {
            saveResource(resource, false);
        }
    }

    @Override
    public void onDisable() {

        // The null checks cover a disable that happens before onEnable created the managers, for
        // example when onEnable failed partway.
        if (tankManager != null) {
            tankManager.saveAllOpenTanks();
        }

        if (jetpackManager != null) {
            jetpackManager.saveAllOpenJetpacks();
        }

        getLogger().info("UltraSpace disabled.");
    }

    public static UltraSpacePlugin getInstance() {
        return instance;
    }

    public TankManager getTankManager() {
        return tankManager;
    }

    public SpaceManager getSpaceManager() {
        return spaceManager;
    }

    public JetpackManager getJetpackManager() {
        return jetpackManager;
    }

    public AnticheatManager getAnticheatManager() {
        return anticheatManager;
    }

    public FileConfiguration getArmorsConfig() {
        return armorsConfig;
    }

    public FileConfiguration getTanksConfig() {
        return tanksConfig;
    }

    public FileConfiguration getOxygenConfig() {
        return oxygenConfig;
    }

    public FileConfiguration getMessagesConfig() {
        return messagesConfig;
    }

    public FileConfiguration getGravitiesConfig() {
        return gravitiesConfig;
    }

    public FileConfiguration getJetpacksConfig() {
        return jetpacksConfig;
    }

    public FileConfiguration getFuelsConfig() {
        return fuelsConfig;
    }

    public UpdateChecker getUpdateChecker() {
        return updateChecker;
    }
}
