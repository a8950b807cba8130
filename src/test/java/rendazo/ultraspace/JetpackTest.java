/*
 * Exercises the jetpack: putting it on by right click, the sneak-left-click fuel GUI and how it
 * saves, pouring fuel by clicking it onto the item, and flight while sneaking. Flight checks cover
 * fuel use, durability wear, the anticheat bypass and the world, region and broken-item lockouts.
 * Events are fired straight through the server and the returned event is checked for cancellation,
 * while flight advances with server ticks. The flyer helper builds the shared start: a full suit,
 * a worn jetpack holding a chosen amount of coal as fuel, a tank with oxygen, and sneaking on.
 */
package rendazo.ultraspace;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.event.block.Action;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType.SlotType;
import org.bukkit.event.player.PlayerDropItemEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerItemDamageEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;
import org.junit.jupiter.api.Test;

import com.sk89q.worldedit.bukkit.BukkitAdapter;
import com.sk89q.worldedit.math.BlockVector3;
import com.sk89q.worldguard.WorldGuard;
import com.sk89q.worldguard.protection.flags.StateFlag;
import com.sk89q.worldguard.protection.regions.ProtectedCuboidRegion;

import standin.StandInPlayer;

class JetpackTest extends PluginTest {

    /**
     * Fires the interact event with whatever is in the main hand and returns it so a test can
     * check whether it was cancelled.
     */
    PlayerInteractEvent use(StandInPlayer p, Action action) {
        return server.call(new PlayerInteractEvent(p, action, p.getInventory().getItemInMainHand(), null,
                EquipmentSlot.HAND));
    }

    /**
     * raw is the raw slot of the open view and key the hotbar number for number-key clicks, -1
     * otherwise.
     */
    InventoryClickEvent click(StandInPlayer p, int raw, SlotType type, ClickType click, InventoryAction action,
            int key) {
        return server.call(new InventoryClickEvent(p.getOpenInventory(), type, raw, click, action, key));
    }

    /** A suited player with oxygen wearing a jetpack that holds that much fuel. */
    StandInPlayer flyer(String name, String world, int fuel) {
        StandInPlayer p = join(name, world);
        wearSuit(p);
        p.getInventory().setChestplate(give(p, "jetpack", "basic_jetpack", 0));
        // give leaves the jetpack in slot 0 too, so that copy is cleared and only the worn one
        // remains.
        p.getInventory().setItem(0, null);
        tankWithOxygen(p, 20);
        // Each coal becomes one unit of fuel, so flyer(..., 10) starts with 10.
        plugin.getJetpackManager().refuelJetpack(jetpack(p), new ItemStack(Material.COAL, fuel));
        p.setSneaking(true);
        return p;
    }

    ItemStack jetpack(StandInPlayer p) {
        return p.getInventory().getChestplate();
    }

    int fuel(StandInPlayer p) {
        return plugin.getJetpackManager().getTotalFuel(jetpack(p));
    }

    int damage(ItemStack item) {
        // The meta is read fresh on each call, so setDamage must write it back with setItemMeta
        // for the change to stick.
        return ((Damageable) item.getItemMeta()).getDamage();
    }

    void setDamage(ItemStack item, int damage) {
        Damageable meta = (Damageable) item.getItemMeta();
        meta.setDamage(damage);
        item.setItemMeta(meta);
    }

    @Test
    void rightClickPutsJetpackOnAndOldChestplateInHand() {
        StandInPlayer p = join("Steve", "world");
        ItemStack old = new ItemStack(Material.IRON_CHESTPLATE);
        p.getInventory().setChestplate(old);
        ItemStack jetpack = give(p, "jetpack", "basic_jetpack", 0);

        assertTrue(use(p, Action.RIGHT_CLICK_AIR).isCancelled());
        // assertSame shows the very same objects were swapped, not copies.
        assertSame(jetpack, p.getInventory().getChestplate());
        assertSame(old, p.getInventory().getItemInMainHand());
    }

