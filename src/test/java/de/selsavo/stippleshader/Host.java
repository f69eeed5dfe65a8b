package de.selsavo.stippleshader;

import net.minecraft.class_1163;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_746;

/** The host's part for the tests: a started client joined to a level of loaded chunks. */
final class Host {
	static final class_1959 PLAINS = new class_1959(0x80C040, 0x60A020, 0x3060E0);
	static final class_1959 DESERT = new class_1959(0xC0B060, 0xA09040, 0x30A0A0);
	static final class_1959 SWAMP = new class_1959(0x607030, 0x506020, 0x606040);

	final class_310 client = class_310.start();
	final class_638 level;
	final class_746 player;

	/** Plains west of x 0 and desert east of it, surface at 64, chunks -20 to 19 loaded but 3, 3; swamp elsewhere. */
	Host(int radius, double x, double z) {
		this(new class_638(SWAMP, (bx, bz) -> bx < 0 ? PLAINS : DESERT, (bx, bz) -> 64), radius, x, z);
	}

	Host(class_638 level, int radius, double x, double z) {
		this.level = level;
		client.disconnect();
		client.field_1690.method_41805().field_37868 = radius;
		for (int cx = -20; cx < 20; cx++) {
			for (int cz = -20; cz < 20; cz++) {
				if (cx != 3 || cz != 3) {
					level.method_2935().load(cx, cz);
				}
			}
		}
		player = new class_746(x, z);
		client.joinLevel(level, player);
	}

	void tick(int ticks) {
		for (int i = 0; i < ticks; i++) {
			client.tick();
		}
	}

	/** The grass tint the level serves at a surface position. */
	int grass(int x, int z) {
		return grass(x, 64, z);
	}

	int grass(int x, int y, int z) {
		return level.method_23780(new class_2338(x, y, z), class_1163.field_5665);
	}

	/** The box average of grass colours over the columns x - r to x + r, as the mod serves it. */
	static int boxGrass(int x, int radius) {
		int width = 2 * radius + 1;
		int plains = Math.max(0, Math.min(width, -(x - radius)));
		int r = 0;
		int g = 0;
		int b = 0;
		for (int i = 0; i < width; i++) {
			int color = i < plains ? PLAINS.grassColor() : DESERT.grassColor();
			r += color >> 16 & 0xFF;
			g += color >> 8 & 0xFF;
			b += color & 0xFF;
		}
		return 0xFF000000 | r / width << 16 | g / width << 8 | b / width;
	}
}
