/*
 * Turns config-defined items into oxygen tanks and manages them. Each tank carries its type id, a
 * random UUID and its contents in the item's persistent data, with the contents stored as a Base64
 * string of serialized ItemStacks. openTank loads those contents into a GUI and records the
 * player's tank and slot in two maps keyed by player UUID. saveTank removes those entries and
 * writes the GUI back into the matching item, so it only does anything after openTank. Each write
 * also rebuilds the tank's name and lore from its oxygen total. The remaining methods read the
 * tanks, oxygen and messages configs to refuel tanks and to enforce carry limits, either per group
 * or per tank type.
 */
package rendazo.ultraspace;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/**
 * Holds per-player open-tank state in memory. The data it gets or sets through the three keys
 * lives in each item's PersistentDataContainer, so it stays with the item.
 */
public class TankManager {

    private final UltraSpacePlugin plugin;
    /**
     * Marks an item as a tank and names its config entry under "tanks.<id>". isTank checks for
     * this key alone.
     */
    private final NamespacedKey tankIdKey;
    /**
     * Holds the Base64 text of the stored contents: an int count followed by that many serialized
     * ItemStacks, which may include nulls.
     */
    private final NamespacedKey tankDataKey;
    /**
     * Gives each created tank its own UUID. saveTank uses it to find the exact item that was
     * opened, even when other tanks share the same type id.
     */
    private final NamespacedKey tankUuidKey;

    // Map to track open tanks: Player UUID -> Tank Item
    private final Map<UUID, ItemStack> openTanks = new HashMap<>();

    /**
     * The keys are namespaced by the plugin, so the same names used by other plugins do not clash.
     */
    public TankManager(UltraSpacePlugin plugin) {
        this.plugin = plugin;
        this.tankIdKey = new NamespacedKey(plugin, "tank_id");
        this.tankDataKey = new NamespacedKey(plugin, "tank_data");
        this.tankUuidKey = new NamespacedKey(plugin, "tank_uuid");
    }

