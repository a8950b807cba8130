/*
 * Tests the plug-in's gate on teleports and portal trips from the world "world" into the world
 * "space", and how it handles suit pieces and the jetpack when they are put on by right-click,
 * shift-click, cursor swap or number key. Each test joins players through PluginTest helpers and
 * fires teleports or Bukkit events on the server. It then checks cancellation, the last chat
 * message, the player's world and where the items ended up. The gate messages show the order of
 * the checks: suit, then matching pieces, then oxygen, then tank count.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static rendazo.ultraspace.SpaceSurvivalTest.last;

import java.io.IOException;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class TravelAndSuitTest extends PluginTest {

    /**
     * Target of every gated trip: the centre of block 0,0 at height 64 in the world named "space".
     */
    Location space() {
        return new Location(server.getWorld("space"), 0.5, 64, 0.5);
    }

    /**
     * Asserts that the trip is refused, that the refusal is the last message the player received,
     * and that the player is still in "world".
     */
    void denied(StandInPlayer player, String message) {
        assertFalse(player.teleport(space()));
        assertEquals(message, last(player));
        assertEquals("world", player.getWorld().getName());
    }

    /**
     * Fires the click in the player's open view and reports whether the plug-in cancelled it. The
     * tests below expect cancellation, because the plug-in moves the items itself; the asserts on
     * slots and cursor then check that move.
     */
    boolean click(StandInPlayer player, SlotType type, int rawSlot, ClickType click, InventoryAction action, int key) {
        return server.call(new InventoryClickEvent(player.getOpenInventory(), type, rawSlot, click, action, key)).isCancelled();
    }

    @Test
    void travelIntoSpaceNeedsSuitOxygenAndTankRoom() {
        StandInPlayer steve = join("Steve", "world");
        denied(steve, "No suit!");
        // A portal trip is refused just like a teleport.
        assertFalse(steve.portal(space()));

        wearSuit(steve);
        tankWithOxygen(steve, 1);
        assertTrue(steve.portal(space()));
        assertEquals("space", steve.getWorld().getName());

        StandInPlayer alex = join("Alex", "world");
        // The bypass permission lets a player through with no suit and no oxygen.
        alex.addAttachment(plugin).setPermission("ultraspace.bypass", true);
        assertTrue(alex.teleport(space()));
    }

    @Test
    void gateChecksSuitThenOxygenThenTankCount() throws IOException {
        StandInPlayer steve = join("Steve", "world");
        PlayerInventory inv = steve.getInventory();
        // Four tanks come first, so the suit check must fail before the tank count is ever
        // reached.
        console("ultraspace give tank Steve basic_tank 4");
        denied(steve, "No suit!");

        // Makes a second suit type, other, available so that pieces of two types can be mixed.
        edit("armors.yml", "suits:\n", SpaceSurvivalTest.OTHER);
        console("ultraspace give suit Steve other");
        console("ultraspace give suit Steve basic");
        // The test relies on each give filling the next slots: tanks in 0 to 3, the other suit in
        // 4 to 7, the basic suit in 8 to 11. This loop copies the basic pieces into armor slots 39
        // (helmet) down to 36 (boots).
        for (int i = 0; i < 4; i++) {
            inv.setItem(39 - i, inv.getItem(8 + i));
        }
        ItemStack helmet = inv.getHelmet();
        // Slot 4 holds the other suit's helmet, so the worn pieces now come from two types.
        inv.setHelmet(inv.getItem(4));
        denied(steve, "§cYour space suit pieces cannot be mixed!");
        inv.setHelmet(helmet);
        denied(steve, "No oxygen!");
        // Puts one prismarine crystal into the tank in slot 0 so the oxygen check passes. The four
        // tanks then fail the count check against the limit of 3.
        plugin.getTankManager().setTankInventory(inv.getItem(0), new ItemStack[] {new ItemStack(Material.PRISMARINE_CRYSTALS, 1)});
        denied(steve, "§cToo many tanks of type space_tanks! Max allowed: 3");
        // Clearing slot 3 leaves three tanks, which the limit of 3 allows.
        inv.setItem(3, null);
        assertTrue(steve.teleport(space()));

        // Moving within a space world is not gated.
        inv.setHelmet(null);
        assertTrue(steve.teleport(new Location(server.getWorld("space"), 5, 64, 5)));
    }

    @Test
    void suitPartsAndJetpackGoOnByUseClickAndNumberKey() {
        StandInPlayer steve = join("Steve", "world");
        PlayerInventory inv = steve.getInventory();
        console("ultraspace give suit Steve basic");
        ItemStack helmet = inv.getItem(0), chest = inv.getItem(1);
        ItemStack jetpack = give(steve, "jetpack", "basic_jetpack", 4);
        ItemStack old = new ItemStack(Material.DIAMOND_HELMET);
        inv.setHelmet(old);
        // Right-click in the air with the helmet in hand. The plug-in cancels the event, wears the
        // helmet and hands back the diamond helmet it replaced.
        assertTrue(server.call(new PlayerInteractEvent(steve, Action.RIGHT_CLICK_AIR, helmet, null, EquipmentSlot.HAND)).isCancelled());
        assertSame(helmet, inv.getHelmet());
        assertSame(old, inv.getItemInMainHand());

        inv.setHelmet(null);
        inv.setItem(9, helmet);
        // Raw slot 9 of the player's own view is storage slot 9; the shift-click puts the helmet
        // straight on.
        assertTrue(click(steve, SlotType.CONTAINER, 9, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY, -1));
        assertEquals(helmet, inv.getHelmet());
        assertNull(inv.getItem(9));

        inv.setHelmet(old);
        steve.setItemOnCursor(helmet);
        // In the player's own view, raw slot 5 is the helmet slot and raw slot 6 the chestplate
        // slot. The cursor item and the worn item trade places.
        assertTrue(click(steve, SlotType.ARMOR, 5, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR, -1));
        assertSame(helmet, inv.getHelmet());
        assertSame(old, steve.getItemOnCursor());

        inv.setChestplate(chest);
        inv.setItem(4, null);
        steve.setItemOnCursor(jetpack);
        // The jetpack takes the chestplate slot, and the suit chest goes to the cursor.
        assertTrue(click(steve, SlotType.ARMOR, 6, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR, -1));
        assertSame(jetpack, inv.getChestplate());
        assertSame(chest, steve.getItemOnCursor());

        steve.setItemOnCursor(null);
        inv.setItem(2, chest);
        // Number key 2 swaps hotbar slot 2 with the chest slot, so the suit chest and the jetpack
        // trade places again.
        assertTrue(click(steve, SlotType.ARMOR, 6, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 2));
        assertSame(chest, inv.getChestplate());
        assertSame(jetpack, inv.getItem(2));
    }
}
