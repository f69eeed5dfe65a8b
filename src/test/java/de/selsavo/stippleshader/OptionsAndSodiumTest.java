package de.selsavo.stippleshader;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Optional;

import me.jellysquid.mods.sodium.client.gui.options.control.SliderControl;
import me.jellysquid.mods.sodium.client.world.WorldSlice;
import me.jellysquid.mods.sodium.client.world.biome.BiomeColorSource;

import net.caffeinemc.mods.sodium.client.gui.options.control.ControlValueFormatterImpls;
import net.caffeinemc.mods.sodium.client.world.LevelSlice;
import net.minecraft.class_1163;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_7172;

import org.junit.jupiter.api.Test;

class OptionsAndSodiumTest {
	@Test
	void theBlendOptionRunsFromZeroToThirtyOne() {
		class_7172<Integer> option = class_310.start().field_1690.method_41805();
		// The cast holds only while the blend option's values are an integer range.
		class_7172.class_7174 range = (class_7172.class_7174) option.values;
		assertEquals(31, range.comp_594());
		option.load(20);
		assertEquals(20, option.method_41753());
		// The codec refuses 32, one past the new maximum, while method_41761 takes 0 to 31 with
		// both ends included.
		assertEquals(Optional.empty(), range.comp_675().parse(32));
		assertEquals(Optional.empty(), range.method_41761(-1));
		assertEquals(Optional.empty(), range.method_41761(32));
		assertEquals(Optional.of(0), range.method_41761(0));
		assertEquals(Optional.of(31), range.method_41761(31));
	}

	@Test
	void otherRangesKeepTheirBounds() {
		// Each range refuses the value one past its own top, 11 and 8, and the 1 to 7 range also
		// refuses 0 below its minimum.
		class_7172.class_7174 wider = new class_7172.class_7174(0, 10);
		class_7172.class_7174 shifted = new class_7172.class_7174(1, 7);
		assertEquals(10, wider.comp_594());
		assertEquals(7, shifted.comp_594());
		assertEquals(Optional.empty(), wider.comp_675().parse(11));
		assertEquals(Optional.empty(), shifted.comp_675().parse(8));
		assertEquals(Optional.empty(), wider.method_41761(11));
		assertEquals(Optional.empty(), shifted.method_41761(0));
	}

	@Test
	void aGraphicsPresetKeepsTheBlendRadius() {
		class_315 options = class_310.start().field_1690;
		options.method_41805().field_37868 = 20;
		options.applyGraphicsPreset();
		assertEquals(20, options.method_41805().method_41753());
	}

	@Test
	void sodiumFiveServesTheBlendedColourWithItsOwnCacheCappedAtSeven() {
		Host host = new Host(20, 0.5, 0.5);
		host.tick(1);
		WorldSlice slice = new WorldSlice(host.level);
		// The option holds 20 but the cache holds 7, while the grass below is still the radius 20
		// box, 41 columns wide.
		assertEquals(7, slice.biomeColors.blendRadius);
		assertEquals(Host.boxGrass(3, 20), slice.getColor(BiomeColorSource.GRASS, 3, 64, 0));
		// Foliage must equal what the level itself serves for foliage at the same spot.
		assertEquals(host.level.method_23780(new class_2338(3, 64, 0), class_1163.field_5664),
			slice.getColor(BiomeColorSource.FOLIAGE, 3, 64, 0));
		// Water far into the plains is the plains water colour with the served alpha.
		assertEquals(0xFF000000 | Host.PLAINS.waterColor(), slice.getColor(BiomeColorSource.WATER, -100, 64, 0));
		// x 2000 lies outside both windows, so the bare level tint comes back.
		assertEquals(Host.SWAMP.grassColor(), slice.getColor(BiomeColorSource.GRASS, 2000, 64, 0));
		host.client.field_1690.method_41805().field_37868 = 5;
		// Below the cap, a radius of 5 passes through unchanged.
		assertEquals(5, new WorldSlice(host.level).biomeColors.blendRadius);
	}

	@Test
	void sodiumFiveWidensOnlyTheOneToSevenSlider() {
		// Only the exact 1 to 7 step 1 slider becomes 1 to 31; a different step, minimum or
		// maximum leaves it as built.
		assertEquals("1-31 step 1", new SliderControl(1, 7, 1).toString());
		assertEquals("1-7 step 2", new SliderControl(1, 7, 2).toString());
		assertEquals("0-7 step 1", new SliderControl(0, 7, 1).toString());
		assertEquals("1-8 step 1", new SliderControl(1, 8, 1).toString());
	}

	@Test
	void sodiumSixServesTheBlendedColourWithItsOwnCacheCappedAtSeven() {
		Host host = new Host(20, 0.5, 0.5);
		host.tick(1);
		LevelSlice slice = new LevelSlice(host.level);
		assertEquals(7, slice.biomeColors.blendRadius);
		assertEquals(Host.boxGrass(3, 20), slice.getBlockTint(new class_2338(3, 64, 0), class_1163.field_5665));
		assertEquals(Host.SWAMP.grassColor(), slice.getBlockTint(new class_2338(2000, 64, 0), class_1163.field_5665));
		// The slice was built at radius 20, yet after the option drops to 0 it serves the level's
		// own tint, so the lookup follows the live option.
		host.client.field_1690.method_41805().field_37868 = 0;
		assertEquals(Host.DESERT.grassColor(), slice.getBlockTint(new class_2338(3, 64, 0), class_1163.field_5665));
	}

	@Test
	void sodiumSixLabelsTheBlendSliderWithTheFullWidth() {
		// 0 gets the none label; 7 gets 15 twice, the full width 2 * 7 + 1.
		assertEquals(class_2561.method_43471("gui.none"), ControlValueFormatterImpls.biomeBlend().format(0));
		assertEquals(class_2561.method_43469("sodium.options.biome_blend.value", 15, 15),
			ControlValueFormatterImpls.biomeBlend().format(7));
	}
}
