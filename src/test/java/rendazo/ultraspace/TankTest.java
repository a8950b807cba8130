/*
 * Checks the oxygen tank item. It covers opening its 9-slot window by right-click, filling the
 * tank through that window or by clicking oxygen onto it, the per-inventory tank limit, and
 * keeping tanks and oxygen off blocks, heads and the ground. It also covers saving the window's
 * contents back into the right tank. The helpers fire Bukkit events through server.call and mostly
 * return whether the plug-in cancelled them. loose makes a tank that is in no inventory, cursor
 * lifts a slot's stack onto the cursor, and top is the open view's upper inventory.
 */
package rendazo.ultraspace;

import static org.bukkit.event.inventory.ClickType.*;
import static org.bukkit.event.inventory.InventoryAction.*;
import static org.bukkit.event.inventory.InventoryType.SlotType.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.entity.Item;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInPlayer;

class TankTest extends PluginTest {

    static final String MAX = "§cToo many tanks of type space_tanks! Max allowed: ";

    PlayerInteractEvent use(StandInPlayer p, ItemStack item, Block block, EquipmentSlot hand) {
        return server.call(new PlayerInteractEvent(p, block == null ? Action.RIGHT_CLICK_AIR : Action.RIGHT_CLICK_BLOCK,
                item, block, hand));
    }

    boolean click(StandInPlayer p, InventoryType.SlotType type, int raw, ClickType c, InventoryAction a, int key) {
        // Raw slots count the top inventory first. With the 9-slot tank open, raw 36 is hotbar
        // slot 0; with a 27-slot chest, raw 59 is hotbar slot 5.
        return server.call(new InventoryClickEvent(p.getOpenInventory(), type, raw, c, a, key)).isCancelled();
    }

    boolean pickup(StandInPlayer p, ItemStack tank) {
        // The tank is offered as a ground item entity, with no items left over.
        return server.call(new EntityPickupItemEvent(p, new Item(tank), 0)).isCancelled();
    }

    ItemStack loose(int oxygen) {
        ItemStack tank = plugin.getTankManager().createTank("basic_tank");
        // With 0 oxygen the tank keeps the contents createTank gave it.
        if (oxygen > 0) {
            plugin.getTankManager().setTankInventory(tank, new ItemStack[] {new ItemStack(Material.PRISMARINE_CRYSTALS, oxygen)});
        }
        return tank;
    }

    /** Takes the stack in a slot onto the cursor. */
    void cursor(StandInPlayer p, int slot) {
        p.setItemOnCursor(p.getInventory().getItem(slot));
        p.getInventory().setItem(slot, null);
    }

    Inventory top(StandInPlayer p) {
        return p.getOpenInventory().getTopInventory();
    }

    @Test
    void rightClickOpensTankGuiFromMainHandOnly() {
        StandInPlayer steve = join("Steve", "space");
        ItemStack tank = give(steve, "tank", "basic_tank", 0);
        // Right-clicking air with the main hand is cancelled and opens a 9-slot view titled with
        // the oxygen count, 0 here.
        assertTrue(use(steve, tank, null, EquipmentSlot.HAND).isCancelled());
        assertEquals(9, top(steve).getSize());
        assertEquals("§8Oxygen Tank (0)", top(steve).getTitle());
        steve.closeInventory();

        PlayerInteractEvent chest = use(steve, tank, new Block(Material.CHEST), EquipmentSlot.HAND);
        // On a chest the click is left alone and block use stays DEFAULT. The player's own
        // CRAFTING view stays on top instead of the tank window.
        assertFalse(chest.isCancelled());
        assertEquals(Event.Result.DEFAULT, chest.useInteractedBlock());
        assertEquals(InventoryType.CRAFTING, top(steve).getType());

        steve.getInventory().setItemInOffHand(tank);
        steve.getInventory().setItem(0, null);
        // From the off hand the click is still cancelled, but only a message is sent and no window
        // opens.
        assertTrue(use(steve, tank, null, EquipmentSlot.OFF_HAND).isCancelled());
        assertEquals(InventoryType.CRAFTING, top(steve).getType());
        assertEquals(List.of("§cEquip it in your main hand to open it!"), steve.messages);
    }

