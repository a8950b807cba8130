// Stand-in for Nexo: builds a custom item that carries its id in its data (nexo:id).
package com.nexomc.nexo.items;

import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataType;

public class ItemBuilder {
    private final String id;
    private final Material material;

    public ItemBuilder(String id, Material material) {
        this.id = id;
        this.material = material;
    }

    public ItemStack build() {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        meta.getPersistentDataContainer().set(new NamespacedKey("nexo", "id"), PersistentDataType.STRING, id);
        item.setItemMeta(meta);
        return item;
    }
}
