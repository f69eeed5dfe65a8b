package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.class_2818;
import net.minecraft.class_638;

/** Stand-in for Fabric API's client chunk events; the stand-in chunk cache fires it after a chunk is loaded. */
public final class ClientChunkEvents {
	public static final Event<Load> CHUNK_LOAD = new Event<>(listeners -> (level, chunk) -> {
		for (Load listener : listeners) {
			listener.onChunkLoad(level, chunk);
		}
	});

	@FunctionalInterface
	public interface Load {
		void onChunkLoad(class_638 level, class_2818 chunk);
	}
}
