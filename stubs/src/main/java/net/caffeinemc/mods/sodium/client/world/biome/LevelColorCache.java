package net.caffeinemc.mods.sodium.client.world.biome;

import net.minecraft.class_6539;

/** Stand-in for Sodium 0.6's level colour cache: keeps its blend radius, answers the biome's own colour. */
public class LevelColorCache {
	private final LevelBiomeSlice slice;
	public final int blendRadius;

	public LevelColorCache(LevelBiomeSlice slice, int blendRadius) {
		this.slice = slice;
		this.blendRadius = blendRadius;
	}

	public int getColor(class_6539 resolver, int x, int y, int z) {
		return resolver.getColor(slice.getBiome(x, y, z), x, z);
	}
}
