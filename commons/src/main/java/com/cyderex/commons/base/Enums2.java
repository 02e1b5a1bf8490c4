package com.cyderex.commons.base;

import com.cyderex.commons.base.annotations.WordFormatText;

public final class Enums2 {

	private Enums2() {
	}

	/**
	 * The constant's name written in the format. A {@link WordFormatText} on the constant gives
	 * the text instead, converted from its own format.
	 */
	public static String toString(Enum<?> value, WordFormat format) {
		if (value == null) {
			return null;
		}
		try {
			WordFormatText text = value.getDeclaringClass().getField(value.name()).getAnnotation(WordFormatText.class);
			if (text != null) {
				for (int i = 0; i < text.format().length; i++) {
					if (text.format()[i] == format) {
						return text.value()[i];
					}
				}
				return text.format()[0].to(format, text.value()[0]);
			}
		} catch (NoSuchFieldException e) {
			// not a field: use the name
		}
		return WordFormat.UPPER_UNDERSCORE.to(format, value.name());
	}

	/** The constant of that name, or the default when the name is null or matches none. */
	public static <E extends Enum<E>> E safeValueOf(Class<E> type, String name, E defaultValue) {
		if (name == null) {
			return defaultValue;
		}
		try {
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			return defaultValue;
		}
	}
}
