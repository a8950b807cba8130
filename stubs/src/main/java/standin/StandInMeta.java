// Stand-in for the game server's item meta: one class serves ItemMeta, Damageable and SkullMeta, and it is Serializable.
package standin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.profile.PlayerProfile;

public class StandInMeta implements Damageable, SkullMeta, Serializable {
    private String displayName;
    private ArrayList<String> lore;
    private PersistentDataContainer data = new PersistentDataContainer(new LinkedHashMap<>());
    public LinkedHashMap<String, Integer> enchantments = new LinkedHashMap<>();
    private int damage;
    public Integer maxDamage;
    public Integer maxStackSize;
    private PlayerProfile owner;

    public StandInMeta copy() {
        StandInMeta m = new StandInMeta();
        m.displayName = displayName;
        m.lore = lore == null ? null : new ArrayList<>(lore);
        m.data = new PersistentDataContainer(data.values());
        m.enchantments = new LinkedHashMap<>(enchantments);
        m.damage = damage;
        m.maxDamage = maxDamage;
        m.maxStackSize = maxStackSize;
        m.owner = owner;
        return m;
    }

    public boolean isEmpty() {
        return displayName == null && lore == null && data.values().isEmpty() && enchantments.isEmpty()
                && damage == 0 && maxDamage == null && maxStackSize == null && owner == null;
    }

    @Override
    public boolean hasDisplayName() {
        return displayName != null;
    }

    @Override
    public String getDisplayName() {
        return displayName == null ? "" : displayName;
    }

    @Override
    public void setDisplayName(String name) {
        displayName = name;
    }

    @Override
    public List<String> getLore() {
        return lore == null ? null : new ArrayList<>(lore);
    }

    @Override
    public void setLore(List<String> lines) {
        lore = lines == null ? null : new ArrayList<>(lines);
    }

    @Override
    public PersistentDataContainer getPersistentDataContainer() {
        return data;
    }

    @Override
    public void setMaxStackSize(Integer max) {
        // No range check is made here, unlike Bukkit, which throws IllegalArgumentException for a
        // size below 1 or above 99.
        maxStackSize = max;
    }

    @Override
    public int getDamage() {
        return damage;
    }

    @Override
    public void setDamage(int damage) {
        this.damage = damage;
    }

    @Override
    public boolean hasMaxDamage() {
        return maxDamage != null;
    }

    @Override
    public int getMaxDamage() {
        // With no max damage set this gives 0, unlike Bukkit, which throws IllegalStateException
        // and expects hasMaxDamage to be checked first.
        return maxDamage == null ? 0 : maxDamage;
    }

    @Override
    public PlayerProfile getOwnerProfile() {
        return owner;
    }

    @Override
    public void setOwnerProfile(PlayerProfile profile) {
        owner = profile;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof StandInMeta)) {
            return false;
        }
        StandInMeta m = (StandInMeta) o;
        return Objects.equals(displayName, m.displayName) && Objects.equals(lore, m.lore)
                && data.values().equals(m.data.values()) && enchantments.equals(m.enchantments) && damage == m.damage
                && Objects.equals(maxDamage, m.maxDamage) && Objects.equals(maxStackSize, m.maxStackSize)
                && owner == m.owner;
    }

    @Override
    public int hashCode() {
        return Objects.hash(displayName, lore, damage);
    }

    @Override
    public String toString() {
        return "{name=" + displayName + ", lore=" + lore + ", data=" + data.values().keySet()
                + (enchantments.isEmpty() ? "" : ", enchantments=" + enchantments) + (damage == 0 ? "" : ", damage=" + damage)
                + (owner == null || owner.getTextures().getSkin() == null ? "" : ", skin=" + owner.getTextures().getSkin()) + "}";
    }
}
