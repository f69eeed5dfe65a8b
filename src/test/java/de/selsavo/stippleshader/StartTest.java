/*
 * Checks that a started and joined client serves the level's own tint until its first tick, then
 * the radius 4 box average.
 */
package de.selsavo.stippleshader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class StartTest {
	@Test
	void startedClientBlendsTheLevelTintAfterATick() {
		Host host = new Host(4, 0.5, 0.5);
		assertEquals(Host.DESERT.grassColor(), host.grass(1, 0));
		host.tick(1);
		assertEquals(Host.boxGrass(1, 4), host.grass(1, 0));
	}
}
