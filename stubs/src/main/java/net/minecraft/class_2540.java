package net.minecraft;

/** Stand-in for Minecraft's packet buffer, carrying a chunk's new biome data: one biome for the whole chunk. */
public record class_2540(class_1959 biome) {
}
