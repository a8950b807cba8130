/*
 * Builds jetpack items from the jetpacks config, tags each with an id and a per-item UUID in
 * persistent data, and stores its contents as a Base64 string of serialized ItemStacks.
 * openJetpack loads those contents into a chest GUI held by a JetpackHolder and records which item
 * and slot each player opened. saveJetpack clears that record, finds the item again by UUID and
 * writes the GUI contents back. Fuel methods count, add or remove stacks matching the fuel item
 * named in the fuels config. Every write goes through setJetpackInventory, which also refreshes
 * name and lore so the fuel count shown stays current.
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
import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

public class JetpackManager {

    private final UltraSpacePlugin plugin;
    private final NamespacedKey jetpackIdKey;
    private final NamespacedKey jetpackDataKey;
    private final NamespacedKey jetpackUuidKey;
    private final NamespacedKey ultraJetpacksIdKey;
    /**
     * Both maps are keyed by player UUID: filled together in openJetpack and emptied together in
     * saveJetpack, so a player has at most one open jetpack at a time.
     */
    private final Map<UUID, ItemStack> openJetpacks = new HashMap<>();
    private final Map<UUID, Integer> openJetpackSlots = new HashMap<>();

    public JetpackManager(UltraSpacePlugin plugin) {
        this.plugin = plugin;
        this.jetpackIdKey = new NamespacedKey(plugin, "jetpack_id");
        this.jetpackDataKey = new NamespacedKey(plugin, "jetpack_data");
        this.jetpackUuidKey = new NamespacedKey(plugin, "jetpack_uuid");
        // UltraJetpacks uses "jetpack_id" in namespace "ultrajetpacks"
        this.ultraJetpacksIdKey = new NamespacedKey("ultrajetpacks", "jetpack_id");
    }

    /**
     * Creates a jetpack ItemStack based on the configuration.
     * @param jetpackId The ID of the jetpack in config
     * @return ItemStack of the jetpack
     */
    public ItemStack createJetpack(String jetpackId) {
        ConfigurationSection config = plugin.getJetpacksConfig().getConfigurationSection("jetpacks." + jetpackId);
        if (config == null) return null;

        // The item string and display name go to ItemUtils; a missing name falls back to
        // "&6Jetpack".
        String itemStr = config.getString("item");
        String displayName = config.getString("name", "&6Jetpack");
        // Lore is applied by updateJetpackDisplay

        ItemStack item = ItemUtils.getItemFromName(itemStr, displayName, null);
        // Null is returned both when the config section is missing and when ItemUtils cannot build
        // the base item.
        if (item == null) return null;

        // Apply enchantments
        ConfigurationSection enchants = config.getConfigurationSection("enchantments");
        if (enchants != null) {
            for (String key : enchants.getKeys(false)) {
                // Config keys are upper-cased before lookup, so "unbreaking" and "UNBREAKING"
                // resolve alike; unknown names are skipped silently and the level is read as an
                // int from the same key.
                Enchantment ench = Enchantment.getByName(key.toUpperCase());
                if (ench != null) {
                    item.addUnsafeEnchantment(ench, enchants.getInt(key));
                }
            }
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            PersistentDataContainer container = meta.getPersistentDataContainer();
            container.set(jetpackIdKey, PersistentDataType.STRING, jetpackId);
            // A fresh random UUID per call, so two jetpacks made from the same config entry can
            // still be told apart when saving.
            container.set(jetpackUuidKey, PersistentDataType.STRING, UUID.randomUUID().toString());

            try {
                // On server APIs without setMaxStackSize the NoSuchMethodError is swallowed and
                // the item keeps its default stack size.
                meta.setMaxStackSize(1);
            } catch (NoSuchMethodError ignored) {
            }

            item.setItemMeta(meta);
        }

        // Applied after the meta is stored because it reads the id from the item; a new jetpack
        // has no stored data, so any fuel placeholder shows 0.
        updateJetpackDisplay(item);
        return item;
    }

    public boolean isJetpack(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return false;
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        // Items tagged only by UltraJetpacks count as jetpacks too.
        return container.has(jetpackIdKey, PersistentDataType.STRING) ||
                container.has(ultraJetpacksIdKey, PersistentDataType.STRING);
    }

    public String getJetpackId(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;
        PersistentDataContainer container = item.getItemMeta().getPersistentDataContainer();
        // When both keys are present, this plugin's id wins over the UltraJetpacks one.
        if (container.has(jetpackIdKey, PersistentDataType.STRING)) {
            return container.get(jetpackIdKey, PersistentDataType.STRING);
        }
        if (container.has(ultraJetpacksIdKey, PersistentDataType.STRING)) {
            return container.get(ultraJetpacksIdKey, PersistentDataType.STRING);
        }
        return null;
    }

    public boolean isJetpackId(String id) {
        if (id == null)
            return false;
        return plugin.getJetpacksConfig().contains("jetpacks." + id);
    }

    public void openJetpack(Player player, ItemStack jetpackItem, int hotbarSlot) {
        String jetpackId = getJetpackId(jetpackItem);
        if (jetpackId == null)
            return;

        ConfigurationSection config = plugin.getJetpacksConfig().getConfigurationSection("jetpacks." + jetpackId);
        if (config == null)
            return;

        // The GUI size is rows times 9, e.g. 3 rows gives 27 slots; rows defaults to 1.
        int rows = config.getInt("rows", 1);
        int totalFuel = getTotalFuel(jetpackItem);

        // The title prefers gui-name, then name, then the literal "Jetpack", and its fuel
        // placeholder is filled at opening time only.
        String title = config.getString("gui-name");
        if (title == null)
            title = config.getString("name", "Jetpack");

        // Dynamic placeholder replacement
        title = title.replace("{fuel_amount}", String.valueOf(totalFuel));

        title = ItemUtils.formatColor(title);

        Inventory inv = Bukkit.createInventory(new JetpackHolder(), rows * 9, title);

        // Load stored contents
        ItemStack[] items = getJetpackInventory(jetpackItem);
        if (items != null) {
            // Stored contents longer than the GUI are cut off at the GUI size, and a shorter array
            // leaves the remaining slots empty.
            for (int i = 0; i < Math.min(items.length, inv.getSize()); i++) {
                inv.setItem(i, items[i]);
            }
        }

        // A jetpack without a UUID, such as one tagged only by UltraJetpacks, gets one here, so
        // saveJetpack can find it again.
        if (getJetpackUuid(jetpackItem) == null) {
            ItemMeta meta = jetpackItem.getItemMeta();
            meta.getPersistentDataContainer().set(jetpackUuidKey, PersistentDataType.STRING, UUID.randomUUID().toString());
            jetpackItem.setItemMeta(meta);
        }

        // The slot recorded here is what saveJetpack checks first; the item reference is kept only
        // to read its UUID back.
        openJetpacks.put(player.getUniqueId(), jetpackItem);
        openJetpackSlots.put(player.getUniqueId(), hotbarSlot);
        player.openInventory(inv);
    }

    /**
     * Saves the contents of an open jetpack GUI back to the correct jetpack item.
     * Uses UUID matching; if the item at the original slot is not the same jetpack,
     * the player's inventory is searched for the same jetpack instance.
     * Saving also updates the lore.
     */
    public void saveJetpack(Player player, Inventory inv) {
        // The record is removed before any lookup, so a second call for the same player returns at
        // once and cannot write twice.
        ItemStack jetpackItem = openJetpacks.remove(player.getUniqueId());
        Integer slot = openJetpackSlots.remove(player.getUniqueId());
        if (jetpackItem == null || slot == null)
            return;

        PlayerInventory pInv = player.getInventory();
        ItemStack pItem;

        // Look at the original slot first
        if (slot == 40) {
            pItem = pInv.getItemInOffHand();
        } else if (slot == 39 || slot == 38 || slot == 37 || slot == 36) {
            // Armor slot (helmet, chestplate, leggings, boots)
            // Elytra is in slot 38 (Chestplate armor slot)
            int armorIdx = slot - 36;
            // getArmorContents is ordered boots, leggings, chestplate, helmet, so slot 38 gives
            // index 2, the chestplate.
            pItem = pInv.getArmorContents()[armorIdx];
        } else {
            pItem = pInv.getItem(slot);
        }

        // Get the UUID of the jetpack we opened
        String originalUuid = jetpackItem.getItemMeta().getPersistentDataContainer().get(jetpackUuidKey,
                PersistentDataType.STRING);

        // A jetpack with a different UUID at the recorded slot, for example after the player moved
        // items, falls through to the full search.
        if (isJetpack(pItem) && originalUuid != null && originalUuid.equals(getJetpackUuid(pItem))) {
            setJetpackInventory(pItem, inv.getContents());
        } else {
            // Not at the original slot, search the player's inventory by UUID
            for (int i = 0; i < pInv.getSize(); i++) {
                ItemStack slotItem = pInv.getItem(i);
                if (isJetpack(slotItem)) {
                    String checkUuid = slotItem.getItemMeta().getPersistentDataContainer().get(jetpackUuidKey,
                            PersistentDataType.STRING);
                    if (originalUuid != null && originalUuid.equals(checkUuid)) {
                        setJetpackInventory(slotItem, inv.getContents());
                        return;
                    }
                }
            }
        }
    }

    /**
     * Saves all open jetpack GUIs.
     */
    public void saveAllOpenJetpacks() {
        // Keys are copied first because saveJetpack removes entries from openJetpacks during the
        // loop.
        for (UUID playerId : new ArrayList<>(openJetpacks.keySet())) {
            Player p = Bukkit.getPlayer(playerId);
            if (p != null && p.getOpenInventory() != null) {
                // Players whose top inventory is no longer a jetpack GUI are skipped and keep
                // their entry in both maps.
                if (p.getOpenInventory().getTopInventory().getHolder() instanceof JetpackHolder) {
                    saveJetpack(p, p.getOpenInventory().getTopInventory());
                    p.closeInventory();
                }
            }
        }
    }

    public ItemStack[] getJetpackInventory(ItemStack jetpackItem) {
        if (!jetpackItem.hasItemMeta())
            return null;
        // The stored format is an int count followed by that many serialized ItemStacks,
        // Base64-encoded, matching setJetpackInventory.
        String data = jetpackItem.getItemMeta().getPersistentDataContainer().get(jetpackDataKey,
                PersistentDataType.STRING);
        if (data == null)
            return null;

        try {
            ByteArrayInputStream io = new ByteArrayInputStream(Base64.getDecoder().decode(data));
            BukkitObjectInputStream in = new BukkitObjectInputStream(io);
            // Empty slots come back as null entries, so the array length equals the count written
            // when saving.
            ItemStack[] items = new ItemStack[in.readInt()];
            for (int i = 0; i < items.length; i++) {
                items[i] = (ItemStack) in.readObject();
            }
            in.close();
            return items;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setJetpackInventory(ItemStack jetpackItem, ItemStack[] items) {
        try {
            ByteArrayOutputStream io = new ByteArrayOutputStream();
            BukkitObjectOutputStream out = new BukkitObjectOutputStream(io);
            // The count is written first so reading knows how many objects follow; null slots are
            // written as objects too.
            out.writeInt(items.length);
            for (ItemStack item : items)
                out.writeObject(item);
            out.close();
            String data = Base64.getEncoder().encodeToString(io.toByteArray());

            ItemMeta meta = jetpackItem.getItemMeta();
            meta.getPersistentDataContainer().set(jetpackDataKey, PersistentDataType.STRING, data);
            jetpackItem.setItemMeta(meta);
            // Each save refreshes name and lore so the fuel count shown on the item follows its
            // contents.
            updateJetpackDisplay(jetpackItem);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateJetpackDisplay(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return;

        String jetpackId = getJetpackId(item);
        if (jetpackId == null)
            return;

        ConfigurationSection config = plugin.getJetpacksConfig().getConfigurationSection("jetpacks." + jetpackId);
        if (config == null)
            return;

        int fuelAmount = getTotalFuel(item);
        String fuelStr = String.valueOf(fuelAmount);

        // Dynamically calculate raw display name
        String rawName = config.getString("name", "&6Jetpack");
        if (rawName != null)
            rawName = rawName.replace("{fuel_amount}", fuelStr);

        // Each generated lore line ends with this marker, so on the next refresh it can be told
        // apart from lore added elsewhere.
        String signature = "§z§j§p";
        List<String> rawLore = config.getStringList("lore");

        List<String> newJetpackLore = new ArrayList<>();
        List<String> oldLorePatterns = new ArrayList<>(); // For legacy migration

        if (rawLore != null) {
            for (String line : rawLore) {
                // Tag our lines with the signature
                String formatted = line.replace("{fuel_amount}", fuelStr);
                formatted = ItemUtils.formatColor(formatted);
                newJetpackLore.add(formatted + signature);

                // Store simplified version for legacy migration matching
                oldLorePatterns.add(ChatColor.stripColor(formatted));
                // Also add non-formatted patterns for deep legacy matching
                oldLorePatterns.add(ChatColor.stripColor(ItemUtils.formatColor(line)));
            }
        }

        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (rawName != null) {
                meta.setDisplayName(ItemUtils.formatColor(rawName));
            }
            List<String> finalLore = new ArrayList<>();
            List<String> currentLore = meta.getLore();

            // Existing lore is filtered, not replaced: lines that are not recognized as generated
            // keep their order and the fresh lines are appended after them.
            if (currentLore != null) {
                for (String line : currentLore) {
                    boolean isOurs = false;

                    // 1. Exact signature match
                    if (line.endsWith(signature)) {
                        isOurs = true;
                    } else {
                        // 2. Legacy cleanup: match stripped text or normalized numbers
                        String strippedLine = ChatColor.stripColor(line);
                        for (String oldPattern : oldLorePatterns) {
                            // The second test swaps every digit run for "#", so an old line "Fuel:
                            // 12" matches a pattern built from "Fuel: 5" even though the count
                            // changed.
                            if (strippedLine.equalsIgnoreCase(oldPattern) ||
                                    strippedLine.replaceAll("\\d+", "#")
                                            .equalsIgnoreCase(oldPattern.replaceAll("\\d+", "#"))) {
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
            finalLore.addAll(newJetpackLore);
            meta.setLore(finalLore);
            item.setItemMeta(meta);
        }
    }

    public boolean isOpen(Player player) {
        return openJetpacks.containsKey(player.getUniqueId());
    }

    public boolean isUltraJetpack(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return false;
        return item.getItemMeta().getPersistentDataContainer().has(ultraJetpacksIdKey, PersistentDataType.STRING);
    }

    public ItemStack getOpenJetpack(Player player) {
        return openJetpacks.get(player.getUniqueId());
    }

    /**
     * UltraJetpacks items always report fuel, but only once getJetpackId has found an id.
     */
    public boolean hasFuelInJetpack(ItemStack jetpackItem) {
        String jetpackId = getJetpackId(jetpackItem);
        if (jetpackId == null)
            return false;

        if (isUltraJetpack(jetpackItem))
            return true;

        String acceptedFuel = plugin.getJetpacksConfig().getString("jetpacks." + jetpackId + ".accepted_fuel");
        if (acceptedFuel == null)
            return false;

        String fuelItemStr = plugin.getFuelsConfig().getString("fuels." + acceptedFuel + ".item");

        ItemStack[] inv = getJetpackInventory(jetpackItem);
        if (inv == null)
            return false;

        for (ItemStack item : inv) {
            // Only the presence of a matching stack is checked; amounts are not summed here.
            if (item != null && ItemUtils.isMatch(item, fuelItemStr) && item.getAmount() > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * UltraJetpacks items are checked first and never lose fuel.
     */
    public boolean consumeFuel(ItemStack jetpackItem) {
        if (isUltraJetpack(jetpackItem))
            return true;

        String jetpackId = getJetpackId(jetpackItem);
        if (jetpackId == null)
            return false;

        String acceptedFuel = plugin.getJetpacksConfig().getString("jetpacks." + jetpackId + ".accepted_fuel");
        if (acceptedFuel == null)
            return false;

        String fuelItemStr = plugin.getFuelsConfig().getString("fuels." + acceptedFuel + ".item");

        ItemStack[] inv = getJetpackInventory(jetpackItem);
        if (inv == null)
            return false;

        for (int i = 0; i < inv.length; i++) {
            ItemStack item = inv[i];
            // Only the first matching stack loses one item; a stack that reaches 0 becomes an
            // empty slot before the contents are saved back.
            if (item != null && ItemUtils.isMatch(item, fuelItemStr) && item.getAmount() > 0) {
                item.setAmount(item.getAmount() - 1);
                if (item.getAmount() <= 0)
                    inv[i] = null;
                setJetpackInventory(jetpackItem, inv);
                return true;
            }
        }
        return false;
    }

    public boolean isValidFuel(ItemStack jetpackItem, ItemStack fuelItem) {
        String jetpackId = getJetpackId(jetpackItem);
        if (jetpackId == null)
            return false;

        String acceptedFuel = plugin.getJetpacksConfig().getString("jetpacks." + jetpackId + ".accepted_fuel");
        if (acceptedFuel == null)
            return false;

        String fuelItemStr = plugin.getFuelsConfig().getString("fuels." + acceptedFuel + ".item");
        return ItemUtils.isMatch(fuelItem, fuelItemStr);
    }

    public int refuelJetpack(ItemStack jetpackItem, ItemStack fuelItem) {
        // The fuel item must match the configured fuel for this jetpack before anything is added.
        if (!isValidFuel(jetpackItem, fuelItem))
            return 0;

        ItemStack[] inv = getJetpackInventory(jetpackItem);
        if (inv == null)
            inv = new ItemStack[plugin.getJetpacksConfig().getInt("jetpacks." + getJetpackId(jetpackItem) + ".rows", 1) * 9];

        int addedAmount = fuelItem.getAmount();
        int remaining = addedAmount;

        // Try to stack with existing items
        for (ItemStack item : inv) {
            // Existing stacks are topped up first, each only up to its own max stack size.
            if (item != null && item.isSimilar(fuelItem)) {
                int max = item.getMaxStackSize();
                int canAdd = max - item.getAmount();
                int toAdd = Math.min(canAdd, remaining);
                if (toAdd > 0) {
                    item.setAmount(item.getAmount() + toAdd);
                    remaining -= toAdd;
                }
            }
            if (remaining <= 0)
                break;
        }

        // Try to place in empty slots
        if (remaining > 0) {
            // The rest fills empty slots in order, at most one max stack each; e.g. adding 70 with
            // one stack of 50 out of 64 gives 14 to that stack and 56 to the next empty slot,
            // returning 70.
            for (int i = 0; i < inv.length; i++) {
                if (inv[i] == null) {
                    int toAdd = Math.min(remaining, fuelItem.getMaxStackSize());
                    ItemStack newItem = fuelItem.clone();
                    newItem.setAmount(toAdd);
                    inv[i] = newItem;
                    remaining -= toAdd;
                }
                if (remaining <= 0)
                    break;
            }
        }

        // The result can be less than the fuel stack's amount when the jetpack is full; fuelItem's
        // own amount is not changed here, and nothing is saved when 0 is added.
        int actualAdded = addedAmount - remaining;
        if (actualAdded > 0) {
            setJetpackInventory(jetpackItem, inv);
        }
        return actualAdded;
    }

    /**
     * Sums the amounts of every stored stack matching the configured fuel item; it returns 0 when
     * the id, config section, accepted fuel, fuel item or stored data is missing.
     */
    public int getTotalFuel(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return 0;
        String jetpackId = getJetpackId(item);
        if (jetpackId == null)
            return 0;

        ConfigurationSection config = plugin.getJetpacksConfig().getConfigurationSection("jetpacks." + jetpackId);
        if (config == null)
            return 0;

        int total = 0;
        String acceptedFuel = config.getString("accepted_fuel");
        if (acceptedFuel != null) {
            String fuelItemStr = plugin.getFuelsConfig().getString("fuels." + acceptedFuel + ".item");
            if (fuelItemStr != null) {
                ItemStack[] inv = getJetpackInventory(item);
                if (inv != null) {
                    for (ItemStack content : inv) {
                        if (content != null && ItemUtils.isMatch(content, fuelItemStr)) {
                            total += content.getAmount();
                        }
                    }
                }
            }
        }
        return total;
    }

    /**
     * Gets the unique UUID of a jetpack item.
     */
    public String getJetpackUuid(ItemStack item) {
        // Null for items without the key, such as jetpacks tagged only by UltraJetpacks before
        // openJetpack has given them a UUID.
        if (item == null || !item.hasItemMeta())
            return null;
        return item.getItemMeta().getPersistentDataContainer().get(jetpackUuidKey, PersistentDataType.STRING);
    }
}
