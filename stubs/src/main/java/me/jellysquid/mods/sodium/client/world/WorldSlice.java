package me.jellysquid.mods.sodium.client.world;

import me.jellysquid.mods.sodium.client.world.biome.BiomeColorCache;
import me.jellysquid.mods.sodium.client.world.biome.BiomeColorSource;
import me.jellysquid.mods.sodium.client.world.biome.BiomeSlice;

import net.minecraft.class_310;
import net.minecraft.class_638;

/** Stand-in for Sodium 0.5's world slice: its colour lookup answers from its biome colour cache. */
public class WorldSlice {
	public final BiomeColorCache biomeColors;

	public WorldSlice(class_638 level) {
		this.biomeColors = new BiomeColorCache(new BiomeSlice(level), class_310.method_1551().field_1690.method_41805().method_41753());
	}

	public int getColor(BiomeColorSource source, int x, int y, int z) {
		return biomeColors.getColor(source, x, y, z);
	}
}
