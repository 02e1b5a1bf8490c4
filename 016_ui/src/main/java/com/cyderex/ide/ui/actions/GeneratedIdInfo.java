/*
 * Accumulates an insertion-ordered, duplicate-free list of ids through chained `add` calls on an
 * instance from `get()`; null or empty ids are skipped. Equality compares the lists in order, and
 * `getAt` gives positional access with null for out-of-range indexes. `iterable` is a read-only
 * view, and `toString` prints a header line followed by one id per line.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

final class GeneratedIdInfo {
	
	private final List<String> fIds = Lists.newArrayList();

	public static final GeneratedIdInfo get() {
		return new GeneratedIdInfo();
	}
	
	private GeneratedIdInfo() {
		// empty
	}

	public GeneratedIdInfo add(final String path) {
		if (Strings.isNullOrEmpty(path)) {
			return this;
		}
		if (!fIds.contains(path)) {
			fIds.add(path);
		}
		return this;
	}

	@Override
	public int hashCode() {
		// This is a constant for every instance, which is consistent with `equals` but puts all
		// instances in one hash bucket.
		return GeneratedIdInfo.class.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		if (!(obj instanceof GeneratedIdInfo)) {
			return false;
		}
		GeneratedIdInfo rhs = (GeneratedIdInfo) obj;
		return Objects.equal(fIds, rhs.fIds);
	}
	
	public Iterable<String> iterable() {
		return Collections.unmodifiableList(fIds);
	}
	
	public String getAt(int index) {
		// With two ids stored, `getAt(2)` and `getAt(-1)` both return null rather than throwing.
		if (index >= fIds.size() || index < 0) {
			return null;
		}
		return fIds.get(index);
	}
	
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		sb.append(GeneratedIdInfo.class.getSimpleName()).append(':').append('\n');
		Joiner.on('\n').appendTo(sb, fIds);
		return sb.toString();
	}

}
