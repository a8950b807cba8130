/*
 * Checks that jetpack flight, when Vulcan counts as an enabled plugin, goes through the Vulcan API
 * rather than metadata. It also holds the fly helper that other tests use to start or stop flying
 * with a fuel-free UltraJetpacks chestplate.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import me.frep.vulcan.api.VulcanAPI;
import standin.StandInPlayer;
import standin.StandInServer;

class AnticheatTest extends PluginTest {

    @Override
    void beforeLoad() {
        // Vulcan is added in beforeLoad so the anticheat manager finds it; without this,
        // isVulcanEnabled below is false.
        server.addEnabledPlugin("Vulcan");
    }

    @Test
    void jetpackFlightAsksVulcanForTheBypass() {
        fly(join("Steve", "world"), true);
        assertTrue(plugin.getAnticheatManager().isVulcanEnabled());
        // Only the first two recorded calls are checked: Steve's bypass is added, then given a
        // time of 10000.
        assertEquals(List.of("addBypass Steve", "setBypassTime Steve 10000"), VulcanAPI.getApi().bypasses.subList(0, 2));
    }

    /** Sneaks one tick wearing an UltraJetpacks jetpack, which flies without fuel, or stops sneaking. */
    static void fly(StandInPlayer player, boolean on) {
        ItemStack jetpack = new ItemStack(Material.GOLDEN_CHESTPLATE);
        ItemMeta meta = jetpack.getItemMeta();
        // Only the ultrajetpacks namespace is set, and the id "x" is unknown to jetpacks.yml.
        meta.getPersistentDataContainer().set(new NamespacedKey("ultrajetpacks", "jetpack_id"), PersistentDataType.STRING, "x");
        jetpack.setItemMeta(meta);
        player.getInventory().setChestplate(jetpack);
        player.setSneaking(on);
        StandInServer.get().tick();
    }
}
