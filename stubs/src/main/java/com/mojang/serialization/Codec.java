package com.mojang.serialization;

import java.util.Optional;

/** Stand-in for DataFixerUpper's codec: decodes a stored value, or gives empty where it is refused. */
public interface Codec<A> {
	Optional<A> parse(Object stored);

	/** Integers from min to max inclusive. */
	static Codec<Integer> intRange(int min, int max) {
		return stored -> stored instanceof Integer value && value >= min && value <= max
			? Optional.of(value) : Optional.empty();
	}
}
