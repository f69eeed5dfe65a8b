package net.caffeinemc.mods.sodium.client.world;

import net.caffeinemc.mods.sodium.client.world.biome.LevelBiomeSlice;
import net.caffeinemc.mods.sodium.client.world.biome.LevelColorCache;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_6539;

/** Stand-in for Sodium 0.6's level slice: its tint lookup answers from its colour cache. */
public class LevelSlice {
	/**
	 * This field is public in the stub so that its blend radius can be read; Sodium 0.6 keeps it
	 * private.
	 */
	public final LevelColorCache biomeColors;

	public LevelSlice(class_638 level) {
		this.biomeColors = new LevelColorCache(new LevelBiomeSlice(level), class_310.method_1551().field_1690.method_41805().method_41753());
	}

	public int getBlockTint(class_2338 pos, class_6539 resolver) {
		return biomeColors.getColor(resolver, pos.method_10263(), pos.method_10264(), pos.method_10260());
	}
}
