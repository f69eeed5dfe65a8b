/*
 * Generates a setter for class_7172's field_37868, which GraphicsPresetMixin uses to write a saved
 * radius straight back into the option.
 */
package de.selsavo.stippleshader.mixin;

import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7172.class)
public interface OptionInstanceAccessor<T> {
	@Accessor("field_37868")
	void biomeblend$setValue(T value);
}
