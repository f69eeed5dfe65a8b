/*
 * Saves the radius option at the head of applyGraphicsPreset and writes it back through
 * OptionInstanceAccessor when the method returns. Any change the preset makes to that option is
 * therefore undone.
 */
package de.selsavo.stippleshader.mixin;

import net.minecraft.class_315;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the biome blend radius unchanged when a graphics preset is applied.
 */
@Mixin(class_315.class)
public abstract class GraphicsPresetMixin {
	/**
	 * -1 means nothing is saved. Valid radii are 0 or more, so the check at restore tells a saved
	 * value apart from an empty one.
	 */
	@Unique
	private int biomeblend$savedRadius = -1;

	@Inject(method = "applyGraphicsPreset", at = @At("HEAD"))
	private void biomeblend$saveBeforePreset(CallbackInfo ci) {
		biomeblend$savedRadius = ((class_315)(Object)this).method_41805().method_41753();
	}

	@Inject(method = "applyGraphicsPreset", at = @At("RETURN"))
	private void biomeblend$restoreAfterPreset(CallbackInfo ci) {
		if (biomeblend$savedRadius >= 0) {
			((OptionInstanceAccessor)(Object)((class_315)(Object)this).method_41805())
				.biomeblend$setValue(biomeblend$savedRadius);
			// Resetting the field means a later return with no matching save does not restore an
			// old value.
			biomeblend$savedRadius = -1;
		}
	}
}
