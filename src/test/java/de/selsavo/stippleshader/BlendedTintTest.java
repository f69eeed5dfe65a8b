/*
 * Drives a Host client through ticks, moves, chunk loads, biome changes, radius changes and
 * disconnects, and checks the grass tint the level serves at each point. A tint carrying alpha
 * 0xFF is a blended one served by the mod. A bare biome colour is the level's own tint. The
 * level's own tint comes back more than eight blocks under the surface, beyond both windows, at
 * radius 0, and until the next tick after a change. Tests that slide, jump or load compare every
 * sampled tint with a fresh fill: disconnect, rejoin and one tick at the same camera position.
 */
package de.selsavo.stippleshader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.class_1163;
import net.minecraft.class_2338;
import net.minecraft.class_2540;
import net.minecraft.class_638;

import org.junit.jupiter.api.Test;

class BlendedTintTest {
	@Test
	void servesTheBoxAverageNearTheBorderAndTheBiomeColourAwayFromIt() {
		Host host = new Host(6, 0.5, 0.5);
		host.tick(1);
		for (int x = -8; x <= 8; x++) {
			// Each box here holds 13 columns and mixes the two biomes; at x 2 it spans -4 to 8,
			// which is 4 plains and 9 desert columns.
			assertEquals(Host.boxGrass(x, 6), host.grass(x, 0), "x " + x);
		}
		// At x -100 the whole box is plains, so the average is the plains colour itself, still
		// carrying the alpha of a served blend.
		assertEquals(0xFF000000 | Host.PLAINS.grassColor(), host.grass(-100, 40));
	}

	@Test
	void fallsThroughToTheLevelForRadiusZeroUndergroundAndOutsideBothWindows() {
		Host host = new Host(6, 0.5, 0.5);
		host.tick(1);
		// Nine blocks under the surface of 64 the level's own desert tint returns, while eight
		// blocks under still blends.
		assertEquals(Host.DESERT.grassColor(), host.grass(2, 64 - 9, 0));
		assertEquals(Host.boxGrass(2, 6), host.grass(2, 64 - 8, 0));
		// x 1100 lies past the far window and in an unloaded chunk, so the level answers its swamp
		// default, unblended.
		assertEquals(Host.SWAMP.grassColor(), host.grass(1100, 0));
		// Writing 0 straight into the option takes effect on the next lookup, with no tick
		// between.
		host.client.field_1690.method_41805().field_37868 = 0;
		assertEquals(Host.DESERT.grassColor(), host.grass(2, 0));
	}

	@Test
	void theFarWindowServesBeyondTheNearOne() {
		Host host = new Host(6, 0.5, 0.5);
		host.tick(1);
		// near cells serve up to x 249, far cells up to x 1015
		assertEquals(0xFF000000 | Host.SWAMP.grassColor(), host.grass(600, 0));
		// Both points lie past the loaded chunks, which end at x 319, yet inside the far window,
		// so swamp comes blended.
		assertEquals(0xFF000000 | Host.SWAMP.grassColor(), host.grass(1000, 0));
		assertEquals(Host.SWAMP.grassColor(), host.grass(1020, 0));
	}

	@Test
	void slidingOneChunkEachWayMatchesAFreshFill() {
		// Plains and desert alternate every 32 columns of x, and the pattern flips every 64 rows
		// of z.
		class_638 level = new class_638(Host.SWAMP, (x, z) -> ((x >> 5) + (z >> 6) & 1) == 0 ? Host.PLAINS : Host.DESERT,
			(x, z) -> 64);
		// The camera starts in chunk -1, -1, so the move to 0.5, 0.5 steps one chunk along both
		// axes.
		Host host = new Host(level, 5, -0.5, -0.5);
		host.tick(1);
		// crosses the grid lines of both windows: 16 near cells and 16 far cells each way
		host.player.moveTo(0.5, 0.5);
		host.tick(1);
		assertMatchesFreshFill(host);
		host.player.moveTo(-0.5, -0.5);
		host.tick(1);
		assertMatchesFreshFill(host);
	}

	@Test
	void aJumpAndARadiusChangeRefillOrRefilter() {
		Host host = new Host(3, 0.5, 0.5);
		host.tick(1);
		host.player.moveTo(-100.5, 0.5);
		host.client.field_1690.method_41805().field_37868 = 9;
		// the published result belongs to radius 3: the level's own until the next tick
		assertEquals(Host.DESERT.grassColor(), host.grass(2, 0));
		host.tick(1);
		// After the tick the box is 19 columns wide, 2 * 9 + 1, for the new radius.
		assertEquals(Host.boxGrass(2, 9), host.grass(2, 0));
		assertMatchesFreshFill(host);
	}

