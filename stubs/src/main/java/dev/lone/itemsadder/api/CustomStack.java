// Stand-in for ItemsAdder: custom items registered by id; a built item carries its id in its data (itemsadder:id).
package dev.lone.itemsadder.api;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

import standin.StandInServer;

public class CustomStack {
    private static final NamespacedKey ID = new NamespacedKey("itemsadder", "id");
    private final String id;
    private final Material material;

    private CustomStack(String id, Material material) {
        this.id = id;
        this.material = material;
    }

    private static Map<String, CustomStack> registry() {
        return StandInServer.get().service(CustomStack.class, HashMap::new);
    }

    /** Setup call for a run: makes a custom item known under an id. */
    public static void register(String id, Material material) {
        registry().put(id, new CustomStack(id, material));
    }

    public static CustomStack getInstance(String id) {
        return registry().get(id);
    }

    public static CustomStack byItemStack(ItemStack item) {
        ItemMeta meta = item == null ? null : item.getItemMeta();
        // An item without id data looks up the id "null"; ItemsAdder instead gives null for any
        // item that is not custom.
        return meta == null ? null : getInstance(meta.getPersistentDataContainer().get(ID, PersistentDataType.STRING) + "");
    }

    public String getId() {
        return id;
    }

    public ItemStack getItemStack() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(ID, PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }
}
