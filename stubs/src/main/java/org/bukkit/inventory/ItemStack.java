// Stand-in for the game server's API: a type, an amount and a meta that is copied in and out.
package org.bukkit.inventory;

import java.io.Serializable;
import java.util.Objects;

import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.meta.ItemMeta;

import standin.StandInMeta;

public class ItemStack implements Serializable, Cloneable {
    private Material type;
    private int amount;
    private StandInMeta meta;

    public ItemStack(Material type) {
        this(type, 1);
    }

    public ItemStack(Material type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Material getType() {
        return type;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public boolean hasItemMeta() {
        return meta != null && !meta.isEmpty();
    }

    /** A copy: changes reach the item only through setItemMeta. Null for air. */
    public ItemMeta getItemMeta() {
        if (type.isAir()) {
            return null;
        }
        return meta == null ? new StandInMeta() : meta.copy();
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        meta = itemMeta == null ? null : ((StandInMeta) itemMeta).copy();
        // Always true in this stub. The server returns false when the meta does not apply to the
        // item's type.
        return true;
    }

    public int getMaxStackSize() {
        Integer own = meta == null ? null : meta.maxStackSize;
        return own != null ? own : type.getMaxStackSize();
    }

    public void addUnsafeEnchantment(Enchantment enchantment, int level) {
        StandInMeta m = (StandInMeta) getItemMeta();
        m.enchantments.put(enchantment.getName(), level);
        setItemMeta(m);
    }

    public int getEnchantmentLevel(Enchantment enchantment) {
        return meta == null ? 0 : meta.enchantments.getOrDefault(enchantment.getName(), 0);
    }

    /** Same type and meta, whatever the amount. */
    public boolean isSimilar(ItemStack other) {
        return other != null && other.type == type && Objects.equals(effectiveMeta(), other.effectiveMeta());
    }

    private StandInMeta effectiveMeta() {
        return hasItemMeta() ? meta : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemStack && ((ItemStack) o).amount == amount && isSimilar((ItemStack) o);
    }

    @Override
    public int hashCode() {
        // Ignores the meta, unlike the server's hash. Equal stacks still hash alike, since equals
        // also checks type and amount.
        return Objects.hash(type, amount);
    }

    @Override
    public ItemStack clone() {
        ItemStack copy = new ItemStack(type, amount);
        copy.setItemMeta(meta);
        return copy;
    }

    @Override
    public String toString() {
        return amount + " x " + type + (hasItemMeta() ? " " + meta : "");
    }
}
