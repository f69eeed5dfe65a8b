package net.minecraft;

import com.mojang.serialization.Codec;

import java.util.Optional;

/** Stand-in for Minecraft's option: a value loaded through its codec and set through its validation. */
public final class class_7172<T> {
	/** The values an option takes: its codec and its validation. */
	public interface Values<T> {
		Codec<T> comp_675();

		Optional<T> method_41761(T value);
	}

	public final Values<T> values;
	public T field_37868;

	public class_7172(Values<T> values, T initial) {
		this.values = values;
		this.field_37868 = initial;
	}

	public T method_41753() {
		return field_37868;
	}

	/** Sets a value the validation passes; a refused one leaves the option as it was. */
	public void set(T value) {
		values.method_41761(value).ifPresent(valid -> field_37868 = valid);
	}

	/** Loads a stored value, as reading the options file does. */
	public void load(Object stored) {
		values.comp_675().parse(stored).ifPresent(this::set);
	}

	/** Integers from comp_593 to comp_594 inclusive. */
	public record class_7174(int comp_593, int comp_594) implements Values<Integer> {
		@Override
		public Codec<Integer> comp_675() {
			return Codec.intRange(comp_593, comp_594);
		}

		@Override
		public Optional<Integer> method_41761(Integer value) {
			return value != null && value >= comp_593 && value <= comp_594 ? Optional.of(value) : Optional.empty();
		}
	}
}
