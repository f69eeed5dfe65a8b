package net.minecraft;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.StandInLoader;

/** Stand-in for Minecraft's client: options, level and player, and the host's start, tick, join and disconnect. */
public final class class_310 {
	private static class_310 instance;

	public final class_315 field_1690 = new class_315();
	public class_638 field_1687;
	public class_746 field_1724;

	private class_310() {
	}

	/** The started client, or null before the start. */
	public static class_310 method_1551() {
		return instance;
	}

	/** Starts the one client; as at the game's start, the loader runs the mods' client entrypoints. */
	public static class_310 start() {
		if (instance == null) {
			instance = new class_310();
			StandInLoader.runClientEntrypoints();
		}
		return instance;
	}

	public void joinLevel(class_638 level, class_746 player) {
		field_1687 = level;
		field_1724 = player;
	}

	public void tick() {
		ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
	}

	public void disconnect() {
		ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_634(), this);
		field_1687 = null;
		field_1724 = null;
	}
}
