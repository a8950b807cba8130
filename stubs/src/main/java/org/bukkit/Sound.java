// Stand-in for the game server's API: the sounds that the plug-in and its default files name. Nothing plays; the host prints them.
package org.bukkit;

public enum Sound {
    BLOCK_BUBBLE_COLUMN_BUBBLE_POP, ENTITY_GENERIC_EXPLODE, ENTITY_GHAST_SHOOT, ITEM_ARMOR_EQUIP_CHAIN
}
