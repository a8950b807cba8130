// Stand-in for the game server's API: a top inventory over the player's own, with the game's raw slot numbers.
package org.bukkit.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.inventory.InventoryType;

public class InventoryView {
    private final Inventory top;
    private final PlayerInventory bottom;
    private final HumanEntity player;

    public InventoryView(Inventory top, PlayerInventory bottom, HumanEntity player) {
        this.top = top;
        this.bottom = bottom;
        this.player = player;
    }

    public Inventory getTopInventory() {
        return top;
    }

    public HumanEntity getPlayer() {
        return player;
    }

    public String getTitle() {
        return top.getTitle();
    }

    private boolean ownView() {
        return top.getType() == InventoryType.CRAFTING;
    }

    /** The inventory a raw slot belongs to, or null outside the window. */
    public Inventory getInventory(int rawSlot) {
        if (rawSlot < 0) {
            return null;
        }
        return rawSlot < (ownView() ? 5 : top.getSize()) ? top : bottom;
    }

    /** The slot index within getInventory(rawSlot). */
    public int convertSlot(int rawSlot) {
        if (ownView()) {
            if (rawSlot < 5) {
                return rawSlot;
            }
            if (rawSlot <= 8) {
                return 44 - rawSlot; // 5 helmet (39) to 8 boots (36)
            }
            return rawSlot <= 35 ? rawSlot : rawSlot <= 44 ? rawSlot - 36 : 40;
        }
        int n = top.getSize();
        if (rawSlot < n) {
            return rawSlot;
        }
        return rawSlot < n + 27 ? rawSlot - n + 9 : rawSlot - n - 27;
    }
}
