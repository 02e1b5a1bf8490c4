/*
 * Holds two public, changeable values compared by value: equality and hash are both built from the
 * two fields, and either may be null.
 */
package com.cyderex.commons.startup.commons;

import com.google.common.base.Objects;

/** Two values; both can be changed. */
public class Pair<A, B> {

	public A first;
	public B second;

	public Pair(A first, B second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Pair)) {
			return false;
		}
		Pair<?, ?> other = (Pair<?, ?>) obj;
		return Objects.equal(first, other.first) && Objects.equal(second, other.second);
	}

	/**
	 * Changing a field changes this hash, so a pair already used as a hash key can no longer be
	 * found.
	 */
	@Override
	public int hashCode() {
		return Objects.hashCode(first, second);
	}

	@Override
	public String toString() {
		return "(" + first + ", " + second + ")";
	}
}
