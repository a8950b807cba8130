package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInPlayer;
import standin.StandInServer;

/**
 * Loads the plug-in from its built classes through plugin.yml into a fresh stand-in server for
 * each test, and disables it afterwards.
 */
abstract class PluginTest {

    /**
     * A fresh plugins folder for each test, so no data file carries over into the next.
     */
    @TempDir
    Path plugins;
    StandInServer server;
    UltraSpacePlugin plugin;

    @BeforeEach
    void startServer() throws Exception {
        server = new StandInServer();
        beforeLoad();
        // config.yml is written before loading, so the plug-in reads this copy rather than writing
        // its default.
        Path folder = Files.createDirectories(plugins.resolve("UltraSpace"));
        // The update check goes to a closed loopback port unless a test serves versions itself.
        String config = Files.readString(Path.of("src/main/resources/config.yml"))
                .replace("https://api.modrinth.com/v2", updateApi());
        Files.writeString(folder.resolve("config.yml"), config);
        // Loads from target/classes, so the main code must be compiled first.
        plugin = (UltraSpacePlugin) server.loadPlugin(new File("target/classes"), plugins.toFile());
        server.enablePlugin(plugin);
    }

    /** Runs before the plug-in loads, e.g. to mark other plug-ins enabled. */
    void beforeLoad() throws Exception {
    }

    String updateApi() {
        return "http://127.0.0.1:9";
    }

    @AfterEach
    void stopServer() {
        server.disablePlugin(plugin);
    }

    /** Replaces text in a YAML file of the data folder, then reloads them all as /ultraspace reload does. */
    void edit(String file, String from, String to) throws IOException {
        Path path = plugin.getDataFolder().toPath().resolve(file);
        String text = Files.readString(path);
        // Fails when the default text has changed, which would otherwise make the edit a silent
        // no-op. String.replace changes every occurrence, not just the first.
        assertTrue(text.contains(from), file + " holds " + from);
        Files.writeString(path, text.replace(from, to));
        plugin.reloadAllConfigs();
    }

    /** A console command line. */
    void console(String line) {
        server.dispatchCommand(server.getConsoleSender(), line);
    }

    /** Gives one item with /ultraspace give and returns the stack that landed in the given slot. */
    ItemStack give(StandInPlayer player, String type, String id, int slot) {
        console("ultraspace give " + type + " " + player.getName() + " " + id);
        return player.getInventory().getItem(slot);
    }

    StandInPlayer join(String name, String world) {
        return server.join(name, world);
    }

    /** Gives the default suit (into an empty inventory) and puts its four parts on. */
    void wearSuit(StandInPlayer player) {
        console("ultraspace give suit " + player.getName() + " basic");
        for (int i = 0; i < 4; i++) {
            // Slot i (helmet at 0 to boots at 3) goes to armor slot 39 - i: helmet 39, boots 36.
            player.getInventory().setItem(39 - i, player.getInventory().getItem(i));
            player.getInventory().setItem(i, null);
        }
    }

    /** Gives a tank into the first empty slot, holding that many of its accepted oxygen items. */
    ItemStack tankWithOxygen(StandInPlayer player, int oxygen) {
        console("ultraspace give tank " + player.getName() + " basic_tank");
        ItemStack tank = null;
        // Keeps the last tank still holding no oxygen, so tanks filled earlier are skipped; if
        // there is none, tank stays null.
        for (ItemStack item : player.getInventory().getContents()) {
            if (plugin.getTankManager().isTank(item) && plugin.getTankManager().getTotalOxygen(item) == 0) {
                tank = item;
            }
        }
        // Nine slots, the size of the tank window. The whole content is replaced, not added to.
        ItemStack[] contents = new ItemStack[9];
        contents[0] = oxygen > 0 ? new ItemStack(Material.PRISMARINE_CRYSTALS, oxygen) : null;
        plugin.getTankManager().setTankInventory(tank, contents);
        return tank;
    }
}
