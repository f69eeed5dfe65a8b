package net.minecraft;

/** Stand-in for Minecraft's colour resolver. */
@FunctionalInterface
public interface class_6539 {
	int getColor(class_1959 biome, double x, double z);
}
