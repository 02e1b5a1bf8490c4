/*
 * Holds two final values, with equality and hashing based on both, so pairs work as map keys
 * whenever their parts do.
 */
package com.cyderex.commons.base;

import com.google.common.base.Objects;

/** Two values; equal when both values are equal. */
public final class ImmutablePair<A, B> {

	public final A first;

	public final B second;

	private ImmutablePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	public static <A, B> ImmutablePair<A, B> of(A first, B second) {
		return new ImmutablePair<A, B>(first, second);
	}

	@Override
	public boolean equals(Object obj) {
		// instanceof also rejects null; type arguments are erased, so only the two values decide
		// equality.
		if (!(obj instanceof ImmutablePair)) {
			return false;
		}
		ImmutablePair<?, ?> other = (ImmutablePair<?, ?>) obj;
		return Objects.equal(first, other.first) && Objects.equal(second, other.second);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(first, second);
	}

	@Override
	public String toString() {
		// Null parts print as "null", as in "(a, null)".
		return "(" + first + ", " + second + ")";
	}
}
