package net.minecraft;

import java.util.Arrays;
import java.util.function.BiFunction;

/** Stand-in for Minecraft's chunk: its position and the biome of each of its 16 x 16 columns. */
public class class_2818 {
	private final class_1923 pos;
	private final class_1959[] biomes = new class_1959[256];

	class_2818(class_1923 pos, BiFunction<Integer, Integer, class_1959> terrain) {
		this.pos = pos;
		for (int i = 0; i < biomes.length; i++) {
			biomes[i] = terrain.apply(pos.method_8326() + (i & 15), pos.method_8328() + (i >> 4));
		}
	}

	public class_1923 method_12004() {
		return pos;
	}

	class_1959 biomeAt(int x, int z) {
		return biomes[(z & 15) << 4 | (x & 15)];
	}

	void fill(class_1959 biome) {
		Arrays.fill(biomes, biome);
	}
}
