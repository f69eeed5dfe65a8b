/*
 * Connects client events to BiomeColorCache. At the end of every client tick that has both a level
 * and a player, it calls updateAll with the level, two values read from the player and the current
 * value of the method_41805 option. Each loaded chunk is reported by its chunk coordinates, and a
 * disconnect clears the whole cache.
 */
package de.selsavo.stippleshader;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_1923;

public final class StippleShaderClient implements ClientModInitializer {

	@Override
	public void onInitializeClient() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// updateAll dereferences both the level and the player, so the tick does nothing while
			// either is null.
			if (client.field_1687 == null || client.field_1724 == null) return;
			BiomeColorCache.updateAll(
				client.field_1687,
				client.field_1724.method_23317(),
				client.field_1724.method_23321(),
				client.field_1690.method_41805().method_41753()
			);
		});
		ClientChunkEvents.CHUNK_LOAD.register((level, chunk) -> {
			class_1923 pos = chunk.method_12004();
			// The arithmetic shift by 4 turns a block coordinate into a chunk index, rounding
			// toward negative infinity: 35 gives 2, and -1 gives -1.
			BiomeColorCache.onChunkLoaded(level, pos.method_8326() >> 4, pos.method_8328() >> 4);
		});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> BiomeColorCache.invalidateAll());
	}
}
