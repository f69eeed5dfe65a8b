package net.minecraft;

/** Stand-in for Minecraft's client player: a position the host moves. */
public class class_746 {
	private double x;
	private double z;

	public class_746(double x, double z) {
		moveTo(x, z);
	}

	public void moveTo(double x, double z) {
		this.x = x;
		this.z = z;
	}

	public double method_23317() {
		return x;
	}

	public double method_23321() {
		return z;
	}
}