    @Test
    void sneakLeftClickOpensFuelGuiAndClosingSavesFuel() {
        StandInPlayer p = join("Steve", "world");
        ItemStack jetpack = give(p, "jetpack", "basic_jetpack", 0);
        p.setSneaking(true);

        assertTrue(use(p, Action.LEFT_CLICK_AIR).isCancelled());
        // The GUI title carries the current fuel, and the GUI has 9 slots.
        assertEquals("§8Jetpack (0)", p.getOpenInventory().getTitle());
        assertEquals(9, p.getOpenInventory().getTopInventory().getSize());
        p.getOpenInventory().getTopInventory().setItem(3, new ItemStack(Material.COAL, 7));
        p.closeInventory();

        assertEquals(7, plugin.getJetpackManager().getTotalFuel(jetpack));
        assertEquals("§6Jetpack §7(7)", jetpack.getItemMeta().getDisplayName());
        assertEquals("§7Fuel: §f7§z§j§p", jetpack.getItemMeta().getLore().get(0));
        use(p, Action.LEFT_CLICK_AIR);
        assertEquals("§8Jetpack (7)", p.getOpenInventory().getTitle());

        // Fuel put in the open view and not saved yet stays when more is clicked onto the jetpack.
        p.getOpenInventory().getTopInventory().setItem(4, new ItemStack(Material.COAL, 2));
        p.setItemOnCursor(new ItemStack(Material.COAL, 5));
        // With the 9-slot GUI open, raw slot 36 is hotbar slot 0, where the jetpack lies, after 9
        // GUI slots and 27 storage slots.
        assertTrue(click(p, 36, SlotType.QUICKBAR, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR, -1).isCancelled());
        p.closeInventory();
        // 7 saved before, plus 2 left unsaved in slot 4, plus the 5 clicked in gives 14, so the
        // click did not overwrite the open view.
        assertEquals(14, plugin.getJetpackManager().getTotalFuel(jetpack));
    }

