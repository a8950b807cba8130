/*
 * Guards and routes this plugin's special items (oxygen tanks, jetpacks, suit helmets and
 * chestplates) through Bukkit player events. Placing tanks or configured oxygen items is blocked,
 * right-clicks open or equip them, and inventory clicks are rewritten into armor swaps. In the
 * worlds listed under space_worlds, tank pickups and moves must pass
 * TankManager.checkTankAddition, and travel into those worlds needs a valid suit, oxygen and
 * inventory room. Two player metadata timestamps, ultraspace_last_right_click and
 * ultraspace_last_entity_interact, are shared between handlers so that one physical click is not
 * handled twice by different events.
 */
package rendazo.ultraspace;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityPickupItemEvent;
import org.bukkit.event.inventory.InventoryAction;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryType;
import org.bukkit.event.player.PlayerInteractAtEntityEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerPortalEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Holds no state of its own beyond the plugin reference; per-player timing is kept as player
 * metadata instead.
 */
public class PlayerListener implements Listener {

    /**
     * Every handler reaches the managers and config files through this reference at event time
     * rather than caching them.
     */
    private final UltraSpacePlugin plugin;

    public PlayerListener(UltraSpacePlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onPlayerJoin(org.bukkit.event.player.PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // The null check on the update checker comes before hasUpdate, so a plugin without a
        // checker sends nothing instead of failing on join.
        if (player.hasPermission("ultraspace.admin") && plugin.getUpdateChecker() != null
                && plugin.getUpdateChecker().hasUpdate()) {
            String latest = plugin.getUpdateChecker().getLatestVersion();
            player.sendMessage(ItemUtils
                    .formatColor("&b[&3UltraSpace&b] &eA new update is available on Modrinth!"));
            player.sendMessage(ItemUtils
                    .formatColor("&b[&3UltraSpace&b] &aCurrent version: &c"
                            + plugin.getDescription().getVersion() + " &8| &aLatest version: &a" + latest));
            player.sendMessage(ItemUtils
                    .formatColor("&b[&3UltraSpace&b] &7Download it at: &nhttps://modrinth.com/plugin/ultraspace"));
        }
    }

    @EventHandler
    public void onBlockPlace(BlockPlaceEvent event) {
        // The tank test runs before the oxygen_types scan, so a tank is rejected without reading
        // that config section.
        ItemStack item = event.getItemInHand();
        // Prevent placing special tanks
        if (plugin.getTankManager().isTank(item)) {
            event.setCancelled(true);
            return;
        }

        // Each child key of oxygen_types is expected to hold an item string at key.item; a missing
        // section means only tanks are blocked, and the first matching entry cancels the
        // placement.
        ConfigurationSection oxTypes = plugin.getOxygenConfig().getConfigurationSection("oxygen_types");
        if (oxTypes != null) {
            for (String key : oxTypes.getKeys(false)) {
                String itemStr = oxTypes.getString(key + ".item");
                if (ItemUtils.isMatch(item, itemStr)) {
                    event.setCancelled(true);
                    return;
                }
            }
        }
    }

    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        ItemStack item = event.getItem();
        Player player = event.getPlayer();

        // Right click: open tanks, equip helmets and jetpacks
        if (event.getAction() == Action.RIGHT_CLICK_AIR || event.getAction() == Action.RIGHT_CLICK_BLOCK) {
            // Stamped on every right-click, even with an empty hand, because the sneak-left-click
            // jetpack branch below uses it to ignore a left-click arriving shortly after.
            player.setMetadata("ultraspace_last_right_click",
                    new org.bukkit.metadata.FixedMetadataValue(plugin, System.currentTimeMillis()));

            boolean isTank = plugin.getTankManager().isTank(item);
            if (isTank) {
                // Skips opening the tank when a tank or jetpack entity click was recorded under
                // 100 ms ago; for example, an entity click at 5000 and this event at 5060 gives 60
                // < 100, so nothing happens.
                if (player.hasMetadata("ultraspace_last_entity_interact")) {
                    long last = player.getMetadata("ultraspace_last_entity_interact").get(0).asLong();
                    if (System.currentTimeMillis() - last < 100)
                        return;
                }

                // Without sneaking, clicking a usable block or container returns before any
                // cancel, so the block (such as a chest) works normally; sneaking forces the tank
                // to open instead.
                if (event.getAction() == Action.RIGHT_CLICK_BLOCK && !player.isSneaking()) {
                    org.bukkit.block.Block block = event.getClickedBlock();
                    if (block != null
                            && (block.getType().isInteractable() || block.getState() instanceof org.bukkit.block.Container)) {
                        return;
                    }
                }
                // Denying both the item and the block use as well as cancelling stops vanilla
                // behaviour on either side of the click.
                event.setUseItemInHand(Event.Result.DENY);
                event.setUseInteractedBlock(Event.Result.DENY);
                event.setCancelled(true);
                // One tick later the inventory is resent to the client, so any item change the
                // client predicted for the cancelled use is replaced by the server's copy.
                org.bukkit.Bukkit.getScheduler().runTaskLater(plugin, () -> player.updateInventory(), 1L);

                // Only the main hand opens a tank; the held slot index is passed so the tank
                // manager can tell which stack was opened.
                if (event.getHand() == EquipmentSlot.HAND) {
                    plugin.getTankManager().openTank(player, item, player.getInventory().getHeldItemSlot());
                } else {
                    player.sendMessage(ItemUtils.formatColor("&cEquip it in your main hand to open it!"));
                }
                return;
            }

            // Equip Helmet
            if (ItemUtils.isAnySuitHelmet(item)) {
                // Cancelled before the swap so vanilla equipping does not also act on the same
                // item.
                event.setUseItemInHand(Event.Result.DENY);
                event.setCancelled(true);

                ItemStack currentHelm = player.getInventory().getHelmet();
                // The held helmet goes to the head and the old helmet goes back into the hand that
                // clicked; with no helmet worn, the hand ends up empty.
                player.getInventory().setHelmet(item);

                if (event.getHand() == EquipmentSlot.HAND)
                    player.getInventory().setItemInMainHand(currentHelm);
                else if (event.getHand() == EquipmentSlot.OFF_HAND)
                    player.getInventory().setItemInOffHand(currentHelm);
                return;
            }

            // Equip Jetpack
            if (plugin.getJetpackManager().isJetpack(item)) {
                // Same swap pattern as the helmet, but against the chestplate slot, so a jetpack
                // is worn in place of chest armor.
                event.setUseItemInHand(Event.Result.DENY);
                event.setCancelled(true);

                ItemStack currentChest = player.getInventory().getChestplate();
                player.getInventory().setChestplate(item);

                if (event.getHand() == EquipmentSlot.HAND)
                    player.getInventory().setItemInMainHand(currentChest);
                else if (event.getHand() == EquipmentSlot.OFF_HAND)
                    player.getInventory().setItemInOffHand(currentChest);
                return;
            }
        }

        // Sneak + left click opens the jetpack
        if (event.getAction() == Action.LEFT_CLICK_AIR || event.getAction() == Action.LEFT_CLICK_BLOCK) {
            // Left-click with a jetpack only opens it while sneaking; any other left-click falls
            // through untouched.
            if (plugin.getJetpackManager().isJetpack(item)) {
                if (!player.isSneaking())
                    return;

                if (player.hasMetadata("ultraspace_last_right_click")) {
                    long last = player.getMetadata("ultraspace_last_right_click").get(0).asLong();
                    // Example: right-click stamped at 1000 and left-click at 1150 gives 150 < 200,
                    // so the left-click is ignored and the jetpack stays closed.
                    if (System.currentTimeMillis() - last < 200)
                        return;
                }
                if (player.hasMetadata("ultraspace_last_entity_interact")) {
                    long last = player.getMetadata("ultraspace_last_entity_interact").get(0).asLong();
                    if (System.currentTimeMillis() - last < 100)
                        return;
                }
                // Cancelled even for the off hand, so the left-click never reaches vanilla
                // handling once the timing checks pass.
                event.setCancelled(true);
                if (event.getHand() == EquipmentSlot.HAND) {
                    plugin.getJetpackManager().openJetpack(player, item, player.getInventory().getHeldItemSlot());
                } else {
                    player.sendMessage(ItemUtils.formatColor("&cEquip it in your main hand to open it!"));
                }
            }
        }
    }

