/*
 * Checks that enabling the plug-in saves its default YAML files, makes /ultraspace answer and
 * registers the listener that stops a tank being placed as a block.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.bukkit.event.block.BlockPlaceEvent;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class PluginLoadTest extends PluginTest {

    @Test
    void enablesWritesDefaultsAndJoinsCommandAndListeners() {
        assertTrue(plugin.isEnabled());
        for (String file : new String[] {"config.yml", "armors.yml", "tanks.yml", "oxygen.yml", "messages.yml",
                "gravities.yml", "jetpacks.yml", "fuels.yml"}) {
            // config.yml is already written by PluginTest before loading, so it is the other seven
            // names that show defaults were saved.
            assertTrue(Files.exists(plugin.getDataFolder().toPath().resolve(file)), file);
        }

        server.op("Admin");
        StandInPlayer admin = join("Admin", "world");
        admin.chat("/ultraspace");
        assertEquals("§b--- UltraSpace Commands ---", admin.messages.get(0));

        // A tank cannot be placed as a block: PlayerListener is registered.
        assertTrue(server.call(new BlockPlaceEvent(admin, give(admin, "tank", "basic_tank", 0))).isCancelled());
    }
}
