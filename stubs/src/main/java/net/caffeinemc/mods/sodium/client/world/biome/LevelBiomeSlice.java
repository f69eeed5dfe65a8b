package net.caffeinemc.mods.sodium.client.world.biome;

import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_638;

/** Stand-in for Sodium 0.6's biome slice: the biomes of a level. */
public class LevelBiomeSlice {
	private final class_638 level;

	public LevelBiomeSlice(class_638 level) {
		this.level = level;
	}

	class_1959 getBiome(int x, int y, int z) {
		return level.method_23753(new class_2338(x, y, z)).comp_349();
	}
}
