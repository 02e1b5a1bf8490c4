/*
 * Holds an ordered pair of comparable bounds, rejecting a min above max when built, and tests
 * membership with both ends included; equality and hashing use both bounds.
 */
package com.cyderex.commons.base;

/** A closed range [min, max]. */
public final class Range<T extends Comparable<? super T>> {

	public final T min;

	public final T max;

	private Range(T min, T max) {
		if (min.compareTo(max) > 0) {
			throw new IllegalArgumentException("Invalid range: " + min + "-" + max);
		}
		this.min = min;
		this.max = max;
	}

	public static <T extends Comparable<? super T>> Range<T> closed(T min, T max) {
		return new Range<T>(min, max);
	}

	public boolean contains(T value) {
		// Both bounds count: closed(1, 3) contains 1 and 3 but not 0 or 4.
		return min.compareTo(value) <= 0 && value.compareTo(max) <= 0;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Range && min.equals(((Range<?>) obj).min) && max.equals(((Range<?>) obj).max);
	}

	@Override
	public int hashCode() {
		return min.hashCode() * 31 + max.hashCode();
	}

	@Override
	public String toString() {
		return min + "-" + max;
	}
}
