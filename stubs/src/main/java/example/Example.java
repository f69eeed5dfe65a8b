/*
 * Each step changes the client or the level, then ticks the client so the registered end-of-tick
 * listeners run, and only then reads the tints back.
 */
package example;

import me.jellysquid.mods.sodium.client.gui.options.control.SliderControl;
import me.jellysquid.mods.sodium.client.world.WorldSlice;
import me.jellysquid.mods.sodium.client.world.biome.BiomeColorSource;

import net.caffeinemc.mods.sodium.client.gui.options.control.ControlValueFormatterImpls;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.class_1163;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_7172;
import net.minecraft.class_746;

/**
 * The host's part, and no more: starts the stand-in client under the stand-in loader, joins a level of plains
 * west of x 0 and desert east of it, ticks, moves, loads a chunk, replaces a chunk's biomes, applies a preset,
 * and prints what the mod serves. Chunks x -20 to 29, z -20 to 19 are loaded but 3, 3; unloaded columns read
 * swamp. Tints print as hex; the mod's carry alpha ff, the level's own none.
 */
public final class Example {
	private static final class_1959 PLAINS = new class_1959(0x80C040, 0x60A020, 0x3060E0);
	private static final class_1959 DESERT = new class_1959(0xC0B060, 0xA09040, 0x30A0A0);
	private static final class_1959 SWAMP = new class_1959(0x607030, 0x506020, 0x606040);

	private Example() {
	}

	public static void main(String[] args) {
		class_310 client = class_310.start();
		class_7172<Integer> radius = client.field_1690.method_41805();
		class_7172.class_7174 range = (class_7172.class_7174) radius.values;
		radius.load(20);
		System.out.printf("blend option: range %d-%d, stored 20 loads as %d, 32 is %s%n", range.comp_593(),
			range.comp_594(), radius.method_41753(), range.method_41761(32).isPresent() ? "taken" : "refused");

		class_638 level = new class_638(SWAMP, (x, z) -> x < 0 ? PLAINS : DESERT, (x, z) -> 64);
		// Chunk columns -20 to 29 reach further east than the test host's -20 to 19.
		for (int x = -20; x < 30; x++) {
			for (int z = -20; z < 20; z++) {
				// Chunk 3,3 stays unloaded so that it can be loaded later; the block 56, 56 probed
				// then lies in it, as 56 >> 4 is 3.
				if (x != 3 || z != 3) {
					level.method_2935().load(x, z);
				}
			}
		}
		class_746 player = new class_746(0.5, 0.5);
		client.joinLevel(level, player);
		client.tick();
		System.out.printf("grass at x -40, -10, 0, 10, 40: %s %s %s %s %s%n", grass(level, -40), grass(level, -10),
			grass(level, 0), grass(level, 10), grass(level, 40));
		System.out.printf("grass at x 400 (far window) %s, at x 4000 (outside) %s, 30 below the surface %s%n",
			grass(level, 400), grass(level, 4000), hex(level.method_23780(new class_2338(0, 34, 0), class_1163.field_5665)));

		player.moveTo(16.5, 0.5);
		client.tick();
		System.out.printf("moved one chunk east: grass at x 0 %s, x 260 %s%n", grass(level, 0), grass(level, 260));

		level.method_2935().load(3, 3);
		client.tick();
		System.out.printf("chunk 3,3 loaded: grass at 56,64,56 %s at once", hex(tint(level, 56, 56)));
		idle(client, 10);
		System.out.printf(", %s after 10 idle ticks; %d colour reloads, %d sections scheduled%n",
			hex(tint(level, 56, 56)), level.colorReloads, level.scheduledSections.size());

		// The buffer fills every column of chunk 3,3 with swamp.
		level.method_2935().method_49630(3, 3, new class_2540(SWAMP));
		idle(client, 10);
		System.out.printf("chunk 3,3 turned to swamp: grass at 56,64,56 %s%n", hex(tint(level, 56, 56)));

		WorldSlice worldSlice = new WorldSlice(level);
		LevelSlice levelSlice = new LevelSlice(level);
		System.out.printf("Sodium 0.5 WorldSlice grass at 10 %s, cache radius %d; Sodium 0.6 LevelSlice %s, cache radius %d%n",
			hex(worldSlice.getColor(BiomeColorSource.GRASS, 10, 64, 0)), worldSlice.biomeColors.blendRadius,
			hex(levelSlice.getBlockTint(new class_2338(10, 64, 0), class_1163.field_5665)), levelSlice.biomeColors.blendRadius);
		System.out.printf("Sodium 0.5 blend slider %s, other slider %s%n", new SliderControl(1, 7, 1), new SliderControl(0, 10, 1));
		System.out.printf("Sodium 0.6 blend labels: 0 %s, 7 %s%n", ControlValueFormatterImpls.biomeBlend().format(0),
			ControlValueFormatterImpls.biomeBlend().format(7));

		client.field_1690.applyGraphicsPreset();
		System.out.printf("after a graphics preset the blend radius is %d%n", radius.method_41753());

		client.disconnect();
		System.out.printf("after disconnect: grass at x 10 %s%n", grass(level, 10));
	}

	private static int tint(class_638 level, int x, int z) {
		return level.method_23780(new class_2338(x, 64, z), class_1163.field_5665);
	}

	private static String grass(class_638 level, int x) {
		return hex(tint(level, x, 0));
	}

	private static void idle(class_310 client, int ticks) {
		for (int i = 0; i < ticks; i++) {
			client.tick();
		}
	}

	private static String hex(int color) {
		return Integer.toHexString(color);
	}
}
