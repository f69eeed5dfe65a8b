package net.minecraft;

/** Stand-in for Minecraft's heightmap; the stand-in level keeps one surface for every type. */
public final class class_2902 {
	private class_2902() {
	}

	public enum class_2903 {
		field_13203,
		field_13197;

		/** Whether the client keeps this heightmap. */
		public boolean method_16137() {
			return true;
		}
	}
}