    @EventHandler
    public void onInteractEntity(PlayerInteractEntityEvent event) {
        // Both entity interaction events share one handler, so whichever one fires records the
        // same timestamp.
        handleEntityClick(event.getPlayer(), event.getHand());
    }

    @EventHandler
    public void onInteractAtEntity(PlayerInteractAtEntityEvent event) {
        handleEntityClick(event.getPlayer(), event.getHand());
    }

    private void handleEntityClick(Player player, EquipmentSlot hand) {
        // Off-hand entity clicks are ignored, matching the rule that tanks and jetpacks only open
        // from the main hand.
        if (hand != EquipmentSlot.HAND)
            return;

        // Remember entity clicks with a tank or jetpack so the following item interaction is ignored
        if (plugin.getTankManager().isTank(player.getInventory().getItemInMainHand())
                || plugin.getJetpackManager().isJetpack(player.getInventory().getItemInMainHand())) {
            // Read by onInteract within 100 ms to drop the item interaction that follows this
            // entity click.
            player.setMetadata("ultraspace_last_entity_interact",
                    new org.bukkit.metadata.FixedMetadataValue(plugin, System.currentTimeMillis()));
        }
    }

    @EventHandler
    public void onPickup(EntityPickupItemEvent event) {
        if (!(event.getEntity() instanceof Player))
            return;
        Player player = (Player) event.getEntity();
        // Pickup limits apply only in worlds named in space_worlds, and bypass holders skip them.
        if (!plugin.getConfig().getStringList("space_worlds").contains(player.getWorld().getName()))
            return;
        // Bypass Permission
        if (player.hasPermission("ultraspace.bypass"))
            return;

        ItemStack item = event.getItem().getItemStack();
        if (plugin.getTankManager().isTank(item)) {
            // A non-null result from checkTankAddition means the tank may not be added, and the
            // pickup is cancelled on that result alone.
            String errorMsg = plugin.getTankManager().checkTankAddition(player, item, player.getLocation());
            if (errorMsg != null) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();

        // Enforce tank limits when moving tanks into the player's inventory
        if (plugin.getConfig().getStringList("space_worlds").contains(player.getWorld().getName())) {
            if (!player.hasPermission("ultraspace.bypass")) {
                // Shift-click logic (Move to Other Inventory)
                if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
                    if (event.getClickedInventory() != null
                            && !event.getClickedInventory().equals(player.getInventory())) {
                        ItemStack clicked = event.getCurrentItem();
                        if (clicked != null && plugin.getTankManager().isTank(clicked)) {
                            String errorMsg = plugin.getTankManager().checkTankAddition(player, clicked,
                                    player.getLocation());
                            if (errorMsg != null) {
                                event.setCancelled(true);
                                player.sendMessage(errorMsg);
                                return;
                            }
                        }
                    }
                }

                // Hotbar Swap logic (Button 1, 2, 3... or F)
                else if (event.getAction() == InventoryAction.HOTBAR_SWAP
                        || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) {
                    // For hotbar key swaps the hovered item sits in the other inventory and would
                    // be pulled onto the hotbar, so that item is the one checked.
                    if (event.getClickedInventory() != null
                            && !event.getClickedInventory().equals(player.getInventory())) {
                        ItemStack hovered = event.getCurrentItem();
                        if (hovered != null && plugin.getTankManager().isTank(hovered)) {
                            String errorMsg = plugin.getTankManager().checkTankAddition(player, hovered,
                                    player.getLocation());
                            if (errorMsg != null) {
                                event.setCancelled(true);
                                player.sendMessage(errorMsg);
                                return;
                            }
                        }
                    }
                }

                // When the click lands in the player's own inventory, the cursor stack is what
                // would be placed, so a tank on the cursor is checked.
                if (event.getClickedInventory() != null && event.getClickedInventory().equals(player.getInventory())) {
                    // Prevent placing tanks from the cursor into the player's inventory

                    ItemStack cursor = event.getCursor();
                    if (cursor != null && cursor.getType() != Material.AIR
                            && plugin.getTankManager().isTank(cursor)) {
                        String errorMsg = plugin.getTankManager().checkTankAddition(player, cursor,
                                player.getLocation());
                        if (errorMsg != null) {
                            event.setCancelled(true);
                            player.sendMessage(errorMsg);
                            return;
                        }
                    }
                }
            }
        }

        // Handle Shift-Clicking Helmets to Head Slot
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // A suit helmet shift-clicked while the head slot is empty is put on directly; the
            // clone goes to the head before the clicked slot is cleared, so the item is neither
            // lost nor duplicated.
            ItemStack clicked = event.getCurrentItem();
            if (ItemUtils.isAnySuitHelmet(clicked) && (player.getInventory().getHelmet() == null
                    || player.getInventory().getHelmet().getType() == Material.AIR)) {
                event.setCancelled(true);
                player.getInventory().setHelmet(clicked.clone());
                event.setCurrentItem(null);
                return;
            }
        }

