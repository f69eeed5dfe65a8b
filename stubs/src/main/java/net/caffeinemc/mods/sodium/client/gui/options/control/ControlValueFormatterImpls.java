package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.minecraft.class_2561;

/** Stand-in for Sodium 0.6's label formatters; the blend slider's label carries the radius. */
public final class ControlValueFormatterImpls {
	private ControlValueFormatterImpls() {
	}

	public static ControlValueFormatter biomeBlend() {
		return value -> class_2561.method_43469("sodium.options.biome_blend.value", value);
	}
}
