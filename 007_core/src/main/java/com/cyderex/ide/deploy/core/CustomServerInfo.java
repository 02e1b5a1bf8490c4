/*
 * Immutable descriptor of one custom server entry of a given type. Entries are built in bulk from
 * parallel lists, and the value list decides how many there are.
 */
package com.cyderex.ide.deploy.core;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

public final class CustomServerInfo {
	public final String type;
	public final String label;
	public final String value;
	public final String name;
	
	private CustomServerInfo(String type, String label, String value, String name) {
		this.type = type;
		this.label = label;
		this.value = value;
		this.name = name;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(type));
	}
	
	/**
	 * Pairs the i-th label and the i-th name with the i-th value. When a list is null or too
	 * short, the label falls back to the value and the name to an empty string. Example: values
	 * [x, y] with labels [L] give (L, x, "") and (y, y, ""). Entries equal in all four fields
	 * merge into one, and the HashSet does not keep the input order.
	 */
	static Iterable<CustomServerInfo> asIterable(String type, List<String> labels, List<String> values, List<String> names) {
		Set<CustomServerInfo> set = Sets.newHashSet();
		int i = 0;
		for (String value : values) {
			String label = computeSubInfo(labels, i, value);
			String name = computeSubInfo(names, i, "");
			++i;
			set.add(new CustomServerInfo(type, label, value, name));
		}
		return set;
	}
	
	private static String computeSubInfo(List<String> list, int index, String defaultResult) {
		if (list != null && list.size() > index) {
			return list.get(index);
		}
		return defaultResult;
	}
	
	@Override
	public int hashCode() {
		// Hashes on the type alone. This agrees with equals, because equal entries share a type,
		// but all entries of one type fall in the same bucket.
		return type.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof CustomServerInfo)) {
			return false;
		}
		CustomServerInfo other = (CustomServerInfo) obj;
		if (!Objects.equal(type, other.type)) {
			return false;
		}
		if (!Objects.equal(label, other.label)) {
			return false;
		}
		if (!Objects.equal(value, other.value)) {
			return false;
		}
		if (!Objects.equal(name, other.name)) {
			return false;
		}
		return true;
	}
}
