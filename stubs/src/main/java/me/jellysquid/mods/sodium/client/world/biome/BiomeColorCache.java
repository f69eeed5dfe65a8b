package me.jellysquid.mods.sodium.client.world.biome;

/** Stand-in for Sodium 0.5's biome colour cache: keeps its blend radius, answers the biome's own colour. */
public class BiomeColorCache {
	private final BiomeSlice slice;
	public final int blendRadius;

	public BiomeColorCache(BiomeSlice slice, int blendRadius) {
		this.slice = slice;
		this.blendRadius = blendRadius;
	}

	public int getColor(BiomeColorSource source, int x, int y, int z) {
		return source.resolver.getColor(slice.getBiome(x, y, z), x, z);
	}
}
