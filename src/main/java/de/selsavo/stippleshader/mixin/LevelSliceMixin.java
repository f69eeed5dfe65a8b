/*
 * Mixin into LevelSlice, applied only if that class is present (@Pseudo). It substitutes
 * BiomeColorCache's blended colour for block tints when the configured blend radius is positive.
 * It also caps the radius given to the LevelColorCache built in the constructor at 7.
 */
package de.selsavo.stippleshader.mixin;

import de.selsavo.stippleshader.BiomeColorCache;

import net.caffeinemc.mods.sodium.client.world.biome.LevelBiomeSlice;
import net.caffeinemc.mods.sodium.client.world.biome.LevelColorCache;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_6539;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.world.LevelSlice")
public abstract class LevelSliceMixin {
    @Inject(
            method = "getBlockTint(Lnet/minecraft/class_2338;Lnet/minecraft/class_6539;)I",
            at = @At("HEAD"),
            cancellable = true
    )
    private void biomeblend$overrideSodiumBlockTint(
            class_2338 pos,
            class_6539 resolver,
            CallbackInfoReturnable<Integer> cir
    ) {
        // The radius comes from class_310.method_1551().field_1690.method_41805().method_41753();
        // a value of 0 or below leaves the original method untouched.
        int blendRadius = class_310.method_1551().field_1690.method_41805().method_41753();
        if (blendRadius > 0) {
            int blendedColor = BiomeColorCache.getBlendedColor(resolver, pos, blendRadius);
            // A result of 0 is treated as no value, so the original getBlockTint runs; only a
            // non-zero colour cancels it.
            if (blendedColor != 0) {
                cir.setReturnValue(blendedColor);
            }
        }
    }

    @Redirect(
            method = "<init>",
            at = @At(value = "NEW", target = "Lnet/caffeinemc/mods/sodium/client/world/biome/LevelColorCache;"),
            remap = false
    )
    private LevelColorCache biomeblend$capSodiumBlendRadius(LevelBiomeSlice slice, int blendRadius) {
        // Only the cache built here is capped, so 12 becomes 7 and 3 stays 3; the tint override
        // above still receives the uncapped radius.
        return new LevelColorCache(slice, Math.min(blendRadius, 7));
    }
}