    /**
     * Sums stack amounts rather than counting slots, so two slots holding 1 tank each count as 2.
     * getTankId is only called after isTank, so it cannot return null here.
     */
    public int countTanks(Player player, String targetTankId) {
        int count = 0;
        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && isTank(item)) {
                if (getTankId(item).equals(targetTankId)) {
                    count += item.getAmount();
                }
            }
        }
        return count;
    }

    /**
     * Returns null when "tanks.<tankId>" is missing or ItemUtils cannot build the base item.
     * Otherwise the item comes back tagged, with its display already built from an empty tank.
     */
    public ItemStack createTank(String tankId) {
        ConfigurationSection tankConfig = plugin.getTanksConfig().getConfigurationSection("tanks." + tankId);
        if (tankConfig == null)
            return null;

        String itemStr = tankConfig.getString("item");
        String displayName = tankConfig.getString("name", "&bOxygen Tank");

        // Use ItemUtils to create base item
        ItemStack item = ItemUtils.getItemFromName(itemStr, displayName, null);
        if (item == null)
            return null;

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            PersistentDataContainer pdc = meta.getPersistentDataContainer();
            pdc.set(tankIdKey, PersistentDataType.STRING, tankId);
            // A fresh random UUID makes each new tank's metadata different from every other
            // tank's, which is what saveTank matches on.
            pdc.set(tankUuidKey, PersistentDataType.STRING, UUID.randomUUID().toString());

            // Disable stacking; ignored where the server doesn't support it
            try {
                meta.setMaxStackSize(1);
            } catch (NoSuchMethodError ignored) {
            }

            // The meta must be written back before updateTankDisplay runs, because that method
            // reads the tank id from the item's own meta.
            item.setItemMeta(meta);
        }

        // Update Display (Name & Lore)
        updateTankDisplay(item);

        return item;
    }

    /**
     * Only the presence of the tank id string counts; the UUID and data keys are not needed for an
     * item to be a tank.
     */
    public boolean isTank(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return false;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.has(tankIdKey, PersistentDataType.STRING);
    }

    /**
     * Returns null for anything that isTank rejects, including null items and items without meta.
     */
    public String getTankId(ItemStack item) {
        if (!isTank(item))
            return null;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.get(tankIdKey, PersistentDataType.STRING);
    }

    /**
     * Remembers the inventory slot each player's tank was in when opened. saveTank treats the
     * value 40 as the offhand.
     */
    private final Map<UUID, Integer> openTankSlots = new HashMap<>();

    /**
     * Does nothing if the item is not a tank or its config section is gone. The GUI size is rows ×
     * 9, and the title shows the tank's current oxygen total in place of {oxygen_amount}.
     */
    public void openTank(Player player, ItemStack tankItem, int hotbarSlot) {
        String tankId = getTankId(tankItem);
        if (tankId == null)
            return;

        ConfigurationSection tankConfig = plugin.getTanksConfig().getConfigurationSection("tanks." + tankId);
        if (tankConfig == null)
            return;

        // With no "rows" set the GUI has one row, i.e. 9 slots.
        int rows = tankConfig.getInt("rows", 1);

        // Calculate total oxygen for tank name
        int totalOxygen = getTotalOxygen(tankItem);

        // Use configured GUI name or fallback to item name
        String title = tankConfig.getString("gui-name");
        if (title == null) {
            title = tankConfig.getString("name", "Oxygen Tank");
        }

        // Replace placeholder and color
        title = ItemUtils.formatColor(title.replace("{oxygen_amount}", String.valueOf(totalOxygen)));

        // A new TankHolder is passed as the inventory's holder for each opening.
        Inventory inv = Bukkit.createInventory(new TankHolder(), rows * 9, title);

        // Load items
        ItemStack[] items = getTankInventory(tankItem);
        if (items != null) {
            // Copies only as many stored stacks as both the array and the GUI allow. For example,
            // 18 stored stacks in a 9-slot GUI show the first 9.
            for (int i = 0; i < Math.min(items.length, inv.getSize()); i++) {
                inv.setItem(i, items[i]);
            }
        }

        // Both maps are filled before the inventory opens. saveTank later reads the stored item's
        // UUID and the remembered slot from them.
        openTanks.put(player.getUniqueId(), tankItem);
        openTankSlots.put(player.getUniqueId(), hotbarSlot);
        player.openInventory(inv);
    }

    /**
     * Removes the player's entries before doing anything else, so a second call for the same
     * session finds nothing and returns. The GUI contents are written to the item now in the
     * remembered slot only if its UUID matches the opened tank's UUID.
     */
    public void saveTank(Player player, Inventory inv) {
        ItemStack tankItem = openTanks.remove(player.getUniqueId());
        Integer slot = openTankSlots.remove(player.getUniqueId());

        if (tankItem != null && slot != null) {
            ItemStack pItem;
            // Handle offhand (slot 40)
            if (slot == 40) {
                // Slot 40 is read from the offhand, since the code uses getItemInOffHand for it
                // rather than getItem.
                pItem = player.getInventory().getItemInOffHand();
            } else {
                pItem = player.getInventory().getItem(slot);
            }

            // The UUID is read from the ItemStack reference kept at open time, not from whatever
            // now sits in the slot.
            String origUuid = tankItem.getItemMeta().getPersistentDataContainer().get(tankUuidKey,
                    PersistentDataType.STRING);
            // isTank also rejects an empty slot, so getTankUuid is only compared when a tank is
            // present.
            if (isTank(pItem) && origUuid != null && origUuid.equals(getTankUuid(pItem))) {
                setTankInventory(pItem, inv.getContents());
            } else {
                // Slot changed or item removed?
                // Try to find the tank by UUID if it exists in inventory
                // Fallback when the remembered slot no longer holds this tank: scans every slot for
                // the matching UUID and stops at the first hit. If the tank left the inventory,
                // the GUI contents are not saved to any item.
                for (int i = 0; i < player.getInventory().getSize(); i++) {
                    ItemStack fallbackItem = player.getInventory().getItem(i);
                    if (isTank(fallbackItem)) {
                        String currentUuid = fallbackItem.getItemMeta().getPersistentDataContainer().get(tankUuidKey,
                                PersistentDataType.STRING);
                        if (origUuid != null && origUuid.equals(currentUuid)) {
                            setTankInventory(fallbackItem, inv.getContents());
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Each player still recorded as having a tank open is handled only if they are online.
     */
    public void saveAllOpenTanks() {
        // Save and close every tank that is still open; iterate a copy since saveTank removes entries
        for (UUID playerId : new ArrayList<>(openTanks.keySet())) {
            Player p = Bukkit.getPlayer(playerId);
            if (p != null && p.getOpenInventory() != null) {
                // Assuming top inventory is the tank
                saveTank(p, p.getOpenInventory().getTopInventory());
                // Closing happens after saveTank has already removed the player's entries, so
                // isOpen is false for them by this point.
                p.closeInventory();
            }
        }
    }

    /**
     * Returns null when the item has no meta, when no contents have ever been stored, or when
     * decoding fails; a failure also prints the stack trace. Callers treat null as an empty tank.
     */
    public ItemStack[] getTankInventory(ItemStack tankItem) {
        if (!tankItem.hasItemMeta())
            return null;
        PersistentDataContainer pdc = tankItem.getItemMeta().getPersistentDataContainer();
        String base64 = pdc.get(tankDataKey, PersistentDataType.STRING);
        if (base64 == null)
            return null;

        try (ByteArrayInputStream inputStream = new ByteArrayInputStream(
                Base64.getDecoder().decode(base64));
                BukkitObjectInputStream dataInput = new BukkitObjectInputStream(
                        inputStream)) {

            // The leading int written by setTankInventory sets the array length, so the result has
            // exactly as many slots as were saved, including empty ones.
            int size = dataInput.readInt();
            ItemStack[] items = new ItemStack[size];
            for (int i = 0; i < size; i++) {
                items[i] = (ItemStack) dataInput.readObject();
            }
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Replaces the tank's stored contents with the given array, keeping null slots in place, and
     * then rebuilds the name and lore. On any exception the stack trace is printed and the meta is
     * not rewritten.
     */
    public void setTankInventory(ItemStack tankItem, ItemStack[] items) {
        try (ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                BukkitObjectOutputStream dataOutput = new BukkitObjectOutputStream(
                        outputStream)) {

            // The count goes first so getTankInventory can size its array before it reads the
            // objects.
            dataOutput.writeInt(items.length);
            for (ItemStack item : items) {
                dataOutput.writeObject(item);
            }
            // Flush all buffered data before reading the bytes
            dataOutput.close();

            String base64 = Base64.getEncoder().encodeToString(outputStream.toByteArray());
            ItemMeta meta = tankItem.getItemMeta();
            meta.getPersistentDataContainer().set(tankDataKey, PersistentDataType.STRING, base64);
            tankItem.setItemMeta(meta);
            // The display is rebuilt from the contents just stored, so the oxygen shown in the
            // name and lore follows each save or refuel.
            updateTankDisplay(tankItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the display name and this tank's own lore lines from config, with {oxygen_amount}
     * replaced by the current total. Lore lines that did not come from this method are kept in
     * their original order, and the fresh generated lines are appended after them.
     */
    public void updateTankDisplay(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return;
        String tankId = getTankId(item);
        if (tankId == null)
            return;

        ConfigurationSection tankConfig = plugin.getTanksConfig().getConfigurationSection("tanks." + tankId);
        if (tankConfig == null)
            return;

        int totalOxygen = getTotalOxygen(item);
        String amountStr = String.valueOf(totalOxygen);

        // Update Name
        String displayName = tankConfig.getString("name", "&bOxygen Tank");
        if (displayName != null) {
            displayName = displayName.replace("{oxygen_amount}", amountStr);
        }

        // Update Lore
        String signature = "§z§j§p";
        List<String> rawLore = tankConfig.getStringList("lore");
        List<String> newTankLore = new ArrayList<>();
        List<String> legacyPatterns = new ArrayList<>();

        if (rawLore != null) {
            for (String line : rawLore) {
                String colored = ItemUtils.formatColor(line.replace("{oxygen_amount}", amountStr));
                newTankLore.add(colored + signature);
                // Also add unformatted stripped versions for legacy removal matching
                legacyPatterns.add(ChatColor.stripColor(colored));
                // The template is also stored without the placeholder filled in. This lets lines
                // written with the raw placeholder text match as well.
                legacyPatterns.add(ChatColor.stripColor(ItemUtils.formatColor(line)));
            }
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (displayName != null) {
                meta.setDisplayName(ItemUtils.formatColor(displayName));
            }

            // Any lore line that matches the signature or a legacy pattern is dropped here, so
            // refreshing the tank never duplicates its lines.
            List<String> currentLore = meta.getLore();
            List<String> finalLore = new ArrayList<>();

            if (currentLore != null) {
                for (String line : currentLore) {
                    boolean isOurs = line.endsWith(signature);

                    // If it doesn't end with signature, check if it matches legacy patterns
                    if (!isOurs) {
                        String stripped = ChatColor.stripColor(line);
                        // Lines are compared with colors stripped and case ignored, first exactly
                        // and then with every digit run replaced by "#". For example, "Oxygen: 12"
                        // and "Oxygen: 30" both become "Oxygen: #" and match.
                        for (String pattern : legacyPatterns) {
                            if (stripped.equalsIgnoreCase(pattern)) {
                                isOurs = true;
                                break;
                            }
                            // Secondary match: ignore numbers (for oxygen counts)
                            if (stripped.replaceAll("\\d+", "#").equalsIgnoreCase(pattern.replaceAll("\\d+", "#"))) {
                                isOurs = true;
                                break;
                            }
                        }
                    }

                    if (!isOurs) {
                        finalLore.add(line);
                    }
                }
            }

            // Add our fresh lore
            finalLore.addAll(newTankLore);
            // The new lore list replaces the whole old one, so removed lines do not survive.
            meta.setLore(finalLore);
            item.setItemMeta(meta);
        }
    }

    /**
     * True from openTank until the next saveTank for this player.
     */
    public boolean isOpen(Player player) {
        return openTanks.containsKey(player.getUniqueId());
    }

    /**
     * Returns the ItemStack reference stored by openTank, or null when no tank is open.
     */
    public ItemStack getOpenTank(Player player) {
        return openTanks.get(player.getUniqueId());
    }

    /**
     * True as soon as any stored stack matches the item configured for the tank's accepted oxygen
     * type and has an amount above zero. Returns false for non-tanks, tanks with no
     * accepted_oxygen, and tanks with no stored contents.
     */
    public boolean hasOxygenInTank(ItemStack tankItem) {
        String tankId = getTankId(tankItem);
        if (tankId == null)
            return false;

        String acceptedOxygen = plugin.getTanksConfig().getString("tanks." + tankId + ".accepted_oxygen");
        if (acceptedOxygen == null)
            return false;

        String oxItemStr = plugin.getOxygenConfig().getString("oxygen_types." + acceptedOxygen + ".item");

        ItemStack[] tankInv = getTankInventory(tankItem);
        if (tankInv != null) {
            for (ItemStack content : tankInv) {
                if (content != null && ItemUtils.isMatch(content, oxItemStr)) {
                    if (content.getAmount() > 0)
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a colored message if picking up itemToAdd would push the player over a carry limit
     * at loc, and null otherwise. Group limits are checked first, and the first group that lists
     * this tank type with a positive max settles the answer. A per-type limit is only checked when
     * no such group exists.
     */
    public String checkTankAddition(Player player, ItemStack itemToAdd, Location loc) {
        String tankId = getTankId(itemToAdd);
        if (tankId == null)
            return null;

        // 1. Check Groups first
        ConfigurationSection groupsSec = plugin.getTanksConfig().getConfigurationSection("groups");
        if (groupsSec != null) {
            for (String gKey : groupsSec.getKeys(false)) {
                List<String> tanks = groupsSec.getStringList(gKey + ".tanks");
                if (tanks.contains(tankId)) {
                    ConfigurationSection groupSec = groupsSec.getConfigurationSection(gKey);
                    int max = groupSec.getInt("max_in_inventory", -1);
                    if (max <= 0)
                        continue; // No limit on this group; check the next one

                    boolean onlyFilled = groupSec.getBoolean("only_count_filled", false);
                    // When a limit counts only filled tanks, an empty incoming tank adds nothing,
                    // so it is always allowed.
                    int amountToAddCount = (onlyFilled && !hasOxygenInTank(itemToAdd)) ? 0 : itemToAdd.getAmount();
                    if (amountToAddCount == 0)
                        return null;

                    List<String> worlds = groupSec.getStringList("worlds");
                    List<String> regions = groupSec.getStringList("regions");

                    boolean applies = false;
                    // A group with no worlds and no regions applies everywhere. Otherwise it
                    // applies if loc is in a listed world or in any listed region.
                    if (worlds.isEmpty() && regions.isEmpty()) {
                        applies = true;
                    } else {
                        if (!worlds.isEmpty() && worlds.contains(loc.getWorld().getName()))
                            applies = true;
                        if (!regions.isEmpty()
                                && WGUtils.isInAnyRegion(loc, regions))
                            applies = true;
                    }

                    if (applies) {
                        int current = 0;
                        // Counts every tank type in the group, not just the incoming one. Example:
                        // with max 3 and 2 counted tanks carried, adding 1 gives 3, which is
                        // allowed, but adding a stack of 2 gives 4, which is over the limit.
                        for (ItemStack i : player.getInventory().getContents()) {
                            if (i != null && isTank(i)) {
                                String tId = getTankId(i);
                                if (tanks.contains(tId)) {
                                    if (onlyFilled && !hasOxygenInTank(i))
                                        continue;
                                    current += i.getAmount();
                                }
                            }
                        }
                        if (current + amountToAddCount > max) {
                            String msg = plugin.getMessagesConfig().getString("max_tanks_reached",
                                    "&cYou cannot carry any more tanks of this type!");
                            msg = ItemUtils.formatColor(msg.replace("{max}", String.valueOf(max))
                                    .replace("{tank_name}", gKey));
                            return msg;
                        }
                    }
                    return null; // Found group; limit not reached or not applicable here
                }
            }
        }

        // 2. Fallback to individual tank limit
        int max = plugin.getTanksConfig().getInt("tanks." + tankId + ".max_in_inventory", -1);
        // The per-type limit ignores worlds and regions and applies wherever the player is.
        if (max > 0) {
            boolean onlyFilled = plugin.getTanksConfig().getBoolean("tanks." + tankId + ".only_count_filled", false);
            int amountToAddCount = (onlyFilled && !hasOxygenInTank(itemToAdd)) ? 0 : itemToAdd.getAmount();
            if (amountToAddCount == 0)
                return null;

            int current = 0;
            for (ItemStack i : player.getInventory().getContents()) {
                if (i != null && isTank(i)) {
                    if (getTankId(i).equals(tankId)) {
                        if (onlyFilled && !hasOxygenInTank(i))
                            continue;
                        current += i.getAmount();
                    }
                }
            }
            if (current + amountToAddCount > max) {
                String msg = plugin.getMessagesConfig().getString("max_tanks_reached",
                        "&cYou cannot carry any more tanks of this type!");
                // The raw config name, or the tank id if no name is set, is inserted before color
                // formatting runs on the whole message.
                String tankName = plugin.getTanksConfig().getString("tanks." + tankId + ".name", tankId);
                return ItemUtils.formatColor(msg.replace("{max}", String.valueOf(max))
                        .replace("{tank_name}", tankName));
            }
        }

        return null;
    }

    /**
     * Checks what the player already carries against the limits that apply at dest, and returns
     * the first breach message or null. Unlike checkTankAddition, a limit is breached only when
     * the count is strictly greater than max, since nothing is being added.
     */
    public String checkFullInventory(Player player, Location dest) {
        ConfigurationSection groupsSec = plugin.getTanksConfig().getConfigurationSection("groups");

        // Count tanks by group and individually
        Map<String, Integer> groupCounts = new HashMap<>();
        Map<String, Integer> individualCounts = new HashMap<>();

        for (ItemStack item : player.getInventory().getContents()) {
            if (item != null && isTank(item)) {
                String tId = getTankId(item);
                boolean inGroup = false;

                if (groupsSec != null) {
                    for (String gKey : groupsSec.getKeys(false)) {
                        // Each tank counts toward the first group that lists its type, in config
                        // key order. A tank that belongs to a group is never counted toward its
                        // type's own limit.
                        if (groupsSec.getStringList(gKey + ".tanks").contains(tId)) {
                            boolean onlyFilled = plugin.getTanksConfig().getBoolean("groups." + gKey + ".only_count_filled", false);
                            if (onlyFilled && !hasOxygenInTank(item)) {
                                inGroup = true; // Treat as grouped so it doesn't hit individual limit
                                break;
                            }
                            groupCounts.put(gKey, groupCounts.getOrDefault(gKey, 0) + item.getAmount());
                            inGroup = true;
                            break;
                        }
                    }
                }

                if (!inGroup) {
                    boolean onlyFilled = plugin.getTanksConfig().getBoolean("tanks." + tId + ".only_count_filled", false);
                    if (onlyFilled && !hasOxygenInTank(item)) continue;
                    individualCounts.put(tId, individualCounts.getOrDefault(tId, 0) + item.getAmount());
                }
            }
        }

        // Check Group Limits
        if (groupsSec != null) {
            for (String gKey : groupsSec.getKeys(false)) {
                // Skipping groups with no counted tanks also avoids unboxing a missing count
                // below.
                if (!groupCounts.containsKey(gKey))
                    continue;
                ConfigurationSection groupSec = groupsSec.getConfigurationSection(gKey);
                int max = groupSec.getInt("max_in_inventory", -1);
                if (max <= 0)
                    continue;

                List<String> worlds = groupSec.getStringList("worlds");
                List<String> regions = groupSec.getStringList("regions");

                boolean applies = false;
                if (worlds.isEmpty() && regions.isEmpty()) {
                    applies = true;
                } else {
                    if (!worlds.isEmpty() && worlds.contains(dest.getWorld().getName()))
                        applies = true;
                    if (!regions.isEmpty()
                            && WGUtils.isInAnyRegion(dest, regions))
                        applies = true;
                }

                // The region and world test uses dest rather than the player's current location.
                if (applies && groupCounts.get(gKey) > max) {
                    String msgTemplate = plugin.getMessagesConfig().getString("max_tanks_reached",
                            "&cToo many tanks of type {tank_name}! Max allowed: {max}");
                    return ItemUtils.formatColor(msgTemplate.replace("{max}", String.valueOf(max))
                            .replace("{tank_name}", gKey));
                }
            }
        }

        // Check Individual Limits
        for (Map.Entry<String, Integer> entry : individualCounts.entrySet()) {
            String tId = entry.getKey();
            int max = plugin.getTanksConfig().getInt("tanks." + tId + ".max_in_inventory", -1);
            if (max > 0 && entry.getValue() > max) {
                String tankName = plugin.getTanksConfig().getString("tanks." + tId + ".name", tId);
                String msgTemplate = plugin.getMessagesConfig().getString("max_tanks_reached",
                        "&cToo many tanks of type {tank_name}! Max allowed: {max}");
                return ItemUtils.formatColor(msgTemplate.replace("{max}", String.valueOf(max))
                        .replace("{tank_name}", tankName));
            }
        }

        return null;
    }

    /**
     * Checks whether filling activeTank would turn it into one more counted tank over a limit.
     * Returns null when the matching limit counts all tanks, because filling does not change that
     * count.
     */
    public String checkTankFillLimit(Player player, ItemStack activeTank) {
        String tankId = getTankId(activeTank);
        if (tankId == null) return null;

        ConfigurationSection groupsSec = plugin.getTanksConfig().getConfigurationSection("groups");
        if (groupsSec != null) {
            for (String gKey : groupsSec.getKeys(false)) {
                List<String> tanks = groupsSec.getStringList(gKey + ".tanks");
                if (tanks.contains(tankId)) {
                    ConfigurationSection groupSec = groupsSec.getConfigurationSection(gKey);
                    int max = groupSec.getInt("max_in_inventory", -1);
                    if (max <= 0) continue;
                    
                    boolean onlyFilled = groupSec.getBoolean("only_count_filled", false);
                    if (!onlyFilled) return null;

                    List<String> worlds = groupSec.getStringList("worlds");
                    List<String> regions = groupSec.getStringList("regions");

                    boolean applies = false;
                    if (worlds.isEmpty() && regions.isEmpty()) {
                        applies = true;
                    } else {
                        // Unlike the other checks, the area test uses the player's own location.
                        if (!worlds.isEmpty() && worlds.contains(player.getLocation().getWorld().getName())) applies = true;
                        if (!regions.isEmpty() && WGUtils.isInAnyRegion(player.getLocation(), regions)) applies = true;
                    }

                    if (applies) {
                        int currentFilled = 0;
                        for (ItemStack i : player.getInventory().getContents()) {
                            // activeTank is left out of the count by equals. Because every created
                            // tank holds its own UUID, other tanks of the same type do not compare
                            // equal to it.
                            if (i != null && isTank(i) && !i.equals(activeTank) && tanks.contains(getTankId(i))) {
                                if (hasOxygenInTank(i)) {
                                    currentFilled += i.getAmount();
                                }
                            }
                        }
                        // Filling this tank adds one more filled tank
                        if (currentFilled + 1 > max) {
                            String msg = plugin.getMessagesConfig().getString("max_tanks_reached", "&cYou cannot carry any more tanks of this type!");
                            return ItemUtils.formatColor(msg.replace("{max}", String.valueOf(max)).replace("{tank_name}", gKey));
                        }
                    }
                    return null;
                }
            }
        }

        // Individual Tank check
        int max = plugin.getTanksConfig().getInt("tanks." + tankId + ".max_in_inventory", -1);
        // The per-type check runs only when no group listing this type has a positive max.
        if (max > 0) {
            boolean onlyFilled = plugin.getTanksConfig().getBoolean("tanks." + tankId + ".only_count_filled", false);
            if (!onlyFilled) return null;

            int currentFilled = 0;
            for (ItemStack i : player.getInventory().getContents()) {
                if (i != null && isTank(i) && !i.equals(activeTank) && getTankId(i).equals(tankId)) {
                    if (hasOxygenInTank(i)) {
                        currentFilled += i.getAmount();
                    }
                }
            }
            if (currentFilled + 1 > max) {
                String msg = plugin.getMessagesConfig().getString("max_tanks_reached", "&cYou cannot carry any more tanks of this type!");
                String tankName = plugin.getTanksConfig().getString("tanks." + tankId + ".name", tankId);
                return ItemUtils.formatColor(msg.replace("{max}", String.valueOf(max)).replace("{tank_name}", tankName));
            }
        }
        return null;
    }

    /**
     * The tank's accepted_oxygen names an entry under "oxygen_types", and that entry's "item"
     * string is what oxygenItem must match. Returns false for non-tanks or tanks with no accepted
     * type.
     */
    public boolean isValidOxygen(ItemStack tankItem, ItemStack oxygenItem) {
        String tankId = getTankId(tankItem);
        if (tankId == null)
            return false;

        String acceptedOxygen = plugin.getTanksConfig().getString("tanks." + tankId + ".accepted_oxygen");
        if (acceptedOxygen == null)
            return false;

        String oxygenItemStr = plugin.getOxygenConfig().getString("oxygen_types." + acceptedOxygen + ".item");

        return ItemUtils.isMatch(oxygenItem, oxygenItemStr);
    }

    /**
     * Moves as much of oxygenItem as fits into the tank and returns how many items were moved.
     * oxygenItem's own amount is not changed, so the returned count is what the caller has to take
     * away.
     */
    public int refuelTank(ItemStack tankItem, ItemStack oxygenItem) {
        if (!isValidOxygen(tankItem, oxygenItem))
            return 0;

        ItemStack[] inv = getTankInventory(tankItem);
        if (inv == null)
            inv = new ItemStack[plugin.getTanksConfig().getInt("tanks." + getTankId(tankItem) + ".rows", 1) * 9];

        int initialAmount = oxygenItem.getAmount();
        int remaining = initialAmount;

        // First pass: Fill existing stacks
        for (ItemStack slot : inv) {
            // Existing stacks are topped up first. isSimilar ignores amount, so any stack of the
            // same oxygen item qualifies. Example: a stack of 60 with a max of 64 takes 4 of 10
            // incoming, leaving 6.
            if (slot != null && slot.isSimilar(oxygenItem)) {
                int canAdd = slot.getMaxStackSize() - slot.getAmount();
                int toAdd = Math.min(canAdd, remaining);
                if (toAdd > 0) {
                    slot.setAmount(slot.getAmount() + toAdd);
                    remaining -= toAdd;
                }
            }
            if (remaining <= 0)
                break;
        }

        // Second pass: Add to empty slots
        if (remaining > 0) {
            for (int i = 0; i < inv.length; i++) {
                if (inv[i] == null) {
                    // Empty slots get clones of oxygenItem so its meta is kept, each holding at
                    // most one full stack. In the example above, the remaining 6 go into the first
                    // empty slot.
                    int toAdd = Math.min(remaining, oxygenItem.getMaxStackSize());
                    ItemStack newStack = oxygenItem.clone();
                    newStack.setAmount(toAdd);
                    inv[i] = newStack;
                    remaining -= toAdd;
                }
                if (remaining <= 0)
                    break;
            }
        }

        int consumed = initialAmount - remaining;
        // Storage and the display refresh happen only when something was actually moved.
        if (consumed > 0) {
            setTankInventory(tankItem, inv);
        }

        return consumed;
    }

    /**
     * Adds up the amounts of stored stacks that match the accepted oxygen item. Returns 0 for
     * non-tanks, for a missing config section or oxygen type, and for tanks with no stored
     * contents.
     */
    public int getTotalOxygen(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return 0;
        String tankId = getTankId(item);
        if (tankId == null)
            return 0;

        ConfigurationSection tankConfig = plugin.getTanksConfig().getConfigurationSection("tanks." + tankId);
        if (tankConfig == null)
            return 0;

        int totalOxygen = 0;
        String acceptedOxygen = tankConfig.getString("accepted_oxygen");

        if (acceptedOxygen != null) {
            String oxItemStr = plugin.getOxygenConfig().getString("oxygen_types." + acceptedOxygen + ".item");

            if (oxItemStr != null) {
                ItemStack[] inv = getTankInventory(item);
                if (inv != null) {
                    for (ItemStack content : inv) {
                        if (content != null && ItemUtils.isMatch(content, oxItemStr)) {
                            totalOxygen += content.getAmount();
                        }
                    }
                }
            }
        }
        return totalOxygen;
    }

    /**
     * Reads the UUID without checking isTank, so any item carrying the key answers. Returns null
     * for null items or items without meta.
     */
    public String getTankUuid(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;
        PersistentDataContainer pdc = item.getItemMeta().getPersistentDataContainer();
        return pdc.get(tankUuidKey, PersistentDataType.STRING);
    }
}
