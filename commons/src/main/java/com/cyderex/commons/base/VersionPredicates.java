package com.cyderex.commons.base;

import com.google.common.base.Predicate;
import com.google.common.base.Strings;

/** Predicates on version strings; an empty bound accepts every version, as does an empty version. */
public final class VersionPredicates {

	private VersionPredicates() {
	}

	/** Accepts the versions greater than or equal to min. */
	public static Predicate<String> minInclusive(final String min) {
		return new Predicate<String>() {
			@Override
			public boolean apply(String version) {
				return Strings.isNullOrEmpty(min) || Strings.isNullOrEmpty(version)
						|| Version.of(version).compareTo(Version.of(min)) >= 0;
			}
		};
	}

	/** Accepts the versions strictly less than max. */
	public static Predicate<String> maxExclusive(final String max) {
		return new Predicate<String>() {
			@Override
			public boolean apply(String version) {
				return Strings.isNullOrEmpty(max) || Strings.isNullOrEmpty(version)
						|| Version.of(version).compareTo(Version.of(max)) < 0;
			}
		};
	}
}