    @Test
    void guiTakesOxygenFreezesTanksAndSavesOnClose() throws Exception {
        StandInPlayer steve = join("Steve", "space");
        ItemStack tank = give(steve, "tank", "basic_tank", 0);
        console("ultraspace give oxygen Steve basic_oxygen 10");
        use(steve, tank, null, EquipmentSlot.HAND);
        cursor(steve, 1);
        // Putting oxygen into tank slot 0 is allowed; the test then moves the stack by hand.
        assertFalse(click(steve, CONTAINER, 0, LEFT, PLACE_ALL, -1));
        top(steve).setItem(0, steve.getItemOnCursor());
        steve.setItemOnCursor(null);
        // Raw 36 is hotbar slot 0, which holds the open tank, so clicking it is refused while the
        // window is open.
        assertTrue(click(steve, QUICKBAR, 36, LEFT, PICKUP_ALL, -1));
        steve.closeInventory();
        // Closing writes the 10 items back into the tank, and its name and lore show the count.
        assertEquals("§bOxygen Tank §7(10)", tank.getItemMeta().getDisplayName());
        assertEquals(List.of("§7Oxygen: §f10§z§j§p"), tank.getItemMeta().getLore());

        // Only filled tanks count: the first oxygen into an empty tank would make a second one.
        edit("tanks.yml", "max_in_inventory: 3", "max_in_inventory: 1");
        edit("tanks.yml", "only_count_filled: false", "only_count_filled: true");
        ItemStack empty = give(steve, "tank", "basic_tank", 1);
        console("ultraspace give oxygen Steve basic_oxygen 5");
        steve.getInventory().setHeldItemSlot(1);
        use(steve, empty, null, EquipmentSlot.HAND);
        cursor(steve, 2);
        // The first tank already holds oxygen, so filling this empty one would make two filled
        // tanks against a limit of 1. The click is therefore refused with the limit message.
        assertTrue(click(steve, CONTAINER, 0, LEFT, PLACE_ALL, -1));
        assertEquals(MAX + "1", steve.messages.get(steve.messages.size() - 1));
    }

    @Test
    void oxygenClickedOntoFreshTankPoursIn() {
        StandInPlayer steve = join("Steve", "space");
        ItemStack tank = give(steve, "tank", "basic_tank", 0);
        console("ultraspace give oxygen Steve basic_oxygen 10");
        use(steve, tank, null, EquipmentSlot.HAND);
        cursor(steve, 1);
        // Dropping oxygen onto the tank at raw 36 is cancelled and handled by the plug-in. The
        // cursor ends with 0 items, the tank's lore shows 10, and the open window shows them in
        // slot 0.
        assertTrue(click(steve, QUICKBAR, 36, LEFT, SWAP_WITH_CURSOR, -1));
        assertEquals(0, steve.getItemOnCursor().getAmount());
        assertEquals(List.of("§7Oxygen: §f10§z§j§p"), tank.getItemMeta().getLore());
        assertEquals(10, top(steve).getItem(0).getAmount());

        // Oxygen put in the open view and not saved yet stays when more is poured onto the tank.
        top(steve).setItem(1, new ItemStack(Material.PRISMARINE_CRYSTALS, 3));
        console("ultraspace give oxygen Steve basic_oxygen 5");
        cursor(steve, 1);
        assertTrue(click(steve, QUICKBAR, 36, LEFT, SWAP_WITH_CURSOR, -1));
        steve.closeInventory();
        // 10 saved, 3 placed unsaved in the open view and 5 poured on give 18 once the window
        // closes.
        assertEquals(18, plugin.getTankManager().getTotalOxygen(tank));

        // With no window open, a fresh tank takes the oxygen as well.
        ItemStack fresh = give(steve, "tank", "basic_tank", 1);
        console("ultraspace give oxygen Steve basic_oxygen 4");
        cursor(steve, 2);
        // In the player's own view raw 37 is hotbar slot 1, where the fresh tank landed.
        assertTrue(click(steve, QUICKBAR, 37, LEFT, SWAP_WITH_CURSOR, -1));
        assertEquals(4, plugin.getTankManager().getTotalOxygen(fresh));
    }

