package net.minecraft;

/** Stand-in for Minecraft's section position. */
public final class class_4076 {
	private class_4076() {
	}

	/** Block coordinate to section coordinate, rounding down. */
	public static int method_42615(double coordinate) {
		return (int) Math.floor(coordinate) >> 4;
	}
}
