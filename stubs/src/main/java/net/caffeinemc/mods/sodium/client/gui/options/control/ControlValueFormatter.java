package net.caffeinemc.mods.sodium.client.gui.options.control;

import net.minecraft.class_2561;

/** Stand-in for Sodium 0.6's slider label formatter. */
@FunctionalInterface
public interface ControlValueFormatter {
	class_2561 format(int value);
}
