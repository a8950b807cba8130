/*
 * Handles inventory events for jetpacks in two roles. Clicking a jetpack while holding its valid
 * fuel refuels it through JetpackManager, writes the jetpack back to an armour slot and refreshes
 * that jetpack's open storage view. While a jetpack view is open (its top inventory is held by a
 * JetpackHolder), clicks and drags may only move the configured fuel into it, and jetpack items
 * cannot be moved at all. The accepted fuel is read from jetpacks.<id>.accepted_fuel and then from
 * fuels.<fuelId>.item and .name. Closing the view saves its contents through saveJetpack.
 */
package rendazo.ultraspace;

import org.bukkit.Bukkit;
import org.bukkit.Sound;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

public class JetpackGUIListener implements Listener {

    private final UltraSpacePlugin plugin;

    public JetpackGUIListener(UltraSpacePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        Player player = (Player) event.getWhoClicked();

        ItemStack current = event.getCurrentItem();
        ItemStack cursor = event.getCursor();

        // The refuel path runs before any view checks and only when the cursor holds a non-air
        // item.
        if (cursor != null && !cursor.getType().isAir()) {
            ItemStack target = null;

            if (current != null && plugin.getJetpackManager().isJetpack(current)) {
                target = current;
            } else if (event.getSlotType() == InventoryType.SlotType.ARMOR) {
                ItemStack armorItem = event.getCurrentItem();
                if (plugin.getJetpackManager().isJetpack(armorItem)) {
                    target = armorItem;
                }
            }

            if (target != null && plugin.getJetpackManager().isValidFuel(target, cursor)) {
                // Cancelling keeps the cursor stack from being placed or swapped; the fuel is
                // instead taken by refuelJetpack below.
                event.setCancelled(true);

                // When this jetpack's GUI is open, the fuel placed in it is not saved yet, so the
                // refuel starts from the open view's contents.
                String openUuid = plugin.getJetpackManager().getJetpackUuid(plugin.getJetpackManager().getOpenJetpack(player));
                if (openUuid != null && openUuid.equals(plugin.getJetpackManager().getJetpackUuid(target)))
                    plugin.getJetpackManager().setJetpackInventory(target, event.getView().getTopInventory().getContents());

                // Returns the number of fuel items used. With 16 on the cursor and 5 consumed, the
                // cursor is left with 11.
                int consumed = plugin.getJetpackManager().refuelJetpack(target, cursor);
                if (consumed > 0) {
                    cursor.setAmount(cursor.getAmount() - consumed);

                    // Writes the refuelled jetpack back into the clicked armour slot.
                    if (event.getSlotType() == InventoryType.SlotType.ARMOR) {
                        player.getInventory().setItem(event.getSlot(), target);
                    }

                    player.playSound(player.getLocation(), Sound.ITEM_ARMOR_EQUIP_CHAIN, 1f, 1.5f);

                    // If the refuelled jetpack is the one whose view is open, its stored contents
                    // are copied into the top inventory, up to the smaller of the two sizes, so
                    // the view shows the new fuel.
                    if (plugin.getJetpackManager().isOpen(player)) {
                        ItemStack activeJetpack = plugin.getJetpackManager().getOpenJetpack(player);

                        String targetUuid = plugin.getJetpackManager().getJetpackUuid(target);
                        String activeUuid = plugin.getJetpackManager().getJetpackUuid(activeJetpack);

                        if (targetUuid != null && targetUuid.equals(activeUuid)) {
                            Inventory topInv = event.getView().getTopInventory();
                            ItemStack[] newContents = plugin.getJetpackManager().getJetpackInventory(target);

                            if (newContents != null) {
                                for (int i = 0; i < Math.min(newContents.length, topInv.getSize()); i++) {
                                    topInv.setItem(i, newContents[i]);
                                }
                            }
                        }
                    }

                    // Fix client-side inventory state
                    Bukkit.getScheduler().runTaskLater(plugin, () -> {
                        player.updateInventory();
                    }, 1L);
                }
                // Returns whenever valid fuel meets a jetpack, even if nothing was consumed, so
                // the view rules below do not run.
                return;
            }
        }

        if (plugin.getJetpackManager().isOpen(player)) {

            // isOpen alone is not enough; the top inventory must also be a jetpack view, or the
            // player is looking at some other inventory.
            if (!(event.getView().getTopInventory().getHolder() instanceof JetpackHolder))
                return;

            ItemStack activeJetpack = plugin.getJetpackManager().getOpenJetpack(player);
            if (activeJetpack == null)
                return;

            String jetpackId = plugin.getJetpackManager().getJetpackId(activeJetpack);
            String acceptedFuelId = plugin.getJetpacksConfig().getString("jetpacks." + jetpackId + ".accepted_fuel");

            // Missing fuel configuration logs a warning and returns without cancelling, so the
            // click goes ahead unchecked.
            if (acceptedFuelId == null) {
                plugin.getLogger().warning("Jetpack " + jetpackId + " has no accepted_fuel configured!");
                return;
            }

            String acceptedFuelItemStr = plugin.getFuelsConfig().getString("fuels." + acceptedFuelId + ".item");
            if (acceptedFuelItemStr == null) {
                plugin.getLogger().warning("Fuel definition not found for ID: " + acceptedFuelId);
                return;
            }

            String configFuelName = plugin.getFuelsConfig().getString("fuels." + acceptedFuelId + ".name");
            String acceptedFuelName;

            // The fuel name falls back in this order: the configured name with colours, the item's
            // own display name, the material name, and finally "Fuel".
            if (configFuelName != null && !configFuelName.isEmpty()) {
                acceptedFuelName = ItemUtils.formatColor(configFuelName);
            } else {
                ItemStack tempItem = ItemUtils.getItemFromName(acceptedFuelItemStr, null, null);
                if (tempItem != null && tempItem.hasItemMeta() && tempItem.getItemMeta().hasDisplayName()) {
                    acceptedFuelName = tempItem.getItemMeta().getDisplayName();
                } else if (tempItem != null) {
                    acceptedFuelName = tempItem.getType().name();
                } else {
                    acceptedFuelName = "Fuel";
                }
            }

            String denyMessage = ItemUtils.formatColor(plugin.getMessagesConfig()
                    .getString("jetpack_gui_invalid_item", "&cThis jetpack only accepts: {fuel_name}"))
                    .replace("{fuel_name}", acceptedFuelName);

            current = event.getCurrentItem();

            // Any click on a jetpack item, in either inventory, is cancelled while the view is
            // open.
            if (plugin.getJetpackManager().isJetpack(current)) {
                event.setCancelled(true);
                return;
            }

            // Number-key and off-hand swaps into the top inventory are judged by the hotbar item
            // that would enter it. getHotbarButton is negative when no number key was used, so
            // HOTBAR_MOVE_AND_READD falls back to the off-hand item.
            if ((event.getClick() == ClickType.SWAP_OFFHAND || event.getClick() == ClickType.NUMBER_KEY ||
                    event.getAction() == InventoryAction.HOTBAR_SWAP
                    || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD)
                    && event.getClickedInventory() != null
                    && event.getClickedInventory().equals(event.getView().getTopInventory())) {
                ItemStack hotbarItem = null;
                if (event.getClick() == ClickType.SWAP_OFFHAND) {
                    hotbarItem = player.getInventory().getItemInOffHand();
                } else if (event.getHotbarButton() >= 0) {
                    hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                } else if (event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) {
                    hotbarItem = player.getInventory().getItemInOffHand();
                }

                if (hotbarItem != null && !hotbarItem.getType().isAir()) {
                    if (!ItemUtils.isMatch(hotbarItem, acceptedFuelItemStr)) {
                        event.setCancelled(true);
                        player.sendMessage(denyMessage);
                        return;
                    }
                }
            }

            boolean clickingTopInv = event.getClickedInventory() != null
                    && event.getClickedInventory().equals(event.getView().getTopInventory());
            boolean isHotbarSwap = event.getAction() == InventoryAction.HOTBAR_SWAP
                    || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD;

            // A click in the top inventory checks the cursor item being placed; hotbar swaps are
            // excluded because they were checked above. A click in the player's own inventory is
            // checked only when it is a shift-click, which moves the clicked item into the view.
            if (clickingTopInv && !isHotbarSwap) {
                cursor = event.getCursor();
                if (cursor != null && !cursor.getType().isAir()) {
                    if (!ItemUtils.isMatch(cursor, acceptedFuelItemStr)) {
                        event.setCancelled(true);
                        player.sendMessage(denyMessage);
                    }
                }
            } else if (event.isShiftClick()) {
                if (current != null && !current.getType().isAir()) {
                    if (!ItemUtils.isMatch(current, acceptedFuelItemStr)) {
                        event.setCancelled(true);
                        player.sendMessage(denyMessage);
                    }
                }
            }
        }
    }