	@Test
	void aNewLevelIsFilledOnTheFirstTickWithItsCameraChunkLoaded() {
		Host host = new Host(4, 0.5, 0.5);
		host.tick(1);
		class_638 swamp = new class_638(Host.SWAMP, (x, z) -> Host.SWAMP, (x, z) -> 64);
		host.client.joinLevel(swamp, host.player);
		// This tick sees the camera's chunk missing from the new level; only the tick after the
		// load below has to fill.
		host.tick(1);
		swamp.method_2935().load(0, 0);
		host.tick(1);
		assertEquals(0xFF000000 | Host.SWAMP.grassColor(), swamp.method_23780(new class_2338(1, 64, 0), class_1163.field_5665));
	}

	@Test
	void aLoadedChunkIsServedAfterTenIdleTicksAndItsSectionsRebuilt() {
		Host host = new Host(4, 0.5, 0.5);
		host.tick(1);
		// x 56, z 56 lies in chunk 3, 3 (56 >> 4 = 3), which Host left unloaded; this is the tint
		// served before the load.
		int before = host.grass(56, 56);
		host.level.method_2935().load(3, 3);
		host.tick(9);
		assertEquals(before, host.grass(56, 56));
		assertEquals(0, host.level.colorReloads);
		host.tick(1);
		assertEquals(0xFF000000 | Host.DESERT.grassColor(), host.grass(56, 56));
		assertEquals(1, host.level.colorReloads);
		// 24 is the number of sections from y -4 to 19 in one column; both ends in chunk 3, 3 are
		// checked.
		assertEquals(24, host.level.scheduledSections.size());
		assertTrue(host.level.scheduledSections.containsAll(List.of(List.of(3, -4, 3), List.of(3, 19, 3))));
	}

	@Test
	void aChunkLoadedJustBeforeASlideMatchesAFreshFill() {
		Host host = new Host(4, 0.5, 0.5);
		host.tick(1);
		// The chunk loads and the camera slides on the same tick, well inside the ten-tick wait,
		// yet the result must match a fill that sees the chunk.
		host.level.method_2935().load(3, 3);
		host.player.moveTo(16.5, 0.5);
		host.tick(1);
		assertMatchesFreshFill(host);
	}

	@Test
	void replacedBiomesAreServedAfterTenIdleTicks() {
		Host host = new Host(4, 0.5, 0.5);
		host.tick(1);
		// x 40, z 40 lies in chunk 2, 2, whose biomes all turn to swamp while it stays loaded.
		host.level.method_2935().method_49630(2, 2, new class_2540(Host.SWAMP));
		host.tick(9);
		assertEquals(0xFF000000 | Host.DESERT.grassColor(), host.grass(40, 40));
		host.tick(1);
		assertEquals(0xFF000000 | Host.SWAMP.grassColor(), host.grass(40, 40));
		assertTrue(host.level.scheduledSections.contains(List.of(2, 0, 2)));
	}

	@Test
	void afterDisconnectTheLevelsOwnTintIsServedUntilTheNextFill() {
		Host host = new Host(4, 0.5, 0.5);
		host.tick(1);
		host.client.disconnect();
		// Disconnect drops the blend at once: the level's own desert tint is back without a tick.
		assertEquals(Host.DESERT.grassColor(), host.grass(1, 0));
		host.client.joinLevel(host.level, host.player);
		host.tick(1);
		assertEquals(Host.boxGrass(1, 4), host.grass(1, 0));
	}

	/** The tints served over both windows equal those of a fresh fill at the same position. */
	private static void assertMatchesFreshFill(Host host) {
		// Served tints are sampled first; the disconnect, rejoin and single tick then build a fill
		// from nothing at the same camera position for comparison.
		int[] served = grid(host);
		host.client.disconnect();
		host.client.joinLevel(host.level, host.player);
		host.tick(1);
		assertArrayEquals(grid(host), served);
	}

	private static int[] grid(Host host) {
		// 170 samples at a step of 13 span -1100 to 1097 (-1100 + 169 * 13) on each axis, covering
		// the near window, the far window and ground outside both.
		int[] tints = new int[170 * 170];
		for (int i = 0; i < tints.length; i++) {
			tints[i] = host.grass(-1100 + i % 170 * 13, -1100 + i / 170 * 13);
		}
		return tints;
	}
}
