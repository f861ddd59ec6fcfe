// Stand-in for the Bukkit API, not the real thing: only what EpicSafePvp and the stand-in server call.
package org.bukkit;

/**
 * The materials EpicSafePvp names, and enough others to play its jobs.
 */
public enum Material {
    AIR, STONE, DIRT, COBBLESTONE, OAK_LOG, OAK_PLANKS, DIAMOND, IRON_INGOT, GOLD_INGOT, EMERALD, BREAD, COOKED_BEEF,
    ARROW, BOW, WOODEN_SWORD, IRON_SWORD, DIAMOND_SWORD, NETHERITE_SWORD, DIAMOND_AXE, TRIDENT, MACE,
    LEATHER_HELMET, LEATHER_CHESTPLATE, LEATHER_LEGGINGS, LEATHER_BOOTS,
    IRON_HELMET, IRON_CHESTPLATE, IRON_LEGGINGS, IRON_BOOTS,
    DIAMOND_HELMET, DIAMOND_CHESTPLATE, DIAMOND_LEGGINGS, DIAMOND_BOOTS,
    NETHERITE_HELMET, NETHERITE_CHESTPLATE, NETHERITE_LEGGINGS, NETHERITE_BOOTS, TURTLE_HELMET, ELYTRA,
    SHIELD, ENDER_PEARL, FIREWORK_ROCKET, CHORUS_FRUIT, GOLDEN_APPLE, ENCHANTED_GOLDEN_APPLE, TOTEM_OF_UNDYING, POTION;

    public boolean isAir() { return this == AIR; }

    /**
     * Tools, armor and single items do not stack; pearls stack to 16, everything else to 64.
     */
    public int getMaxStackSize() {
        String n = name();
        if (this == ENDER_PEARL) return 16;
        if (n.endsWith("_SWORD") || n.endsWith("_AXE") || n.endsWith("_HELMET") || n.endsWith("_CHESTPLATE") || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS") || this == ELYTRA || this == SHIELD || this == BOW || this == TRIDENT || this == MACE
                || this == TOTEM_OF_UNDYING || this == POTION) return 1;
        return 64;
    }
}
