package net.minecraft;

/** Stand-in for Minecraft's biome: its grass, foliage and water colours. */
public record class_1959(int grassColor, int foliageColor, int waterColor) {
}