        // Force Swap Logic for Helmet Slot (Raw Slot 5)
        if (event.getSlotType() == InventoryType.SlotType.ARMOR && event.getRawSlot() == 5) {
            // Raw slot 5 is the helmet slot in the player's own inventory view; a suit helmet on
            // the cursor is swapped in by hand.
            ItemStack cursor = event.getCursor();
            if (cursor != null && cursor.getType() != Material.AIR) {
                if (ItemUtils.isAnySuitHelmet(cursor)) {
                    event.setCancelled(true);
                    ItemStack currentHelm = player.getInventory().getHelmet();
                    // The old helmet is moved to the cursor before the new one is equipped, so
                    // both stacks remain held; with no old helmet the cursor is emptied.
                    event.getWhoClicked().setItemOnCursor(currentHelm);
                    player.getInventory().setHelmet(cursor);
                } else if (plugin.getTankManager().isTank(cursor)) {
                    event.setCancelled(true);
                    return;
                }
            }
        }

        // Force Swap Logic for Chestplate Slot (Raw Slot 6)
        if (event.getSlotType() == InventoryType.SlotType.ARMOR && event.getRawSlot() == 6) {
            // Raw slot 6 is the chestplate slot; jetpacks and suit chestplates on the cursor are
            // swapped in by hand the same way as helmets.
            ItemStack cursor = event.getCursor();
            if (cursor != null && cursor.getType() != Material.AIR) {
                // Jetpack or Chestplate
                if (plugin.getJetpackManager().isJetpack(cursor) || ItemUtils.isAnySuitChestplate(cursor)) {
                    event.setCancelled(true);
                    ItemStack currentChest = player.getInventory().getChestplate();
                    event.getWhoClicked().setItemOnCursor(currentChest); // Give old chest to cursor
                    player.getInventory().setChestplate(cursor); // Equip new chest
                }
            }
        }