    /**
     * Cancels the whole drag if any raw slot lies in the top inventory (raw slots below its size)
     * and the dragged item is not the accepted fuel. Unlike clicks, the fuel name here uses only
     * the configured name, defaulting to "Fuel".
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        Player player = (Player) event.getWhoClicked();

        if (plugin.getJetpackManager().isOpen(player)) {

            if (!(event.getView().getTopInventory().getHolder() instanceof JetpackHolder))
                return;

            ItemStack activeJetpack = plugin.getJetpackManager().getOpenJetpack(player);
            if (activeJetpack == null)
                return;

            String jetpackId = plugin.getJetpackManager().getJetpackId(activeJetpack);
            String acceptedFuelId = plugin.getJetpacksConfig().getString("jetpacks." + jetpackId + ".accepted_fuel");
            if (acceptedFuelId == null)
                return;

            String acceptedFuelItemStr = plugin.getFuelsConfig().getString("fuels." + acceptedFuelId + ".item");
            if (acceptedFuelItemStr == null)
                return;

            String acceptedFuelName = ItemUtils.formatColor(
                    plugin.getFuelsConfig().getString("fuels." + acceptedFuelId + ".name", "Fuel"));
            String denyMessage = ItemUtils.formatColor(plugin.getMessagesConfig()
                    .getString("jetpack_gui_invalid_item", "&cThis jetpack only accepts: {fuel_name}"))
                    .replace("{fuel_name}", acceptedFuelName);

            for (int slot : event.getRawSlots()) {
                if (slot < event.getView().getTopInventory().getSize()) {
                    if (!ItemUtils.isMatch(event.getOldCursor(), acceptedFuelItemStr)) {
                        event.setCancelled(true);
                        player.sendMessage(denyMessage);
                        return;
                    }
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        Player player = (Player) event.getPlayer();
        if (plugin.getJetpackManager().isOpen(player)) {

            // Saves only when the inventory being closed is a jetpack view, so closing other
            // inventories while isOpen is true does not overwrite the jetpack.
            if (event.getInventory().getHolder() instanceof JetpackHolder) {
                plugin.getJetpackManager().saveJetpack(player, event.getInventory());
            }
        }
    }
}
