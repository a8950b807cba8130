/*
 * Turns config strings into ItemStacks and later recognises items against those same strings. A
 * single config string picks its source by shape: a long string with no colon is treated as a
 * base64 skull texture, an "itemsadder:" prefix goes through ItemsAdderHook, a "nexo:" prefix goes
 * through Nexo by reflection, a jetpack id goes to the jetpack manager, and anything else is
 * treated as a vanilla material. Suit armour built here is tagged in its persistent data under
 * "ultraspace_suit" with "<suitId>_<partType>". The suit-id and helmet/chestplate checks read that
 * tag back. formatColor converts "&#RRGGBB" hex codes and '&' codes into colour codes.
 */
package rendazo.ultraspace;

import java.lang.reflect.Method;
import java.net.URL;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

public class ItemUtils {

    /**
     * Group 1 captures the six hex digits after "&#".
     */
    private static final Pattern HEX_PATTERN = Pattern.compile("&#([A-Fa-f0-9]{6})");

    /**
     * Hex codes are replaced first with BungeeCord's ChatColor.of output, then legacy '&' codes
     * are translated. For example, "&#FF0000Hi &lX" gets a red hex colour before "Hi" and bold
     * before "X". A null message returns null.
     */
    public static String formatColor(String message) {
        if (message == null)
            return null;

        Matcher matcher = HEX_PATTERN.matcher(message);
        // The extra capacity is only a starting size; StringBuffer grows as replacements lengthen
        // the text.
        StringBuffer buffer = new StringBuffer(message.length() + 4 * 8);
        while (matcher.find()) {
            String group = matcher.group(1);
            matcher.appendReplacement(buffer, net.md_5.bungee.api.ChatColor.of("#" + group).toString());
        }

        return org.bukkit.ChatColor.translateAlternateColorCodes('&', matcher.appendTail(buffer).toString());
    }

