/*
 * Replaces the label shown for the biome blend option. A value of 0 shows the gui.none
 * translation; any other value is shown as the side length of the square blend area, passed twice
 * to the biome_blend translation.
 */
package de.selsavo.stippleshader.mixin;

import net.minecraft.class_2561;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.gui.options.control.ControlValueFormatterImpls")
public abstract class SodiumControlValueFormatterMixin {
    @Inject(
            method = "lambda$biomeBlend$0(I)Lnet/minecraft/class_2561;",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private static void biomeblend$overrideSodiumBiomeBlendFormatter(
            int value,
            CallbackInfoReturnable<class_2561> cir
    ) {
        if (value == 0) {
            cir.setReturnValue(class_2561.method_43471("gui.none"));
        } else {
            // The area spans the radius on both sides plus the centre block, so 2 becomes 5 and 7
            // becomes 15.
            int size = value * 2 + 1;
            cir.setReturnValue(
                    class_2561.method_43469("sodium.options.biome_blend.value", size, size)
            );
        }
    }
}
