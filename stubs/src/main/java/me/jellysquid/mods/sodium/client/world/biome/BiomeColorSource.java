package me.jellysquid.mods.sodium.client.world.biome;

import net.minecraft.class_1163;
import net.minecraft.class_6539;

/** Stand-in for Sodium 0.5's colour sources, each with its resolver. */
public enum BiomeColorSource {
	GRASS(class_1163.field_5665),
	FOLIAGE(class_1163.field_5664),
	WATER(class_1163.field_5666);

	final class_6539 resolver;

	BiomeColorSource(class_6539 resolver) {
		this.resolver = resolver;
	}
}