    @Test
    void fuelGuiSavesIntoJetpackThatMovedOrHasNoUuid() {
        StandInPlayer p = join("Steve", "world");
        ItemStack jetpack = give(p, "jetpack", "basic_jetpack", 0);
        ItemStack other = give(p, "jetpack", "basic_jetpack", 1);
        p.setSneaking(true);
        use(p, Action.LEFT_CLICK_AIR);
        // The two jetpacks trade slots while the GUI is open, so saving must find the opened
        // jetpack in its new slot, not the one now in slot 0.
        p.getInventory().setItem(0, other);
        p.getInventory().setItem(1, jetpack);
        p.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.COAL, 5));
        p.closeInventory();
        assertEquals(5, plugin.getJetpackManager().getTotalFuel(jetpack));
        assertEquals(0, plugin.getJetpackManager().getTotalFuel(other));

        // Tagged only by UltraJetpacks, with an id that jetpacks.yml knows.
        ItemStack ultra = new ItemStack(Material.GOLDEN_CHESTPLATE);
        ItemMeta meta = ultra.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("ultrajetpacks", "jetpack_id"),
                PersistentDataType.STRING, "basic_jetpack");
        ultra.setItemMeta(meta);
        p.getInventory().setItem(0, ultra);
        use(p, Action.LEFT_CLICK_AIR);
        p.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.COAL, 3));
        p.closeInventory();
        // Without a plugin uuid the fuel is still saved into the UltraJetpacks-tagged item.
        assertEquals(3, plugin.getJetpackManager().getTotalFuel(ultra));
    }

    @Test
    void fuelGuiRefusesOtherItemsAndHoldsJetpacks() {
        StandInPlayer p = join("Steve", "world");
        ItemStack jetpack = give(p, "jetpack", "basic_jetpack", 0);
        use(p, Action.LEFT_CLICK_AIR);
        // Without sneaking, a left click does not open the GUI.
        assertFalse(plugin.getJetpackManager().isOpen(p), "not sneaking");
        p.setSneaking(true);
        // A right click with an empty hand records the ultraspace_last_right_click metadata, which
        // blocks the left-click open until it is removed.
        server.call(new PlayerInteractEvent(p, Action.RIGHT_CLICK_AIR, null, null, EquipmentSlot.HAND));
        use(p, Action.LEFT_CLICK_AIR);
        assertFalse(plugin.getJetpackManager().isOpen(p), "right click just before");
        p.removeMetadata("ultraspace_last_right_click", plugin);
        use(p, Action.LEFT_CLICK_AIR);
        assertTrue(plugin.getJetpackManager().isOpen(p));

        ItemStack crystals = new ItemStack(Material.PRISMARINE_CRYSTALS, 4);
        p.getInventory().setItem(1, crystals);
        // Crystals in hotbar slot 1 and storage slot 9 feed the later hotbar swap and shift click.
        p.getInventory().setItem(9, crystals);
        p.setItemOnCursor(crystals);
        // Raw slot 0 is the GUI's first slot; placing a non-fuel item there is refused with the
        // accepted fuel named.
        assertTrue(click(p, 0, SlotType.CONTAINER, ClickType.LEFT, InventoryAction.PLACE_ALL, -1).isCancelled());
        assertEquals("§cThis jetpack only accepts: §6Jetpack Fuel", p.messages.get(0));
        assertTrue(server.call(new InventoryDragEvent(p.getOpenInventory(), null, crystals, false,
                Map.of(2, crystals))).isCancelled());
        p.setItemOnCursor(null);
        assertTrue(click(p, 9, SlotType.CONTAINER, ClickType.SHIFT_LEFT, InventoryAction.MOVE_TO_OTHER_INVENTORY, -1)
                .isCancelled());
        assertTrue(click(p, 0, SlotType.CONTAINER, ClickType.NUMBER_KEY, InventoryAction.HOTBAR_SWAP, 1)
                .isCancelled());
        // One refusal message per attempt: place, drag, shift click and hotbar swap give four.
        assertEquals(4, p.messages.size());

        p.setItemOnCursor(new ItemStack(Material.COAL, 3));
        // Coal is fuel, so placing it is not cancelled.
        assertFalse(click(p, 0, SlotType.CONTAINER, ClickType.LEFT, InventoryAction.PLACE_ALL, -1).isCancelled());
        p.setItemOnCursor(null);
        // Raw slot 36 holds the jetpack being filled, and it cannot be picked up while its GUI is
        // open.
        assertTrue(click(p, 36, SlotType.QUICKBAR, ClickType.LEFT, InventoryAction.PICKUP_ALL, -1).isCancelled());
        // Dropping the jetpack is blocked only while the GUI is open.
        assertTrue(server.call(new PlayerDropItemEvent(p, new org.bukkit.entity.Item(jetpack))).isCancelled());
        p.closeInventory();
        assertFalse(server.call(new PlayerDropItemEvent(p, new org.bukkit.entity.Item(jetpack))).isCancelled());
    }

    @Test
    void fuelClickedOntoJetpackPoursIn() {
        StandInPlayer p = join("Steve", "world");
        ItemStack inHand = give(p, "jetpack", "basic_jetpack", 0);
        ItemStack worn = give(p, "jetpack", "basic_jetpack", 1);
        p.getInventory().setChestplate(worn);
        p.getInventory().setItem(1, null);
        ItemStack coal = new ItemStack(Material.COAL, 10);
        p.setItemOnCursor(coal);

        // The cursor stack is changed in place, so the same coal object ends at amount 0.
        assertTrue(click(p, 36, SlotType.QUICKBAR, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR, -1).isCancelled());
        assertEquals(10, plugin.getJetpackManager().getTotalFuel(inHand));
        assertEquals(0, coal.getAmount());
        // 70 is more than a 64-coal stack, and all of it fits.
        coal.setAmount(70);
        // In the player's own view raw slot 6 is the chestplate slot, so the worn jetpack takes
        // fuel too, and its name updates to 70.
        assertTrue(click(p, 6, SlotType.ARMOR, ClickType.LEFT, InventoryAction.SWAP_WITH_CURSOR, -1).isCancelled());
        assertEquals(70, plugin.getJetpackManager().getTotalFuel(p.getInventory().getChestplate()));
        assertEquals("§6Jetpack §7(70)", p.getInventory().getChestplate().getItemMeta().getDisplayName());
        assertEquals(0, coal.getAmount());
    }

    @Test
    void sneakingInSpaceFliesWithBypassUntilReleased() {
        StandInPlayer p = flyer("Steve", "space", 10);
        // A fall distance of 6 is set so the reset by flight can be seen.
        p.setFallDistance(6);
        server.tick(1);

        assertEquals(0.6, p.getVelocity().getY(), 1e-9);
        assertEquals(0.5, p.getVelocity().getZ(), 1e-9);
        assertEquals(0, p.getFallDistance());
        // One fuel is used on the first flight tick: 10 becomes 9.
        assertEquals(9, fuel(p));
        assertTrue(p.hasMetadata("vulcan:bypass"));
        assertTrue(p.hasPermission("vulcan.bypass.flight"));

        p.setSneaking(false);
        server.tick(1);
        // Releasing sneak ends the bypass on the next tick.
        assertFalse(p.hasMetadata("vulcan:bypass"));
        assertFalse(p.hasPermission("vulcan.bypass.flight"));
        // Forty more ticks pass with suit and oxygen, and Steve survives.
        server.tick(40);
        assertFalse(p.isDead());
    }

    @Test
    void ultraJetpackOnlyGetsBypassAndNoFall() {
        StandInPlayer p = join("Steve", "world");
        ItemStack ultra = new ItemStack(Material.GOLDEN_CHESTPLATE);
        ItemMeta meta = ultra.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("ultrajetpacks", "jetpack_id"),
                PersistentDataType.STRING, "rocket");
        ultra.setItemMeta(meta);
        p.getInventory().setChestplate(ultra);
        p.setFallDistance(6);
        p.setSneaking(true);
        server.tick(1);

        assertTrue(p.hasMetadata("vulcan:bypass"));
        assertEquals(0, p.getFallDistance());
        // The UltraJetpacks item gets no thrust from this plugin, only the bypass and the fall
        // reset.
        assertEquals(0, p.getVelocity().getY());
        // Even in world, where flightLockouts shows this plugin's jetpacks are refused, this item
        // sends no message.
        assertTrue(p.messages.isEmpty(), "no world lockout");
    }

    @Test
    void flightWearsDurabilityEachInterval() throws Exception {
        // Turns durability loss on, keeping stay_broken as it is.
        edit("jetpacks.yml", "enabled: false\n      stay_broken", "enabled: true\n      stay_broken");
        StandInPlayer p = flyer("Steve", "space", 30);
        server.tick(1);
        // Damage goes up by 1 on the first flight tick, stays at 1 through tick 20, and reaches 2
        // on tick 21, so wear comes every 20 ticks starting with the first.
        assertEquals(1, damage(jetpack(p)));
        server.tick(19);
        assertEquals(1, damage(jetpack(p)));
        server.tick(1);
        assertEquals(2, damage(jetpack(p)));
    }

    @Test
    void disablingSavesOpenFuelGui() {
        StandInPlayer p = join("Steve", "world");
        ItemStack jetpack = give(p, "jetpack", "basic_jetpack", 0);
        p.setSneaking(true);
        use(p, Action.LEFT_CLICK_AIR);
        p.getOpenInventory().getTopInventory().setItem(0, new ItemStack(Material.COAL, 5));

        // Disabling saves the 5 coal still in the open GUI and closes it.
        server.disablePlugin(plugin);
        assertEquals(5, plugin.getJetpackManager().getTotalFuel(jetpack));
        assertFalse(plugin.getJetpackManager().isOpen(p));
    }

    @Test
    void flightLockouts() throws Exception {
        StandInPlayer p = flyer("Steve", "world", 10);
        server.tick(3);
        // Three ticks of a held sneak send the message only once, with no thrust and no fuel used.
        assertEquals(List.of("§cYou cannot use jetpacks in this world!"), p.messages);
        assertEquals(0, p.getVelocity().getY());
        assertEquals(10, fuel(p));
        p.setSneaking(false);
        server.tick(1);
        p.setSneaking(true);
        server.tick(1);
        // Releasing and pressing again allows a second message.
        assertEquals(2, p.messages.size(), "released sneak unlocks the check");

        ProtectedCuboidRegion region = new ProtectedCuboidRegion("pad", BlockVector3.at(-5, 0, -5),
                BlockVector3.at(5, 100, 5));
        region.setFlag(WGUtils.SPACE_JETPACK_FLIGHT, StateFlag.State.DENY);
        WorldGuard.getInstance().getPlatform().getRegionContainer()
                .get(BukkitAdapter.adapt(server.getWorld("space"))).addRegion(region);
        StandInPlayer s = flyer("Alex", "space", 10);
        server.tick(1);
        assertEquals("§cJetpack flight is disabled in this region!", s.messages.get(0));
        assertEquals(0, s.getVelocity().getY());
        assertFalse(s.hasMetadata("vulcan:bypass"));

        region.setFlag(WGUtils.SPACE_JETPACK_FLIGHT, StateFlag.State.ALLOW);
        s.setSneaking(false);
        server.tick(1);
        // A single coal leaves exactly one unit of fuel.
        plugin.getJetpackManager().setJetpackInventory(jetpack(s), new ItemStack[] {new ItemStack(Material.COAL)});
        s.setSneaking(true);
        server.tick(1);
        assertEquals(0.6, s.getVelocity().getY(), 1e-9);
        s.setVelocity(new org.bukkit.util.Vector(0, 0, 0));
        server.tick(10);
        // That one unit goes on the first tick, so by ten ticks later the thrust has stopped for
        // lack of fuel.
        assertEquals(0, s.getVelocity().getY(), "no fuel stops the thrust");
        assertFalse(s.hasMetadata("vulcan:bypass"), "and ends the bypass");

        // Durability on with stay_broken, so an item one short of breaking counts as broken.
        edit("jetpacks.yml", "enabled: false\n      stay_broken: false", "enabled: true\n      stay_broken: true");
        s.setSneaking(false);
        server.tick(1);
        plugin.getJetpackManager().refuelJetpack(jetpack(s), new ItemStack(Material.COAL, 5));
        // A golden chestplate breaks at 112 damage, so 111 is the broken-but-kept state.
        setDamage(jetpack(s), 111);
        s.setSneaking(true);
        server.tick(1);
        assertEquals("§cYour jetpack is broken and needs repair!", s.messages.get(1));
        assertEquals(0, s.getVelocity().getY());
        // The refused flight used none of the 5 fuel.
        assertEquals(5, fuel(s));

        // A region that denies flight mid-flight ends the bypass too.
        p.setSneaking(false);
        server.tick(1);
        // Steve moves into the pad region, which is ALLOW at this point, so his flight starts.
        p.teleport(new Location(server.getWorld("space"), 0.5, 64, 0.5));
        p.setSneaking(true);
        server.tick(1);
        assertTrue(p.hasMetadata("vulcan:bypass"));
        region.setFlag(WGUtils.SPACE_JETPACK_FLIGHT, StateFlag.State.DENY);
        server.tick(1);
        // Flipping the flag to DENY mid-flight ends the bypass on the next tick.
        assertFalse(p.hasMetadata("vulcan:bypass"));
    }

    @Test
    void fuelUsedOncePerConsumeInterval() throws Exception {
        edit("jetpacks.yml", "consume_interval_ticks: 5", "consume_interval_ticks: 3");
        StandInPlayer p = flyer("Steve", "space", 10);
        // With a 3-tick interval fuel drops on ticks 1, 4 and 7: 10 to 9, then 8, then 7.
        server.tick(3);
        assertEquals(9, fuel(p));
        server.tick(1);
        assertEquals(8, fuel(p));
        server.tick(3);
        assertEquals(7, fuel(p));
    }

    @Test
    void durabilityStaysOneShortOfBreaking() throws Exception {
        // Loss per interval rises to 5 with stay_broken on.
        edit("jetpacks.yml", "enabled: false\n      stay_broken: false\n      interval_ticks: 20\n      loss_amount: 1",
                "enabled: true\n      stay_broken: true\n      interval_ticks: 20\n      loss_amount: 5");
        StandInPlayer p = flyer("Steve", "space", 10);
        setDamage(jetpack(p), 108);
        server.tick(1);
        // 108 plus 5 would be 113, past breaking, so damage stops at 111 while the first tick
        // still uses one fuel.
        assertEquals(111, damage(jetpack(p)));
        assertEquals(9, fuel(p));
        // Broken mid-flight: one message for the press, and the bypass ends.
        server.tick(2);
        // Two more ticks give one broken message in total, and the bypass ends.
        assertEquals(List.of("§cYour jetpack is broken and needs repair!"), p.messages);
        assertFalse(p.hasMetadata("vulcan:bypass"));

        ItemStack jetpack = jetpack(p);
        setDamage(jetpack, 100);
        // From 100, a hit of 11 reaches 111 and is allowed; a hit of 12 would reach 112, the
        // breaking point, and is cancelled.
        assertFalse(server.call(new PlayerItemDamageEvent(p, jetpack, 11)).isCancelled());
        assertTrue(server.call(new PlayerItemDamageEvent(p, jetpack, 12)).isCancelled());
        // The damage ends at 111, one short of breaking.
        assertEquals(111, damage(jetpack));

        edit("jetpacks.yml", "stay_broken: true", "stay_broken: false");
        setDamage(jetpack, 108);
        // With stay_broken off the same breaking hit is not cancelled, and nothing changes the
        // damage.
        assertFalse(server.call(new PlayerItemDamageEvent(p, jetpack, 12)).isCancelled());
        assertEquals(108, damage(jetpack));
    }
}
