/*
 * Runs at the tail of class_631.method_49630 and reports the same chunk coordinates to
 * BiomeColorCache.onChunkLoaded. This is the same entry point used by the chunk-load event, so
 * chunks whose biome data is replaced are handled like freshly loaded ones.
 */
package de.selsavo.stippleshader.mixin;

import de.selsavo.stippleshader.BiomeColorCache;

import net.minecraft.class_2540;
import net.minecraft.class_631;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Notifies the color cache when the biomes of a loaded chunk are replaced.
 */
@Mixin(class_631.class)
public abstract class ClientChunkCacheBiomesMixin {

	/**
	 * The shadowed field gives the mixin the level that owns this cache.
	 */
	@Shadow @Final
	private class_638 field_16525;

	/**
	 * TAIL runs the notification only after the original method's work is done.
	 */
	@Inject(method = "method_49630", at = @At("TAIL"))
	private void biomeblend$onBiomesReplaced(int chunkX, int chunkZ, class_2540 buffer, CallbackInfo ci) {
		BiomeColorCache.onChunkLoaded(field_16525, chunkX, chunkZ);
	}
}
