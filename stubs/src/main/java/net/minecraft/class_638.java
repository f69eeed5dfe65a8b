package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.IntBinaryOperator;

/**
 * Stand-in for Minecraft's client level, from y -64 to 319. The host gives the biome and surface height of every
 * column; a column reads them once its chunk is loaded, and an unloaded one reads the default biome at the bottom.
 * Colour reloads and scheduled section rebuilds are recorded.
 */
public class class_638 {
	private static final int MIN_Y = -64;
	private static final int SECTIONS = 24;

	final BiFunction<Integer, Integer, class_1959> terrain;
	private final class_1959 defaultBiome;
	private final IntBinaryOperator surface;
	private final class_631 chunkCache = new class_631(this);

	public int colorReloads;
	/** Scheduled section rebuilds, each as section x, y, z. */
	public final List<List<Integer>> scheduledSections = new ArrayList<>();

	public class_638(class_1959 defaultBiome, BiFunction<Integer, Integer, class_1959> terrain, IntBinaryOperator surface) {
		this.defaultBiome = defaultBiome;
		this.terrain = terrain;
		this.surface = surface;
	}

	public class_631 method_2935() {
		return chunkCache;
	}

	public int method_8624(class_2902.class_2903 type, int x, int z) {
		return chunkCache.method_12123(x >> 4, z >> 4) ? surface.applyAsInt(x, z) : MIN_Y;
	}

	public class_6880<class_1959> method_23753(class_2338 pos) {
		class_2818 chunk = chunkCache.chunk(pos.method_10263() >> 4, pos.method_10260() >> 4);
		return new class_6880<>(chunk == null ? defaultBiome : chunk.biomeAt(pos.method_10263(), pos.method_10260()));
	}

	/** The level's own tint: the resolver's colour of the biome at the position. */
	public int method_23780(class_2338 pos, class_6539 resolver) {
		return resolver.getColor(method_23753(pos).comp_349(), pos.method_10263(), pos.method_10260());
	}

	public void method_23784() {
		colorReloads++;
	}

	public int method_32890() {
		return SECTIONS;
	}

	public int method_31604(int index) {
		return (MIN_Y >> 4) + index;
	}

	public void method_18113(int x, int y, int z) {
		scheduledSections.add(List.of(x, y, z));
	}
}
