package net.minecraft;

/** Stand-in for Minecraft's registry holder: the value it holds. */
public record class_6880<T>(T comp_349) {
}
