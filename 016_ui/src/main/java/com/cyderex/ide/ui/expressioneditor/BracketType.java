package com.cyderex.ide.ui.expressioneditor;

/**
 * The two brackets of an expression.
 */
public enum BracketType {
	OPEN("("), NOT_OPEN("NOT("), CLOSE(")");

	private final String value;

	private BracketType(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	public boolean isOpening() {
		return this != CLOSE;
	}

	public static final class Helper {

		private Helper() {
		}

		/** The bracket the text stands for, null when it is no bracket. */
		public static BracketType get(String text) {
			for (BracketType type : values()) {
				if (type.value.equals(text)) {
					return type;
				}
			}
			return null;
		}

		public static boolean isBracket(String text) {
			return get(text) != null;
		}
	}
}
