/*
 * Drives /ultraspace from an op, a non-op and the console, and checks the chat replies, tab
 * completion and the items placed in Steve's inventory. Expected replies are read back from
 * messages.yml in the plugin's data folder when each check runs. The tests therefore follow
 * whatever text that file holds, with & color codes translated. Before each test Ada is opped and
 * both Ada and Steve join the world named world.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class CommandTest extends PluginTest {

    StandInPlayer admin;
    StandInPlayer steve;

    @BeforeEach
    void players() {
        // Only Ada is opped; Bob in permissionRefused shows what a player without op gets.
        server.op("Ada");
        admin = join("Ada", "world");
        steve = join("Steve", "world");
    }

    String msg(String key) {
        // The file is loaded on every call, so a change to messages.yml is seen at once; a key
        // missing from it gives null text.
        String text = YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "messages.yml")).getString(key);
        return ChatColor.translateAlternateColorCodes('&', text);
    }

    String last(StandInPlayer p) {
        // Throws IndexOutOfBoundsException when the player has received no message yet.
        return p.messages.get(p.messages.size() - 1);
    }

    String tag(ItemStack item, String key) {
        // Reads a string tag under the plugin's own namespace; it is null when the item lacks that
        // key.
        return item.getItemMeta().getPersistentDataContainer().get(new NamespacedKey(plugin, key), PersistentDataType.STRING);
    }

    ItemStack slot(int i) {
        return steve.getInventory().getItem(i);
    }

    /** The sent line around the item name, whose placeholders are left aside. */
    void assertGiven(String key, String amount, String nameKey) {
        // For a template A{tank_name}B, splitting on the placeholder gives A and B with amount and
        // player filled in. The placeholder must have text after it, or split drops the trailing
        // empty part and around[1] is out of range.
        String[] around = msg(key).replace("{amount}", amount).replace("{player}", "Steve").split("\\{" + nameKey + "\\}");
        assertTrue(last(admin).startsWith(around[0]) && last(admin).endsWith(around[1]), last(admin));
    }

    @Test
    void helpListsSubCommands() {
        admin.chat("/ultraspace");
        // Six lines come back; the second starts the give tank entry and the sixth is the reload
        // entry.
        assertEquals(6, admin.messages.size());
        assertTrue(admin.messages.get(1).startsWith("§e/ultraspace give tank"));
        assertEquals("§e/ultraspace reload", admin.messages.get(5));
    }

    @Test
    void reloadRecreatesFilesAndReadsEdits() throws Exception {
        Path folder = plugin.getDataFolder().toPath();
        // Deleting fuels.yml checks that reload writes a missing file back; the first oxygen
        // rename is replaced again further down.
        Files.delete(folder.resolve("fuels.yml"));
        Path oxygen = folder.resolve("oxygen.yml");
        Files.writeString(oxygen, Files.readString(oxygen).replace("&bOxygen", "&bAir"));
        admin.chat("/ultraspace reload");
        assertEquals(msg("reload_success"), last(admin));
        assertTrue(Files.exists(folder.resolve("fuels.yml")));

        // The second rename goes through the console, and the oxygen item given afterwards must
        // show it, so the console reload re-read oxygen.yml.
        Files.writeString(oxygen, Files.readString(oxygen).replace("&bAir", "&bGas"));
        console("ultraspace reload");
        console("ultraspace give oxygen Steve basic_oxygen");
        console("ultraspace give fuel Steve basic_fuel");
        assertEquals("§bGas", slot(0).getItemMeta().getDisplayName());
        assertEquals(Material.COAL, slot(1).getType());
    }

    @Test
    void giveTank() {
        admin.chat("/ultraspace give tank Steve basic_tank 2");
        assertGiven("given_tank", "2", "tank_name");
        // An amount of 2 gives two separate tanks in slots 0 and 1, each empty, so the name and
        // lore show 0.
        for (int i = 0; i < 2; i++) {
            assertEquals("basic_tank", tag(slot(i), "tank_id"));
            assertEquals("§bOxygen Tank §7(0)", slot(i).getItemMeta().getDisplayName());
            assertTrue(slot(i).getItemMeta().getLore().get(0).startsWith("§7Oxygen: §f0"));
        }
        // Tanks given in one command still get distinct uuids.
        assertNotEquals(tag(slot(0), "tank_uuid"), tag(slot(1), "tank_uuid"));
        // No third item is given.
        assertNull(slot(2));
    }

    @Test
    void giveSuit() {
        admin.chat("/ultraspace give suit Steve basic");
        assertEquals(msg("given_suit").replace("{suit_name}", "§bBasic Space Suit").replace("{player}", "Steve"), last(admin));
        String[] parts = {"helmet", "chestplate", "leggings", "boots"};
        // The parts land in slots 0 to 3 in helmet, chestplate, leggings, boots order, each tagged
        // basic_ plus its part name.
        for (int i = 0; i < 4; i++) {
            assertEquals("basic_" + parts[i], tag(slot(i), "ultraspace_suit"));
            assertEquals(1, slot(i).getEnchantmentLevel(Enchantment.PROTECTION));
        }
        assertEquals(Material.IRON_BOOTS, slot(3).getType());
    }

    @Test
    void giveOxygenAndFuel() {
        admin.chat("/ultraspace give oxygen Steve basic_oxygen 5");
        assertEquals(msg("given_oxygen").replace("{amount}", "5").replace("{oxygen_name}", "§bOxygen")
                .replace("{player}", "Steve"), last(admin));
        admin.chat("/ultraspace give fuel Steve basic_fuel 7");
        assertEquals(msg("given_fuel").replace("{amount}", "7").replace("{fuel_name}", "§6Jetpack Fuel")
                .replace("{player}", "Steve"), last(admin));
        // Oxygen and fuel come as one stack each, of the requested size, in slots 0 and 1.
        assertEquals(5, slot(0).getAmount());
        assertEquals(List.of("§7Put it in an oxygen tank."), slot(0).getItemMeta().getLore());
        assertEquals(Material.COAL, slot(1).getType());
        assertEquals(7, slot(1).getAmount());
        assertEquals("§6Jetpack Fuel", slot(1).getItemMeta().getDisplayName());
    }

    @Test
    void giveJetpack() throws Exception {
        // On a stackable item the jetpack's own stack size of 1 shows.
        edit("jetpacks.yml", "GOLDEN_CHESTPLATE", "GLASS_BOTTLE");
        admin.chat("/ultraspace give jetpack Steve basic_jetpack 2");
        assertGiven("given_jetpack", "2", "jetpack_name");
        for (int i = 0; i < 2; i++) {
            assertEquals("basic_jetpack", tag(slot(i), "jetpack_id"));
            // Even on a stackable material each jetpack holds only 1, and the two get distinct
            // uuids.
            assertEquals(1, slot(i).getMaxStackSize());
            assertEquals("§6Jetpack §7(0)", slot(i).getItemMeta().getDisplayName());
            assertTrue(slot(i).getItemMeta().getLore().get(0).startsWith("§7Fuel: §f0"));
        }
        assertNotEquals(tag(slot(0), "jetpack_uuid"), tag(slot(1), "jetpack_uuid"));
    }

    @Test
    void tabCompletion() throws Exception {
        assertEquals(List.of("give", "reload"), server.tabComplete(admin, "ultraspace "));
        // The prefix "R" still completes to reload, so matching ignores case, and the console gets
        // completions too.
        assertEquals(List.of("reload"), server.tabComplete(server.getConsoleSender(), "ultraspace R"));
        assertEquals(List.of("tank"), server.tabComplete(admin, "ultraspace give t"));
        assertEquals(List.of("Ada", "Steve"), server.tabComplete(admin, "ultraspace give tank "));
        assertEquals(List.of("Steve"), server.tabComplete(admin, "ultraspace give tank st"));
        assertEquals(List.of("basic"), server.tabComplete(admin, "ultraspace give suit Steve "));
        assertEquals(List.of("basic_oxygen"), server.tabComplete(admin, "ultraspace give oxygen Steve b"));
        assertEquals(List.of("basic_jetpack"), server.tabComplete(admin, "ultraspace give jetpack Steve "));
        assertEquals(List.of("basic_fuel"), server.tabComplete(admin, "ultraspace give fuel Steve "));
        // No fuel id starts with x, so the list is empty.
        assertEquals(List.of(), server.tabComplete(admin, "ultraspace give fuel Steve x"));
        // moon_tank is put ahead of basic_tank, and after this edit completion for "m" offers it.
        edit("tanks.yml", "  basic_tank:", "  moon_tank:\n    item: GLASS_BOTTLE\n  basic_tank:");
        assertEquals(List.of("moon_tank"), server.tabComplete(admin, "ultraspace give tank Steve m"));
    }

    @Test
    void permissionRefused() {
        StandInPlayer bob = join("Bob", "world");
        bob.chat("/ultraspace give tank Bob basic_tank");
        bob.chat("/ultraspace reload");
        // Bob, not opped, gets exactly one no_permission reply per command and nothing else.
        assertEquals(List.of(msg("no_permission"), msg("no_permission")), bob.messages);
        assertNull(bob.getInventory().getItem(0));
        // Completion is empty for him at both levels.
        assertEquals(List.of(), server.tabComplete(bob, "ultraspace "));
        assertEquals(List.of(), server.tabComplete(bob, "ultraspace give tank "));
    }

    @Test
    void unknownIdForEachType() {
        for (String type : new String[] {"tank", "suit", "oxygen", "jetpack", "fuel"}) {
            admin.chat("/ultraspace give " + type + " Steve Nope");
            // The id was typed as "Nope" but the reply shows "nope", so the id is lower-cased
            // before the error is built.
            assertEquals(msg("invalid_" + type).replace("{id}", "nope"), last(admin));
        }
        // None of the five attempts gives an item.
        assertNull(slot(0));
    }

    @Test
    void usageOnTooFewArguments() {
        admin.chat("/ultraspace give tank Steve");
        admin.chat("/ultraspace give");
        // Each short command gets exactly one usage line.
        assertEquals(2, admin.messages.size());
        for (String line : admin.messages) {
            assertTrue(line.startsWith("§cUso: /ultraspace give "), line);
        }
        assertNull(slot(0));
    }

    @Test
    void offlinePlayerNotFound() {
        admin.chat("/ultraspace give tank Nobody basic_tank");
        // Nobody never joined, so the target lookup fails.
        assertEquals(msg("player_not_found"), last(admin));
    }

    @Test
    void nonNumericAmountGivesOne() {
        for (String type : new String[] {"tank basic_tank", "oxygen basic_oxygen", "jetpack basic_jetpack", "fuel basic_fuel"}) {
            // The replace turns "tank basic_tank" into "tank Steve basic_tank", then " lots" is
            // the amount.
            console("ultraspace give " + type.replace(" ", " Steve ") + " lots");
        }
        for (int i = 0; i < 4; i++) {
            // Each non-numeric amount falls back to one item, and slot 4 stays empty after four
            // commands.
            assertEquals(1, slot(i).getAmount());
        }
        assertNull(slot(4));
    }
}
