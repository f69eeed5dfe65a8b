package de.selsavo.stippleshader;

import net.minecraft.class_1163;
import net.minecraft.class_6539;

/**
 * Centralized {@link class_6539} constants.
 *
 * <p>{@link #DRY_FOLIAGE} has no resolver and is {@code null}.
 */
public final class BlendResolvers {

    /**
     * These alias the existing fields, so a resolver compared by reference matches the constant.
     */
    public static final class_6539 GRASS = class_1163.field_5665;
    public static final class_6539 FOLIAGE = class_1163.field_5664;
    public static final class_6539 WATER = class_1163.field_5666;
    public static final class_6539 DRY_FOLIAGE = null;

    private BlendResolvers() {
        // utility class
    }
}
