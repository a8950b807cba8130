// Stand-in for the game server's API.
package org.bukkit.event.inventory;

public enum InventoryType {
    CHEST, CRAFTING, PLAYER;

    public enum SlotType {
        ARMOR, CONTAINER, QUICKBAR
    }
}
