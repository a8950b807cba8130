// Stand-in for the game server's API: slots holding the stack objects themselves, as the real server's mirrors do.
package org.bukkit.inventory;

import java.util.HashMap;

import org.bukkit.event.inventory.InventoryType;

public class Inventory {
    protected final ItemStack[] slots;
    private final InventoryHolder holder;
    private final String title;
    private final InventoryType type;

    public Inventory(InventoryHolder holder, int size, String title, InventoryType type) {
        this.slots = new ItemStack[size];
        this.holder = holder;
        this.title = title;
        this.type = type;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int index) {
        return slots[index];
    }

    public void setItem(int index, ItemStack item) {
        slots[index] = item == null || item.getType().isAir() ? null : item;
    }

    public ItemStack[] getContents() {
        return slots.clone();
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public InventoryType getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    /** Slots that addItem fills: all of them here, the storage slots in a player's inventory. */
    protected int storageSize() {
        return slots.length;
    }

    /** Merges with similar stacks up to their stack size, then fills empty slots; returns what did not fit. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int n = 0; n < items.length; n++) {
            ItemStack item = items[n];
            int remaining = item.getAmount();
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                ItemStack s = slots[i];
                if (s != null && s.isSimilar(item) && s.getAmount() < s.getMaxStackSize()) {
                    int add = Math.min(remaining, s.getMaxStackSize() - s.getAmount());
                    s.setAmount(s.getAmount() + add);
                    remaining -= add;
                }
            }
            for (int i = 0; i < storageSize() && remaining > 0; i++) {
                if (slots[i] == null) {
                    int add = Math.min(remaining, item.getMaxStackSize());
                    // A stack that fits whole goes in as the caller's own object, unlike Bukkit,
                    // which stores a copy.
                    ItemStack s = add == item.getAmount() ? item : item.clone();
                    s.setAmount(add);
                    slots[i] = s;
                    remaining -= add;
                }
            }
            if (remaining > 0) {
                ItemStack rest = item.clone();
                rest.setAmount(remaining);
                left.put(n, rest);
            }
        }
        return left;
    }
}
