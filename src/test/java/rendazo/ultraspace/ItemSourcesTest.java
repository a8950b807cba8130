/*
 * Checks how item names from the configs become items, from vanilla materials, base64 head
 * textures, ItemsAdder and Nexo. ItemsAdder and Nexo names only resolve once the matching plugin
 * is enabled on the server. It also checks how items are matched back to suit parts and config
 * names, plus color formatting. The last test covers the metadata and permission fallback used
 * when Vulcan is not enabled.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.junit.jupiter.api.Test;

import com.nexomc.nexo.api.NexoItems;
import com.nexomc.nexo.items.ItemBuilder;

import dev.lone.itemsadder.api.CustomStack;
import me.frep.vulcan.api.VulcanAPI;
import standin.StandInPlayer;

class ItemSourcesTest extends PluginTest {

    @Test
    void givesItemsAdderAndNexoSuitPartsThatCountWhenWorn() throws Exception {
        server.addEnabledPlugin("ItemsAdder");
        server.addEnabledPlugin("Nexo");
        CustomStack.register("space_helmet", Material.DIAMOND_HELMET);
        NexoItems.register("space_boots", Material.IRON_BOOTS);
        // The suit's helmet and boots in armors.yml now name ItemsAdder and Nexo items instead of
        // vanilla materials.
        edit("armors.yml", "\"IRON_HELMET\"", "\"itemsadder:space_helmet\"");
        edit("armors.yml", "\"IRON_BOOTS\"", "\"nexo:space_boots\"");

        StandInPlayer steve = join("Steve", "space");
        wearSuit(steve);
        ItemStack helmet = steve.getInventory().getHelmet();
        assertEquals(Material.DIAMOND_HELMET, helmet.getType());
        assertEquals("§bSpace Helmet", helmet.getItemMeta().getDisplayName());
        // Neither foreign part carries the plugin's suit tag, yet the suit state below is VALID,
        // so worn parts are matched by their item source.
        assertNull(ItemUtils.getSuitIdFromItem(helmet));
        assertNull(ItemUtils.getSuitIdFromItem(steve.getInventory().getBoots()));
        assertEquals(SpaceManager.SuitState.VALID,
                plugin.getSpaceManager().getSuitStateForLocation(steve, "space", null));
        // A second of ticks in space without dying shows the suit protects as a whole.
        server.tick(20);
        assertFalse(steve.isDead());
    }

    @Test
    void getItemFromNameResolvesEachSourceWithNameAndLore() {
        String url = "http://textures.minecraft.net/texture/4f2a";
        // The JSON with a skin URL is base64-encoded and must come back as a player head whose
        // profile skin is that URL.
        ItemStack head = item(Base64.getEncoder()
                .encodeToString(("{\"textures\":{\"SKIN\":{\"url\":\"" + url + "\"}}}").getBytes()));
        assertEquals(Material.PLAYER_HEAD, head.getType());
        assertEquals(url, ((SkullMeta) head.getItemMeta()).getOwnerProfile().getTextures().getSkin().toString());

        CustomStack.register("gem", Material.GLASS_BOTTLE);
        // Registered but still null, because ItemsAdder is not enabled yet.
        assertNull(item("itemsadder:gem"));
        server.addEnabledPlugin("ItemsAdder");
        assertEquals(Material.GLASS_BOTTLE, item("itemsadder:gem").getType());

        NexoItems.register("ore", Material.COAL);
        assertNull(item("nexo:ore"));
        server.addEnabledPlugin("Nexo");
        assertEquals(Material.COAL, item("nexo:ore").getType());
        // An unregistered Nexo id gives null even with Nexo enabled.
        assertNull(item("nexo:missing"));

        // The plugin's own jetpack id resolves to an item the jetpack manager recognises.
        assertTrue(plugin.getJetpackManager().isJetpack(item("basic_jetpack")));
        // A lower-case material name resolves; unknown and empty names give null.
        assertEquals(Material.STONE, item("stone").getType());
        assertNull(item("no_such_item"));
        assertNull(item(""));
    }

    private ItemStack item(String name) {
        // Every resolved item also gets the name and lore formatted: &a becomes §a, and &#00FF00
        // becomes §x followed by each hex digit with its own §.
        ItemStack item = ItemUtils.getItemFromName(name, "&aName", List.of("&#00FF00Lore"));
        if (item != null) {
            assertEquals("§aName", item.getItemMeta().getDisplayName());
            assertEquals(List.of("§x§0§0§F§F§0§0Lore"), item.getItemMeta().getLore());
        }
        return item;
    }

    @Test
    void isMatchAndIsMatchArmorRecogniseTaggedAndForeignItems() {
        ItemStack helmet = give(join("Steve", "world"), "suit", "basic", 0);
        ConfigurationSection parts = plugin.getArmorsConfig().getConfigurationSection("suits.basic.parts");
        assertTrue(ItemUtils.isMatchArmor(helmet, parts.getConfigurationSection("helmet"), "basic", "helmet"));
        assertFalse(ItemUtils.isMatchArmor(helmet, parts.getConfigurationSection("chestplate"), "basic", "chestplate"));
        // As worn under another suit whose helmet is the same material.
        assertFalse(ItemUtils.isMatchArmor(helmet, parts.getConfigurationSection("helmet"), "moon", "helmet"));
        // An untagged vanilla helmet of the same material is rejected.
        assertFalse(ItemUtils.isMatchArmor(new ItemStack(Material.IRON_HELMET),
                parts.getConfigurationSection("helmet"), "basic", "helmet"));
        // Plain material names match regardless of case.
        assertTrue(ItemUtils.isMatch(helmet, "iron_helmet"));
        assertFalse(ItemUtils.isMatch(helmet, "IRON_BOOTS"));

        CustomStack.register("fuel", Material.COAL);
        ItemStack custom = CustomStack.getInstance("fuel").getItemStack();
        assertTrue(ItemUtils.isMatch(custom, "itemsadder:fuel"));
        // An extra namespace segment before the id still matches.
        assertTrue(ItemUtils.isMatch(custom, "itemsadder:pack:fuel"));
        assertFalse(ItemUtils.isMatch(custom, "itemsadder:gem"));

        ItemStack nexo = new ItemBuilder("ore", Material.COAL).build();
        // Nexo ids are compared without regard to case.
        assertTrue(ItemUtils.isMatch(nexo, "nexo:ORE"));
        assertFalse(ItemUtils.isMatch(nexo, "nexo:gem"));
    }

    @Test
    void formatColorTranslatesLegacyAndHexCodes() {
        assertEquals("§aGo §x§F§F§0§0§8§8Red", ItemUtils.formatColor("&aGo &#FF0088Red"));
        assertNull(ItemUtils.formatColor(null));
    }

    @Test
    void withoutVulcanFlightSetsMetadataAndPermissionsUntilItStops() {
        StandInPlayer steve = join("Steve", "world");
        // Vulcan is never enabled in this class, so flight uses the metadata and permission
        // fallback.
        AnticheatTest.fly(steve, true);
        assertFalse(plugin.getAnticheatManager().isVulcanEnabled());
        assertTrue(steve.hasMetadata("vulcan:bypass") && steve.hasMetadata("vulcan:exempt"));
        assertTrue(steve.hasPermission("vulcan.bypass.flight") && steve.hasPermission("vulcan.bypass.flightc"));
        AnticheatTest.fly(steve, false);
        assertFalse(steve.hasMetadata("vulcan:bypass") || steve.hasMetadata("vulcan:exempt"));
        assertFalse(steve.hasPermission("vulcan.bypass.flight") || steve.hasPermission("vulcan.bypass.flightc"));
        // Nothing reaches the Vulcan API in this mode.
        assertTrue(VulcanAPI.getApi().bypasses.isEmpty());
    }
}
