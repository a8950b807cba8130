/*
 * Lets players refuel oxygen tank items by clicking them with oxygen, and enforces what may enter
 * an open tank GUI. A click with an item on the cursor first tries the refuel path. If the tank
 * manager accepts the cursor item for the clicked tank, cursor items are used up and the open view
 * is redrawn when it shows that same tank. Otherwise, while a TankHolder GUI is open, clicks,
 * hotbar swaps, shift-clicks and drags are checked against the tank's accepted oxygen item and its
 * fill limit. Closing the GUI saves its contents through the tank manager.
 */
package rendazo.ultraspace;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryAction;

public class TankGUIListener implements Listener {

    /**
     * Source of the tank manager and the tanks, oxygen and messages configs used by every handler.
     */
    private final UltraSpacePlugin plugin;

    public TankGUIListener(UltraSpacePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onInventoryClick(org.bukkit.event.inventory.InventoryClickEvent event) {
        org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getWhoClicked();

        org.bukkit.inventory.ItemStack current = event.getCurrentItem();
        org.bukkit.inventory.ItemStack cursor = event.getCursor();

        // The refuel path needs an item on the cursor; a click with an empty cursor goes straight
        // to the GUI checks.
        if (cursor != null && !cursor.getType().isAir()) {
            org.bukkit.inventory.ItemStack tankItem = null;

            // The clicked item is checked first; an armor-slot click is checked on its own branch
            // so that a worn tank can be refueled.
            if (current != null && plugin.getTankManager().isTank(current)) {
                tankItem = current;
            } else if (event.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.ARMOR) {
                org.bukkit.inventory.ItemStack armorItem = event.getCurrentItem(); // The item in the slot you clicked
                if (plugin.getTankManager().isTank(armorItem)) {
                    tankItem = armorItem;
                }
            }

            if (tankItem != null && plugin.getTankManager().isValidOxygen(tankItem, cursor)) {
                // Cancelling stops the normal click, so the oxygen is not swapped or placed into
                // the slot; from here on only the code below changes the items.
                event.setCancelled(true);

                // When this tank's GUI is open, the oxygen placed in it is not saved yet, so the
                // refuel starts from the open view's contents.
                String openUuid = plugin.getTankManager().getTankUuid(plugin.getTankManager().getOpenTank(player));
                if (openUuid != null && openUuid.equals(plugin.getTankManager().getTankUuid(tankItem)))
                    plugin.getTankManager().setTankInventory(tankItem, event.getView().getTopInventory().getContents());

                // refuelTank returns how many cursor items it consumed; zero leaves the click
                // cancelled with no other effect.
                int amountUsed = plugin.getTankManager().refuelTank(tankItem, cursor);

                if (amountUsed > 0) {
                    // Example: a cursor of 10 with amountUsed 3 leaves 7 on the cursor.
                    cursor.setAmount(cursor.getAmount() - amountUsed);

                    if (event.getSlotType() == org.bukkit.event.inventory.InventoryType.SlotType.ARMOR) {
                        // Writes the refueled item back into the clicked armor slot so the worn
                        // tank carries its new state.
                        player.getInventory().setItem(event.getSlot(), tankItem);
                    }

                    player.playSound(player.getLocation(), org.bukkit.Sound.ITEM_ARMOR_EQUIP_CHAIN, 1f, 1.5f);

                    if (plugin.getTankManager().isOpen(player)) {
                        org.bukkit.inventory.ItemStack activeTank = plugin.getTankManager().getOpenTank(player);
                        String clickedUuid = plugin.getTankManager().getTankUuid(tankItem);
                        String activeUuid = plugin.getTankManager().getTankUuid(activeTank);

                        // The view is redrawn only when the UUIDs match, that is, when the
                        // refueled tank is the one whose GUI is open.
                        if (clickedUuid != null && clickedUuid.equals(activeUuid)) {
                            org.bukkit.inventory.Inventory topInv = event.getView().getTopInventory();
                            org.bukkit.inventory.ItemStack[] newContents = plugin.getTankManager()
                                    .getTankInventory(tankItem);

                            if (newContents != null) {
                                // Copies up to the smaller of the two sizes, so neither the array
                                // nor the inventory is overrun; with 27 stored items and a 54-slot
                                // view, only slots 0 to 26 are set.
                                for (int i = 0; i < Math.min(newContents.length, topInv.getSize()); i++) {
                                    topInv.setItem(i, newContents[i]);
                                }
                            }
                        }
                    }

                    // The update runs one tick later so the client is resynced after the cancelled
                    // click has been processed.
                    org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> player.updateInventory(), 1L);
                }
                // Returns even when nothing was used, so a click that reached the refuel path is
                // never also run through the GUI checks.
                return;
            }
        }

        if (plugin.getTankManager().isOpen(player)) {
            // These checks apply only when the top inventory is a tank GUI, even if the manager
            // still records a tank as open.
            if (!(event.getView().getTopInventory().getHolder() instanceof TankHolder))
                return;

            org.bukkit.inventory.ItemStack activeTank = plugin.getTankManager().getOpenTank(player);
            if (activeTank == null)
                return;

            String tankId = plugin.getTankManager().getTankId(activeTank);
            // Lookup chain: tank id gives the accepted oxygen id, which gives the item string and
            // the display name; the name defaults to "Oxygen".
            String acceptedOxygenId = plugin.getTanksConfig().getString("tanks." + tankId + ".accepted_oxygen");
            String acceptedOxygenItemStr = plugin.getOxygenConfig()
                    .getString("oxygen_types." + acceptedOxygenId + ".item");
            String acceptedOxygenName = ItemUtils.formatColor(plugin.getOxygenConfig()
                    .getString("oxygen_types." + acceptedOxygenId + ".name", "Oxygen"));

            String denyMessage = ItemUtils.formatColor(plugin.getMessagesConfig().getString("tank_gui_invalid_item",
                    "Invalid Item"))
                    .replace("{oxygen_name}", acceptedOxygenName);

            current = event.getCurrentItem();
            // Any click on a tank item is cancelled while the GUI is open, so tanks cannot be
            // moved in or out of it.
            if (plugin.getTankManager().isTank(current)) {
                event.setCancelled(true);
                return;
            }

            // Number keys and the offhand swap move an item into a top slot without using the
            // cursor, so the incoming item has to be read from the player's inventory.
            if ((event.getClick() == ClickType.SWAP_OFFHAND || event.getClick() == ClickType.NUMBER_KEY
                    || event.getAction() == InventoryAction.HOTBAR_SWAP
                    || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) &&
                    event.getClickedInventory() != null &&
                    event.getClickedInventory().equals(event.getView().getTopInventory())) {

                org.bukkit.inventory.ItemStack hotbarItem = null;
                // SWAP_OFFHAND reads the offhand, a number key reads its hotbar index, and
                // HOTBAR_MOVE_AND_READD with no button also falls back to the offhand.
                if (event.getClick() == ClickType.SWAP_OFFHAND) {
                    hotbarItem = player.getInventory().getItemInOffHand();
                } else if (event.getHotbarButton() >= 0) {
                    hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                } else if (event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) {
                    hotbarItem = player.getInventory().getItemInOffHand();
                }

                if (hotbarItem != null && !hotbarItem.getType().isAir()) {
                    if (!ItemUtils.isMatch(hotbarItem, acceptedOxygenItemStr)) {
                        event.setCancelled(true);
                        player.sendMessage(denyMessage);
                        return;
                    }
                    // The fill limit is checked only when the tank currently holds no oxygen, so
                    // it applies when a fill starts and not when oxygen is added to a tank that
                    // already has some.
                    if (!plugin.getTankManager().hasOxygenInTank(activeTank)) {
                        String limitError = plugin.getTankManager().checkTankFillLimit(player, activeTank);
                        if (limitError != null) {
                            event.setCancelled(true);
                            player.sendMessage(limitError);
                            return;
                        }
                    }
                }
            }

            // Covers cursor placements into the tank GUI; hotbar actions are left out because the
            // block above handles them.
            if (event.getClickedInventory() != null &&
                    event.getClickedInventory().equals(event.getView().getTopInventory()) &&
                    event.getAction() != InventoryAction.HOTBAR_SWAP &&
                    event.getAction() != InventoryAction.HOTBAR_MOVE_AND_READD) {

                cursor = event.getCursor();
                if (cursor != null && !cursor.getType().isAir()) {
                    if (!ItemUtils.isMatch(cursor, acceptedOxygenItemStr)) {
                        event.setCancelled(true);
                        player.sendMessage(denyMessage);
                        return;
                    }

                    if (!plugin.getTankManager().hasOxygenInTank(activeTank)) {
                        String limitError = plugin.getTankManager().checkTankFillLimit(player, activeTank);
                        if (limitError != null) {
                            event.setCancelled(true);
                            player.sendMessage(limitError);
                            return;
                        }
                    }
                }
            } else if (event.isShiftClick() && current != null && !current.getType().isAir()) {
                if (!ItemUtils.isMatch(current, acceptedOxygenItemStr)) {
                    event.setCancelled(true);
                    player.sendMessage(denyMessage);
                } else if (!plugin.getTankManager().hasOxygenInTank(activeTank)) {
                    String limitError = plugin.getTankManager().checkTankFillLimit(player, activeTank);
                    if (limitError != null) {
                        event.setCancelled(true);
                        player.sendMessage(limitError);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onInventoryDrag(org.bukkit.event.inventory.InventoryDragEvent event) {
        org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getWhoClicked();
        if (plugin.getTankManager().isOpen(player)) {
            if (!(event.getView().getTopInventory().getHolder() instanceof TankHolder))
                return;

            org.bukkit.inventory.ItemStack activeTank = plugin.getTankManager().getOpenTank(player);
            if (activeTank == null)
                return;

            String tankId = plugin.getTankManager().getTankId(activeTank);
            String acceptedOxygenId = plugin.getTanksConfig().getString("tanks." + tankId + ".accepted_oxygen");
            String acceptedOxygenItemStr = plugin.getOxygenConfig()
                    .getString("oxygen_types." + acceptedOxygenId + ".item");
            String acceptedOxygenName = ItemUtils.formatColor(plugin.getOxygenConfig()
                    .getString("oxygen_types." + acceptedOxygenId + ".name", "Oxygen"));

            String denyMessage = ItemUtils.formatColor(plugin.getMessagesConfig().getString("tank_gui_invalid_item",
                    "Invalid Item"))
                    .replace("{oxygen_name}", acceptedOxygenName);

            // Raw slots below the top inventory's size belong to the tank GUI; with 27 slots, raw
            // slots 0 to 26 are checked against the dragged item (the old cursor).
            for (int slot : event.getRawSlots()) {
                if (slot < event.getView().getTopInventory().getSize()) {
                    if (!ItemUtils.isMatch(event.getOldCursor(), acceptedOxygenItemStr)) {
                        event.setCancelled(true);
                        player.sendMessage(denyMessage);
                        return;
                    }

                    if (!plugin.getTankManager().hasOxygenInTank(activeTank)) {
                        String limitError = plugin.getTankManager().checkTankFillLimit(player, activeTank);
                        if (limitError != null) {
                            event.setCancelled(true);
                            player.sendMessage(limitError);
                            return;
                        }
                    }
                }
            }
        }
    }

    @EventHandler
    public void onInventoryClose(org.bukkit.event.inventory.InventoryCloseEvent event) {
        org.bukkit.entity.Player player = (org.bukkit.entity.Player) event.getPlayer();
        if (plugin.getTankManager().isOpen(player)) {
            if (!(event.getInventory().getHolder() instanceof TankHolder))
                return;

            // Oxygen placed in the GUI is written to the tank item here when the view closes.
            plugin.getTankManager().saveTank(player, event.getInventory());
        }
    }

}
