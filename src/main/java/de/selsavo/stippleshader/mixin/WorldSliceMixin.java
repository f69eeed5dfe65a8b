/*
 * Hooks Sodium's WorldSlice in two ways. getColor is intercepted at its head: the BiomeColorSource
 * is mapped to a vanilla resolver, and BiomeColorCache's blended color is returned using the full
 * radius option. If the radius is 0 or less, or the result is 0, Sodium's own lookup runs. The
 * constructor's creation of Sodium's BiomeColorCache is redirected so that cache never receives a
 * radius above 7.
 */
package de.selsavo.stippleshader.mixin;

import de.selsavo.stippleshader.BiomeColorCache;
import de.selsavo.stippleshader.BlendResolvers;

import me.jellysquid.mods.sodium.client.world.biome.BiomeColorSource;
import me.jellysquid.mods.sodium.client.world.biome.BiomeSlice;

import net.minecraft.class_310;
import net.minecraft.class_6539;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Hooks Sodium's {@code WorldSlice.getColor} to override vertex-builder colors
 * with cached biome blending that respects the user's blend radius.
 */
@Pseudo
@Mixin(targets = "me.jellysquid.mods.sodium.client.world.WorldSlice", remap = false)
public abstract class WorldSliceMixin {

    @Inject(method = "getColor", at = @At("HEAD"), cancellable = true, remap = false)
    private void biomeblend$overrideSodiumColor(
        BiomeColorSource source, int x, int y, int z, CallbackInfoReturnable<Integer> cir
    ) {
        // The radius is read from the option on every call, so a change in the settings takes
        // effect on the next color lookup.
        int radius = class_310.method_1551().field_1690.method_41805().method_41753();
        if (radius <= 0) return;

        // The switch covers GRASS, FOLIAGE and WATER. BlendResolvers.DRY_FOLIAGE is not used here.
        class_6539 resolver = switch (source) {
            case GRASS -> BlendResolvers.GRASS;
            case FOLIAGE -> BlendResolvers.FOLIAGE;
            case WATER -> BlendResolvers.WATER;
        };

        // This overload takes block coordinates directly, while the vanilla-side mixin passes a
        // class_2338.
        int blended = BiomeColorCache.getBlendedColor(resolver, x, y, z, radius);
        // 0 is treated as "no value", which hands the lookup back to Sodium's original getColor.
        if (blended != 0) {
            cir.setReturnValue(blended);
        }
    }

    /**
     * Caps the radius passed to Sodium's BiomeColorCache at 7;
     * our override in getColor() uses the full blend radius.
     */
    @Redirect(
        method = "<init>",
        at = @At(value = "NEW", target = "Lme/jellysquid/mods/sodium/client/world/biome/BiomeColorCache;"),
        remap = false
    )
    private me.jellysquid.mods.sodium.client.world.biome.BiomeColorCache biomeblend$capSodiumBlendRadius(
        BiomeSlice slice, int blendRadius
    ) {
        // Example: a blend radius of 20 builds Sodium's cache with 7, and a radius of 3 is passed
        // through as 3.
        return new me.jellysquid.mods.sodium.client.world.biome.BiomeColorCache(slice, Math.min(blendRadius, 7));
    }
}