    @Test
    void tankLimitGuardsPickupAndClicksInSpace() {
        StandInPlayer steve = join("Steve", "space");
        for (int i = 0; i < 3; i++) {
            // Three tanks reach the limit of 3 set in tanks.yml.
            give(steve, "tank", "basic_tank", i);
        }
        // A fourth tank is refused by four routes: picking it up, shift-clicking it out of a
        // chest, moving it with a number key, and placing it on hotbar slot 5 (raw 59). These four
        // refusals leave three limit messages.
        assertTrue(pickup(steve, loose(0)));
        steve.openInventory(Bukkit.createInventory(null, 27, "Chest"));
        top(steve).setItem(0, loose(0));
        assertTrue(click(steve, CONTAINER, 0, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY, -1));
        assertTrue(click(steve, CONTAINER, 0, NUMBER_KEY, HOTBAR_SWAP, 5));
        steve.setItemOnCursor(loose(0));
        assertTrue(click(steve, QUICKBAR, 59, LEFT, PLACE_ALL, -1));
        assertEquals(List.of(MAX + "3", MAX + "3", MAX + "3"), steve.messages);

        // The ultraspace.bypass permission lifts the limit, and in "world" Alex meets no limit at
        // all.
        steve.addAttachment(plugin).setPermission("ultraspace.bypass", true);
        assertFalse(pickup(steve, loose(0)));
        assertFalse(click(steve, CONTAINER, 0, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY, -1));
        StandInPlayer alex = join("Alex", "world");
        for (int i = 0; i < 3; i++) {
            give(alex, "tank", "basic_tank", i);
        }
        assertFalse(pickup(alex, loose(0)));
    }

    @Test
    void tanksAndOxygenStayOffBlocksHeadsAndTheGround() {
        StandInPlayer steve = join("Steve", "world");
        ItemStack tank = give(steve, "tank", "basic_tank", 0);
        // Tanks and oxygen items are refused as blocks, while an ordinary block such as stone can
        // still be placed.
        assertTrue(server.call(new BlockPlaceEvent(steve, tank)).isCancelled());
        assertTrue(server.call(new BlockPlaceEvent(steve, new ItemStack(Material.PRISMARINE_CRYSTALS))).isCancelled());
        assertFalse(server.call(new BlockPlaceEvent(steve, new ItemStack(Material.STONE))).isCancelled());

        for (String hat : new String[] {"/hat", "/essentials:hat", "/cmi hat"}) {
            steve.chat(hat);
        }
        // Each of the three hat command forms is refused with the same message.
        assertEquals(3, steve.messages.size());
        steve.messages.forEach(m -> assertEquals("§c¡No puedes ponerte el tanque de oxígeno en la cabeza!", m));

        use(steve, tank, null, EquipmentSlot.HAND);
        // Dropping the tank is refused while its window is open and allowed after it closes.
        assertTrue(server.call(new PlayerDropItemEvent(steve, new Item(tank))).isCancelled());
        steve.closeInventory();
        assertFalse(server.call(new PlayerDropItemEvent(steve, new Item(tank))).isCancelled());

        // Shift-clicking the tank out of hotbar slot 0 is refused. So is placing it from the
        // cursor onto raw 5, the helmet slot of the player's own view.
        assertTrue(click(steve, QUICKBAR, 36, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY, -1));
        cursor(steve, 0);
        assertTrue(click(steve, ARMOR, 5, LEFT, PLACE_ALL, -1));
    }

    @Test
    void disablingSavesOpenTank() {
        StandInPlayer steve = join("Steve", "space");
        ItemStack tank = give(steve, "tank", "basic_tank", 0);
        use(steve, tank, null, EquipmentSlot.HAND);
        top(steve).setItem(3, new ItemStack(Material.PRISMARINE_CRYSTALS, 7));
        // Disabling the plug-in saves the 7 unsaved items into the open tank and closes the
        // window.
        server.disablePlugin(plugin);
        assertEquals(7, plugin.getTankManager().getTotalOxygen(tank));
        assertEquals(InventoryType.CRAFTING, top(steve).getType());
    }

