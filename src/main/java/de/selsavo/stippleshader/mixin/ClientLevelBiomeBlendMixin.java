/*
 * Intercepts class_638.method_23780 before it runs and can return a cached blended color instead.
 * When the radius option is 0 or less, or the cache returns 0, the original computation runs
 * unchanged.
 */
package de.selsavo.stippleshader.mixin;

import de.selsavo.stippleshader.BiomeColorCache;

import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_6539;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_638.class)
public abstract class ClientLevelBiomeBlendMixin {

    @Inject(method = "method_23780", at = @At("HEAD"), cancellable = true)
    private void biomeblend$overrideCalculateBlockTint(class_2338 pos, class_6539 resolver, CallbackInfoReturnable<Integer> cir) {
        int radius = class_310.method_1551().field_1690.method_41805().method_41753();
        // A radius of 0 or below leaves the original tint path alone.
        if (radius <= 0) return;

        int blended = BiomeColorCache.getBlendedColor(resolver, pos, radius);
        // A result of 0 means "no value" here, so a blend that truly comes out as 0 also falls
        // through to the original method.
        if (blended != 0) {
            cir.setReturnValue(blended);
        }
    }
}
