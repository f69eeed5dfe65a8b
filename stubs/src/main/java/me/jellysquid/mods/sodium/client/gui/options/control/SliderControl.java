package me.jellysquid.mods.sodium.client.gui.options.control;

/** Stand-in for Sodium 0.5's slider control: its range and step. */
public class SliderControl {
	private final int min;
	private final int max;
	private final int interval;

	public SliderControl(int min, int max, int interval) {
		this.min = min;
		this.max = max;
		this.interval = interval;
	}

	@Override
	public String toString() {
		return min + "-" + max + " step " + interval;
	}
}
