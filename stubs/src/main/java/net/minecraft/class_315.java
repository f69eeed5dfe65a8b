package net.minecraft;

/** Stand-in for Minecraft's options: the biome blend radius option over 0-7, and graphics presets. */
public class class_315 {
	/** The blend radius every stand-in graphics preset sets. */
	public static final int PRESET_BLEND_RADIUS = 2;

	private final class_7172<Integer> biomeBlendRadius = new class_7172<>(new class_7172.class_7174(0, 7), 2);

	public class_7172<Integer> method_41805() {
		return biomeBlendRadius;
	}

	/** Applies a graphics preset, which sets the preset's blend radius among its options. */
	public void applyGraphicsPreset() {
		biomeBlendRadius.set(PRESET_BLEND_RADIUS);
	}
}
