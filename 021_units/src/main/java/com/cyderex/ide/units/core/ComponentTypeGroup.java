/*
 * Holds an ordered list of component types behind a read-only public field.
 */
package com.cyderex.ide.units.core;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

public final class ComponentTypeGroup {

	public final List<IComponentType> sortedComponentTypes;
	
	public ComponentTypeGroup(List<IComponentType> sortedComponentTypes) {
		// A null argument becomes an empty list, so the field is never null; the order is kept as
		// given and not sorted here.
		if (sortedComponentTypes == null) {
			sortedComponentTypes = Lists.newArrayList();
		}
		this.sortedComponentTypes = Collections.unmodifiableList(sortedComponentTypes);
	}

}
