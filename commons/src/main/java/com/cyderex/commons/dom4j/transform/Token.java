/*
 * A value object made of a token type and a string value, both non-null, with equality and hashing
 * over both, so tokens work as set elements and map keys.
 */
package com.cyderex.commons.dom4j.transform;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/** A value of a token type, declared by one node and referenced by others. */
public final class Token {

	private final TokenType type;

	private final String value;

	private Token(TokenType type, String value) {
		this.type = Preconditions.checkNotNull(type);
		this.value = Preconditions.checkNotNull(value);
	}

	public static Token of(TokenType type, String value) {
		return new Token(type, value);
	}

	public TokenType getType() {
		return type;
	}

	public String getValue() {
		return value;
	}

	@Override
	public boolean equals(Object obj) {
		// Tokens with equal values but different types are different tokens.
		return obj instanceof Token && type.equals(((Token) obj).type) && value.equals(((Token) obj).value);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(type, value);
	}

	@Override
	public String toString() {
		// Prints "type:value", using the type's own toString.
		return type + ":" + value;
	}
}