    @Test
    void tankLimitRules() throws Exception {
        StandInPlayer empties = join("A", "space");
        StandInPlayer filled = join("B", "space");
        for (int i = 0; i < 3; i++) {
            give(empties, "tank", "basic_tank", i);
            // A holds three empty tanks and B three tanks with one oxygen item each, so each
            // player starts at the limit of 3.
            tankWithOxygen(filled, 1);
        }
        // Every "false" just before a "worlds" line becomes true. Afterwards only filled tanks
        // count, so A may take any tank and B only an empty one.
        edit("tanks.yml", "false\n    worlds", "true\n    worlds");
        assertFalse(pickup(empties, loose(0)));
        assertFalse(pickup(empties, loose(1)));
        assertFalse(pickup(filled, loose(0)));
        assertTrue(pickup(filled, loose(1)));

        // A group overrides the tank's own limit, even where the group does not apply.
        edit("tanks.yml", "worlds: [space]", "worlds: [moon]");
        // With the group's world moved to moon, B may take a filled tank in space.
        assertFalse(pickup(filled, loose(1)));

        // Out of the group, basic_tank falls back to its own limit, which counts A's empty tanks.
        // Flipping the "false" before "consume" makes that limit count filled tanks only,
        // reversing the result for A and B.
        edit("tanks.yml", "tanks: [basic_tank]", "tanks: []");
        assertTrue(pickup(empties, loose(0)));
        edit("tanks.yml", "false\n    consume", "true\n    consume");
        assertFalse(pickup(empties, loose(0)));
        assertTrue(pickup(filled, loose(1)));
    }

    @Test
    void guiRefusesWrongItemByEveryPath() {
        StandInPlayer steve = join("Steve", "space");
        ItemStack tank = give(steve, "tank", "basic_tank", 0);
        steve.getInventory().setItem(3, new ItemStack(Material.STONE, 5));
        console("ultraspace give oxygen Steve basic_oxygen 10");
        use(steve, tank, null, EquipmentSlot.HAND);

        // Slot 1 holds the oxygen and slot 3 the stone. Each of the four routes must refuse only
        // the stone: shift-click, number key, placing from the cursor, and dragging over slots 0
        // and 1.
        for (int slot : new int[] {1, 3}) {
            boolean wrong = slot == 3;
            ItemStack item = steve.getInventory().getItem(slot);
            assertEquals(wrong, click(steve, QUICKBAR, 36 + slot, SHIFT_LEFT, MOVE_TO_OTHER_INVENTORY, -1));
            assertEquals(wrong, click(steve, CONTAINER, 0, NUMBER_KEY, HOTBAR_SWAP, slot));
            steve.setItemOnCursor(item);
            assertEquals(wrong, click(steve, CONTAINER, 0, LEFT, PLACE_ALL, -1));
            assertEquals(wrong, server.call(new InventoryDragEvent(steve.getOpenInventory(), null, item, false,
                    Map.of(0, item, 1, item))).isCancelled());
            steve.setItemOnCursor(null);
        }
        // Each refusal of the stone sends "Invalid Item", four in all.
        assertEquals(List.of("Invalid Item", "Invalid Item", "Invalid Item", "Invalid Item"), steve.messages);
    }

    @Test
    void guiSavesIntoTankThatMovedSlots() {
        StandInPlayer steve = join("Steve", "space");
        ItemStack tank = give(steve, "tank", "basic_tank", 0);
        use(steve, tank, null, EquipmentSlot.HAND);
        // The tank moves from slot 0 to slot 7 while its window is open, and closing still saves
        // the 4 items into it.
        steve.getInventory().setItem(7, tank);
        steve.getInventory().setItem(0, null);
        top(steve).setItem(0, new ItemStack(Material.PRISMARINE_CRYSTALS, 4));
        steve.closeInventory();
        assertEquals(4, plugin.getTankManager().getTotalOxygen(steve.getInventory().getItem(7)));

        // Another tank of the same type now in the remembered slot gets nothing.
        steve.getInventory().setHeldItemSlot(7);
        use(steve, tank, null, EquipmentSlot.HAND);
        steve.getInventory().setItem(2, tank);
        ItemStack other = loose(0);
        // The tank opened from slot 7 now sits in slot 2, and a different tank takes slot 7.
        // Closing adds 6 to the tank's 4 for 10 and leaves the newcomer empty.
        steve.getInventory().setItem(7, other);
        top(steve).setItem(1, new ItemStack(Material.PRISMARINE_CRYSTALS, 6));
        steve.closeInventory();
        assertEquals(0, plugin.getTankManager().getTotalOxygen(other));
        assertEquals(10, plugin.getTankManager().getTotalOxygen(tank));
    }
}
