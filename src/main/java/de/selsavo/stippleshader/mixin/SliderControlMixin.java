/*
 * After each SliderControl constructor returns, a slider declared as 1 to 7 with interval 1 has
 * its max raised to MAX_BLEND_RADIUS. @Pseudo lets the mixin load even when that class is not
 * present.
 */
package de.selsavo.stippleshader.mixin;

import de.selsavo.stippleshader.BiomeColorCache;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Widens Sodium's 1-7 biome blend slider control to 1-31.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.gui.options.control.SliderControl", remap = false)
public abstract class SliderControlMixin {

	@Shadow @Final private int min;
	@Shadow @Final @Mutable private int max;
	@Shadow @Final private int interval;

	@Inject(method = "<init>", at = @At("RETURN"), remap = false)
	private void biomeblend$widenBiomeBlendSlider(CallbackInfo ci) {
		// Only sliders with a 1-7 range and interval 1 are widened
		if (this.min == 1 && this.max == 7 && this.interval == 1) {
			// Every slider that matches is widened, whichever option it controls.
			this.max = BiomeColorCache.MAX_BLEND_RADIUS;
		}
	}
}