        // Handle Hotbar Swap (Numbers 1-9 or F) to Chestplate Slot
        if (event.getAction() == InventoryAction.HOTBAR_SWAP
                || event.getAction() == InventoryAction.HOTBAR_MOVE_AND_READD) {
            if (event.getSlotType() == InventoryType.SlotType.ARMOR && event.getRawSlot() == 6) {
                // The hotbar button is used as an inventory slot index, so pressing key 3 reads
                // slot 2.
                ItemStack hotbarItem = player.getInventory().getItem(event.getHotbarButton());
                if (hotbarItem != null && (plugin.getJetpackManager().isJetpack(hotbarItem)
                        || ItemUtils.isAnySuitChestplate(hotbarItem))) {
                    event.setCancelled(true);
                    ItemStack currentChest = player.getInventory().getChestplate();

                    // The hotbar item is equipped and the old chestplate goes back into that same
                    // hotbar slot, possibly leaving it empty.
                    player.getInventory().setChestplate(hotbarItem);
                    player.getInventory().setItem(event.getHotbarButton(), currentChest);
                }
            }
        }
        // Block shift-clicking tanks in the player's own inventory while no helmet is worn
        if (event.getAction() == InventoryAction.MOVE_TO_OTHER_INVENTORY) {
            // Only applies in the CRAFTING view, the player's own inventory screen, and only when
            // getHelmet() returns null.
            ItemStack clicked = event.getCurrentItem();
            // If Tank
            if (clicked != null && plugin.getTankManager().isTank(clicked)) {
                // Only the player's own inventory view
                if (event.getInventory().getType() == InventoryType.CRAFTING) {
                    // An empty helmet slot would let the tank be equipped on the head
                    if (player.getInventory().getHelmet() == null) {
                        event.setCancelled(true);
                    }
                }
            }
        }
    }

    @EventHandler
    public void onDrop(org.bukkit.event.player.PlayerDropItemEvent event) {
        Player player = event.getPlayer();

        // Tanks Drop Prevention while a tank is open
        if (plugin.getTankManager().isOpen(player)) {
            // While a tank is open, dropping any tank is refused; because of the else-if, the
            // jetpack rule is only checked when no tank is open.
            ItemStack dropped = event.getItemDrop().getItemStack();
            if (plugin.getTankManager().isTank(dropped)) {
                event.setCancelled(true);
            }
        }
        // Jetpack Drop Prevention while a jetpack is open
        else if (plugin.getJetpackManager().isOpen(player)) {
            ItemStack dropped = event.getItemDrop().getItemStack();
            if (plugin.getJetpackManager().isJetpack(dropped)) {
                event.setCancelled(true);
            }
        }
    }

    @EventHandler
    public void onTeleport(PlayerTeleportEvent event) {
        // Teleports and portal trips go through the same checks; the event is passed so
        // checkTravel can cancel it.
        checkTravel(event.getPlayer(), event.getTo(), event);
    }

    @EventHandler
    public void onPortal(PlayerPortalEvent event) {
        checkTravel(event.getPlayer(), event.getTo(), event);
    }

    private void checkTravel(Player player, Location to, org.bukkit.event.Cancellable event) {
        // A trip without a destination world is not checked.
        if (to == null || to.getWorld() == null)
            return;

        // Only trips into a world listed in space_worlds are checked, and moving within the same
        // world or holding the bypass permission skips every check.
        if (plugin.getConfig().getStringList("space_worlds").contains(to.getWorld().getName())) {
            // If Same World
            if (player.getWorld().equals(to.getWorld()))
                return;

            // Bypass Permission
            if (player.hasPermission("ultraspace.bypass"))
                return;

            // Suit state is judged for the destination world's name; anything other than VALID
            // cancels the trip.
            SpaceManager.SuitState suitState = plugin.getSpaceManager().getSuitStateForLocation(player,
                    to.getWorld().getName(), null);

            if (suitState != SpaceManager.SuitState.VALID) {
                event.setCancelled(true);
                // INVALID_MIXING gets its own message key, and every other non-valid state shares
                // the no-suit message.
                if (suitState == SpaceManager.SuitState.INVALID_MIXING) {
                    player.sendMessage(ItemUtils.formatColor(
                            plugin.getMessagesConfig().getString("teleport_denied_suit_mixing_disabled",
                                    "&cYour space suit pieces cannot be mixed!")));
                } else {
                    player.sendMessage(ItemUtils.formatColor(plugin.getMessagesConfig()
                            .getString("teleport_denied_no_suit", "No suit!")));
                }
                return;
            }
            // Require oxygen
            if (!plugin.getSpaceManager().hasOxygen(player)) {
                event.setCancelled(true);
                player.sendMessage(ItemUtils.formatColor(plugin.getMessagesConfig()
                        .getString("teleport_denied_no_oxygen", "No oxygen!")));
                return;
            }
            // Check Inventory Capacity (Strict Block if full)
            String errorMsg = plugin.getTankManager().checkFullInventory(player, to);
            if (errorMsg != null) {
                event.setCancelled(true);
                player.sendMessage(errorMsg);
                return;
            }
        }
    }

    @EventHandler
    public void onCommandPreProcess(org.bukkit.event.player.PlayerCommandPreprocessEvent event) {
        // The message is lowercased before prefix matching, so /HAT and /hat are handled alike.
        String msg = event.getMessage().toLowerCase();
        if (msg.startsWith("/hat") || msg.startsWith("/essentials:hat") || msg.startsWith("/cmi hat")) {
            Player player = event.getPlayer();
            ItemStack item = player.getInventory().getItemInMainHand();

            // Only a tank in the main hand blocks the command; any other held item lets the
            // command run.
            if (plugin.getTankManager().isTank(item)) {
                event.setCancelled(true);
                player.sendMessage(
                        ItemUtils.formatColor("&c¡No puedes ponerte el tanque de oxígeno en la cabeza!"));
            }
        }
    }

    @EventHandler
    public void onItemDamage(org.bukkit.event.player.PlayerItemDamageEvent event) {
        ItemStack item = event.getItem();
        // Only jetpacks are handled, and only when jetpacks.<id> exists in the jetpack config.
        if (!plugin.getJetpackManager().isJetpack(item))
            return;

        String jetpackId = plugin.getJetpackManager().getJetpackId(item);
        ConfigurationSection config = plugin.getJetpacksConfig().getConfigurationSection("jetpacks." + jetpackId);
        if (config == null)
            return;

        // Both durability.enabled and durability.stay_broken must be true, each defaulting to
        // false when absent.
        if (config.getBoolean("durability.enabled", false)
                && config.getBoolean("durability.stay_broken", false)) {

            // Stays 0 when the item meta is not Damageable, so only the incoming damage is
            // compared with the maximum.
            int currentDamage = 0;
            if (item
                    .getItemMeta() instanceof org.bukkit.inventory.meta.Damageable) {
                org.bukkit.inventory.meta.Damageable meta = (org.bukkit.inventory.meta.Damageable) item
                        .getItemMeta();
                currentDamage = meta.getDamage();
            }

            int maxDur = item.getType().getMaxDurability();

            // Example: maxDur 432, current damage 430 and incoming 3 gives 433 >= 432, so the
            // damage event is cancelled and the stored damage is set to 431 instead of the item
            // breaking.
            if (currentDamage + event.getDamage() >= maxDur) {
                event.setCancelled(true);
                if (item
                        .getItemMeta() instanceof org.bukkit.inventory.meta.Damageable) {
                    org.bukkit.inventory.meta.Damageable meta = (org.bukkit.inventory.meta.Damageable) item
                            .getItemMeta();
                    meta.setDamage(maxDur - 1); // 1 HP remaining
                    item.setItemMeta(meta);
                }
            }
        }
    }
}