    /**
     * Returns null for a null or empty name, for an unresolvable name, or when the named plugin
     * source is missing. The display name is applied only when non-empty, and the lore replaces
     * any existing lore; both go through formatColor whatever the source.
     */
    public static ItemStack getItemFromName(String name, String displayName, List<String> loreConfig) {
        if (name == null || name.isEmpty())
            return null;

        ItemStack item = null;

        // Tested before the prefixes. "diamond_sword" (13 chars) falls through to the material
        // branch, while a colon-free string longer than 64 chars is decoded as a skull texture.
        if (name.length() > 64 && !name.contains(":")) {
            item = getSkullByBase64(name);
        } else if (name.toLowerCase().startsWith("itemsadder:")) {
            String id = name.substring("itemsadder:".length()).trim();
            // ItemsAdderHook references ItemsAdder types directly, so it is only called when that
            // plugin is enabled; otherwise item stays null.
            if (Bukkit.getPluginManager().isPluginEnabled("ItemsAdder")) {
                item = ItemsAdderHook.getItem(id);
            }
        } else if (name.toLowerCase().startsWith("nexo:")) {
            String id = name.substring("nexo:".length()).trim();
            try {
                // itemFromId returns a builder, or null for an unknown id, and build() produces
                // the ItemStack. A missing Nexo class or a failed call lands in the catch below
                // and leaves item null.
                Class<?> nexoItemsClass = Class.forName("com.nexomc.nexo.api.NexoItems");
                Method itemFromIdMethod = nexoItemsClass.getMethod("itemFromId", String.class);
                Object itemBuilder = itemFromIdMethod.invoke(null, id);

                if (itemBuilder != null) {
                    Method buildMethod = itemBuilder.getClass().getMethod("build");
                    item = (ItemStack) buildMethod.invoke(itemBuilder);
                }
            } catch (Exception e) {
                UltraSpacePlugin.getInstance().getLogger().warning("Nexo API not found or item not found: " + id);
            }
        } else if (UltraSpacePlugin.getInstance().getJetpackManager().isJetpackId(name)) {
            item = UltraSpacePlugin.getInstance().getJetpackManager().createJetpack(name);
        } else {
            Material mat = Material.matchMaterial(name);
            if (mat != null)
                item = new ItemStack(mat);
        }

        if (item == null)
            return null;

        // getItemMeta returns a copy, so the edits take effect only through the setItemMeta call
        // at the end; a null meta skips naming entirely.
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            if (displayName != null && !displayName.isEmpty()) {
                meta.setDisplayName(formatColor(displayName));
            }

            if (loreConfig != null && !loreConfig.isEmpty()) {
                List<String> lore = new java.util.ArrayList<>();
                for (String line : loreConfig) {
                    lore.add(formatColor(line));
                }
                meta.setLore(lore);
            }
            item.setItemMeta(meta);
        }
        return item;
    }

    /**
     * The input is base64-decoded and the text between the first "url":" and the next quote is
     * used as the skin URL on a profile with a random UUID. Any failure, such as invalid base64, a
     * missing closing quote or a malformed URL, is swallowed, and the head is returned without
     * that texture.
     */
    private static ItemStack getSkullByBase64(String base64) {
        ItemStack head = new ItemStack(Material.PLAYER_HEAD);
        try {
            SkullMeta meta = (SkullMeta) head.getItemMeta();
            PlayerProfile profile = Bukkit.createPlayerProfile(UUID.randomUUID());

            String decoded = new String(java.util.Base64.getDecoder().decode(base64));
            int urlIndex = decoded.indexOf("\"url\":\"");
            if (urlIndex != -1) {
                // 7 is the length of the "url":" marker, so urlIndex + 7 is the first character of
                // the URL.
                int endQuote = decoded.indexOf("\"", urlIndex + 7);
                String urlString = decoded.substring(urlIndex + 7, endQuote);
                PlayerTextures textures = profile.getTextures();
                textures.setSkin(new URL(urlString));
                profile.setTextures(textures);
            }

            meta.setOwnerProfile(profile);
            head.setItemMeta(meta);
        } catch (Exception e) {
        }
        return head;
    }

    /**
     * Reads item, name, lore and enchantments from the section; it returns null if the section or
     * its "item" key is missing or the item cannot be built.
     */
    public static ItemStack createArmorPart(ConfigurationSection section, String suitId, String partType) {
        if (section == null)
            return null;

        String itemStr = section.getString("item");
        if (itemStr == null)
            return null;

        String name = section.getString("name");
        List<String> lore = section.getStringList("lore");

        ItemStack item = getItemFromName(itemStr, name, lore);
        if (item == null)
            return null;

        ConfigurationSection enchants = section.getConfigurationSection("enchantments");
        if (enchants != null) {
            for (String key : enchants.getKeys(false)) {
                // Enchantment names are resolved with getByName and unknown names are skipped.
                // addUnsafeEnchantment accepts levels above the vanilla maximum.
                Enchantment ench = Enchantment.getByName(key);
                if (ench != null) {
                    item.addUnsafeEnchantment(ench, enchants.getInt(key));
                }
            }
        }

        // Only items that are neither ItemsAdder nor Nexo get the suit tag; for example, suit
        // "mars" and part "helmet" store "mars_helmet". ItemsAdder and Nexo pieces are matched
        // later by their own ids.
        if (!itemStr.toLowerCase().startsWith("itemsadder:") && !itemStr.toLowerCase().startsWith("nexo:")) {
            ItemMeta meta = item.getItemMeta();
            if (meta != null) {
                org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(UltraSpacePlugin.getInstance(),
                        "ultraspace_suit");
                meta.getPersistentDataContainer().set(key, org.bukkit.persistence.PersistentDataType.STRING,
                        suitId + "_" + partType);
                item.setItemMeta(meta);
            }
        }

        return item;
    }

    /**
     * When the item's tag names this suit, the exact "<suitId>_<partType>" comparison alone
     * decides the result. Otherwise only ItemsAdder or Nexo config items can match, so an untagged
     * vanilla, skull or jetpack piece returns false.
     */
    public static boolean isMatchArmor(ItemStack item, ConfigurationSection section, String suitId, String partType) {
        if (item == null || item.getType() == Material.AIR)
            return false;

        String pieceSuitId = getSuitIdFromItem(item);
        if (pieceSuitId != null && pieceSuitId.equals(suitId)) {
            org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(UltraSpacePlugin.getInstance(),
                    "ultraspace_suit");
            // The item has meta here, because getSuitIdFromItem returned non-null only after its
            // hasItemMeta check.
            String tag = item.getItemMeta().getPersistentDataContainer().get(key,
                    org.bukkit.persistence.PersistentDataType.STRING);
            return tag != null && tag.equals(suitId + "_" + partType);
        }

        if (section == null)
            return false;
        String configName = section.getString("item");
        if (configName == null || configName.isEmpty())
            return false;

        if (configName.toLowerCase().startsWith("itemsadder:")) {
            String id = configName.substring("itemsadder:".length()).trim();
            if (Bukkit.getPluginManager().isPluginEnabled("ItemsAdder")) {
                return ItemsAdderHook.isMatch(item, id);
            }
            return false;
        }

        if (configName.toLowerCase().startsWith("nexo:")) {
            String id = configName.substring("nexo:".length()).trim();
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                org.bukkit.persistence.PersistentDataContainer pdc = meta.getPersistentDataContainer();
                // Compares the item's "nexo:id" persistent string to the configured id, ignoring
                // case.
                org.bukkit.NamespacedKey nexoKey = new org.bukkit.NamespacedKey("nexo", "id");
                String pdcId = pdc.get(nexoKey, org.bukkit.persistence.PersistentDataType.STRING);
                return pdcId != null && pdcId.equalsIgnoreCase(id);
            }
            return false;
        }

        return false;
    }

    /**
     * Drops everything from the last underscore onward, so "moon_base_helmet" gives "moon_base"; a
     * tag with no underscore is returned whole.
     */
    public static String getSuitIdFromItem(ItemStack item) {
        if (item == null || !item.hasItemMeta())
            return null;
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(UltraSpacePlugin.getInstance(), "ultraspace_suit");
        String tag = item.getItemMeta().getPersistentDataContainer().get(key,
                org.bukkit.persistence.PersistentDataType.STRING);
        if (tag == null)
            return null;
        if (tag.contains("_")) {
            return tag.substring(0, tag.lastIndexOf("_"));
        }
        return tag;
    }

    /**
     * True for any suit's helmet, because only the "_helmet" suffix of the tag is checked.
     */
    public static boolean isAnySuitHelmet(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta())
            return false;
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(UltraSpacePlugin.getInstance(), "ultraspace_suit");
        String tag = item.getItemMeta().getPersistentDataContainer().get(key,
                org.bukkit.persistence.PersistentDataType.STRING);
        return tag != null && tag.endsWith("_helmet");
    }

    public static boolean isAnySuitChestplate(ItemStack item) {
        if (item == null || item.getType() == Material.AIR || !item.hasItemMeta())
            return false;
        org.bukkit.NamespacedKey key = new org.bukkit.NamespacedKey(UltraSpacePlugin.getInstance(), "ultraspace_suit");
        String tag = item.getItemMeta().getPersistentDataContainer().get(key,
                org.bukkit.persistence.PersistentDataType.STRING);
        return tag != null && tag.endsWith("_chestplate");
    }

    /**
     * Follows the same source branches as getItemFromName, except that jetpack ids are not treated
     * specially. The config string is trimmed first.
     */
    public static boolean isMatch(ItemStack item, String configName) {
        if (item == null || item.getType() == Material.AIR)
            return false;
        if (configName == null || configName.isEmpty())
            return false;
        configName = configName.trim();

        // Any player head matches a base64 string; the texture itself is not compared.
        if (configName.length() > 64 && !configName.contains(":")) {
            return item.getType() == Material.PLAYER_HEAD;
        }

        // When ItemsAdder is enabled its API is tried first. The persistent keys "itemsadder:id"
        // and "itemsadder:item_id" are then checked as a fallback. With id "ns:fuel", a stored
        // "ns:fuel" or "fuel" matches, because split(":")[1] takes the part after the first colon.
        if (configName.toLowerCase().startsWith("itemsadder:")) {
            String id = configName.substring("itemsadder:".length()).trim();
            if (Bukkit.getPluginManager().isPluginEnabled("ItemsAdder")) {
                if (ItemsAdderHook.isMatch(item, id))
                    return true;
            }
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                org.bukkit.persistence.PersistentDataContainer pdc = meta.getPersistentDataContainer();
                org.bukkit.NamespacedKey idKey = new org.bukkit.NamespacedKey("itemsadder", "id");
                String pdcId = pdc.get(idKey, org.bukkit.persistence.PersistentDataType.STRING);
                if (pdcId != null && (pdcId.equalsIgnoreCase(id)
                        || (id.contains(":") && pdcId.equalsIgnoreCase(id.split(":")[1]))))
                    return true;
                org.bukkit.NamespacedKey itemIdKey = new org.bukkit.NamespacedKey("itemsadder", "item_id");
                String pdcItemId = pdc.get(itemIdKey, org.bukkit.persistence.PersistentDataType.STRING);
                if (pdcItemId != null && (pdcItemId.equalsIgnoreCase(id)
                        || (id.contains(":") && pdcItemId.equalsIgnoreCase(id.split(":")[1]))))
                    return true;
            }
            return false;
        }

        if (configName.toLowerCase().startsWith("nexo:")) {
            String id = configName.substring("nexo:".length()).trim();
            if (item.hasItemMeta()) {
                ItemMeta meta = item.getItemMeta();
                org.bukkit.persistence.PersistentDataContainer pdc = meta.getPersistentDataContainer();
                org.bukkit.NamespacedKey nexoKey = new org.bukkit.NamespacedKey("nexo", "id");
                String pdcId = pdc.get(nexoKey, org.bukkit.persistence.PersistentDataType.STRING);
                return pdcId != null && pdcId.equalsIgnoreCase(id);
            }
            return false;
        }

        // An unrecognised name makes matchMaterial return null, and the method returns false.
        Material mat = Material.matchMaterial(configName);
        return mat != null && item.getType() == mat;
    }
}
