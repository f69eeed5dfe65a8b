package net.minecraft;

/** Stand-in for Minecraft's client connection handler, handed to disconnect listeners. */
public class class_634 {
}
