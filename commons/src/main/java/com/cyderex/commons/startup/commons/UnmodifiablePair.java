/*
 * Holds two final values compared by value, with equality and hash built from both and nulls
 * allowed; it never equals a Pair holding the same values.
 */
package com.cyderex.commons.startup.commons;

import com.google.common.base.Objects;

/** Two values that don't change, fit for map keys. */
public final class UnmodifiablePair<A, B> {

	public final A first;
	public final B second;

	public UnmodifiablePair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof UnmodifiablePair)) {
			return false;
		}
		UnmodifiablePair<?, ?> other = (UnmodifiablePair<?, ?>) obj;
		return Objects.equal(first, other.first) && Objects.equal(second, other.second);
	}

	@Override
	public int hashCode() {
		// The hash stays stable only while the two values keep their own hashes.
		return Objects.hashCode(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
