// Stand-in for the game server's API.
package org.bukkit.inventory;

public enum EquipmentSlot {
    HAND, OFF_HAND
}
