/*
 * Accumulates an insertion-ordered, duplicate-free list of paths through chained `add` calls on an
 * instance from `get()`; null or empty paths are ignored. Two instances are equal when their lists
 * match in the same order. `iterable` exposes a read-only view, and `toString` prints a header
 * followed by one path per line.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

final class GeneratedFileInfo {
	
	private final List<String> fPaths = Lists.newArrayList();

	public static final GeneratedFileInfo get() {
		return new GeneratedFileInfo();
	}
	
	private GeneratedFileInfo() {
		// empty
	}

	public GeneratedFileInfo add(final String path) {
		if (Strings.isNullOrEmpty(path)) {
			return this;
		}
		// The `contains` check is a linear scan, so adding n distinct paths costs O(n²)
		// comparisons overall.
		if (!fPaths.contains(path)) {
			fPaths.add(path);
		}
		return this;
	}

	@Override
	public int hashCode() {
		// Every instance returns the same hash. This stays consistent with the list-based
		// `equals`, but all instances share one hash bucket.
		return GeneratedFileInfo.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof GeneratedFileInfo)) {
			return false;
		}
		GeneratedFileInfo rhs = (GeneratedFileInfo) obj;
		return Objects.equal(fPaths, rhs.fPaths);
	}
	
	public Iterable<String> iterable() {
		return Collections.unmodifiableList(fPaths);
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(GeneratedFileInfo.class.getSimpleName()).append(':').append('\n');
		Joiner.on('\n').appendTo(sb, fPaths);
		return sb.toString();
	}

}
