/*
 * Changes the behaviour of class_7172.class_7174 for ranges declared as exactly 0 to 7. The max
 * accessor, the codec and the validation all report 0 to MAX_BLEND_RADIUS, so the slider, loading
 * from disk and value checks agree on the same bounds. All other ranges run the original code. The
 * check applies to every 0 to 7 range, whichever option it belongs to.
 */
package de.selsavo.stippleshader.mixin;

import com.mojang.serialization.Codec;

import de.selsavo.stippleshader.BiomeColorCache;

import java.util.Optional;

import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Expands {@link class_7172} IntRanges of 0-7 to 0-31,
 * allowing radius values up to 31.
 *
 * <p>Hooks {@code comp_594()} (getMaxInclusive), {@code comp_675()} (codec) and
 * {@code method_41761()} (validation) so the UI slider range and deserialization are consistent.
 */
@Mixin(class_7172.class_7174.class)
public abstract class IntRangeMixin {

    /**
     * The raw fields are read directly instead of through comp_594(). The accessor now returns the
     * widened max, so reading it would make the 0 to 7 check fail.
     */
    @Shadow @Final private int comp_593;
    @Shadow @Final private int comp_594;

    @Inject(method = "comp_594", at = @At("HEAD"), cancellable = true)
    private void biomeblend$expandMaxInclusive(CallbackInfoReturnable<Integer> cir) {
        // Identity check: the range is widened only if its declared bounds are 0 and 7.
        if (this.comp_593 == 0 && this.comp_594 == 7) {
            cir.setReturnValue(BiomeColorCache.MAX_BLEND_RADIUS);
        }
    }

    @Inject(method = "comp_675", at = @At("HEAD"), cancellable = true)
    private void biomeblend$expandCodec(CallbackInfoReturnable<Codec<Integer>> cir) {
        if (this.comp_593 == 0 && this.comp_594 == 7) {
            // A fresh codec with the widened bounds is built on each call, so loading a stored
            // value above 7 is not rejected.
            cir.setReturnValue(Codec.intRange(0, BiomeColorCache.MAX_BLEND_RADIUS));
        }
    }

    @Inject(method = "method_41761", at = @At("HEAD"), cancellable = true)
    private void biomeblend$expandValidateValue(Integer value, CallbackInfoReturnable<Optional<Integer>> cir) {
        // Ranges that do not match fall through to the original validation.
        if (this.comp_593 != 0 || this.comp_594 != 7) {
            return;
        }
        // Null, negative or too-large values give an empty Optional. If MAX_BLEND_RADIUS is 31, a
        // value of 20 is returned as is, while 32 or -1 gives empty.
        if (value == null || value < 0 || value > BiomeColorCache.MAX_BLEND_RADIUS) {
            cir.setReturnValue(Optional.empty());
        } else {
            cir.setReturnValue(Optional.of(value));
        }
    }
}
