package net.minecraft;

/** Stand-in for Minecraft's biome colours: the grass, foliage and water resolvers. */
public final class class_1163 {
	public static final class_6539 field_5665 = (biome, x, z) -> biome.grassColor();
	public static final class_6539 field_5664 = (biome, x, z) -> biome.foliageColor();
	public static final class_6539 field_5666 = (biome, x, z) -> biome.waterColor();

	private class_1163() {
	}
}
