package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;

/** Stand-in for Minecraft's client chunk cache: the loaded chunks of one level. */
public class class_631 {
	private final class_638 field_16525;
	private final Map<Long, class_2818> chunks = new HashMap<>();

	class_631(class_638 level) {
		this.field_16525 = level;
	}

	private static long key(int x, int z) {
		return ((long) z << 32) | (x & 0xFFFFFFFFL);
	}

	class_2818 chunk(int x, int z) {
		return chunks.get(key(x, z));
	}

	public boolean method_12123(int x, int z) {
		return chunks.containsKey(key(x, z));
	}

	/** The host's chunk load: the chunk takes the level's biomes, then the chunk-load event fires. */
	public void load(int x, int z) {
		class_2818 chunk = new class_2818(new class_1923(x, z), field_16525.terrain);
		chunks.put(key(x, z), chunk);
		ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(field_16525, chunk);
	}

	/** Replaces the biomes of a loaded chunk with the buffer's. */
	public void method_49630(int x, int z, class_2540 buffer) {
		class_2818 chunk = chunk(x, z);
		if (chunk != null) {
			chunk.fill(buffer.biome());
		}
	}
}
