// Stand-in for the game server's API: only the materials that the plug-in, its default files and its tests name.
package org.bukkit;

public enum Material {
    AIR(0, 0, false), STONE(64, 0, false), CHEST(64, 0, true), PLAYER_HEAD(64, 0, false),
    GLASS_BOTTLE(64, 0, false), PRISMARINE_CRYSTALS(64, 0, false), COAL(64, 0, false),
    IRON_HELMET(1, 165, false), IRON_CHESTPLATE(1, 240, false), IRON_LEGGINGS(1, 225, false),
    IRON_BOOTS(1, 195, false), GOLDEN_CHESTPLATE(1, 112, false), DIAMOND_HELMET(1, 363, false);

    private final int maxStack;
    private final short maxDurability;
    private final boolean interactable;

    Material(int maxStack, int maxDurability, boolean interactable) {
        this.maxStack = maxStack;
        this.maxDurability = (short) maxDurability;
        this.interactable = interactable;
    }

    /**
     * Removes "MINECRAFT:" wherever it appears, whereas the game server strips that prefix only at
     * the start.
     */
    public static Material matchMaterial(String name) {
        String n = name.trim().toUpperCase().replace("MINECRAFT:", "").replace(' ', '_');
        for (Material m : values()) {
            if (m.name().equals(n)) {
                return m;
            }
        }
        return null;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isInteractable() {
        return interactable;
    }

    public short getMaxDurability() {
        return maxDurability;
    }

    public int getMaxStackSize() {
        return maxStack;
    }
}
