/*
 * Builds once, at class load, the fixed set of problem types a mobile project can report, drawn
 * from the shared IFML enums plus the two mobile-specific ones, and a lookup from each type's key
 * to that type. Both collections are immutable and reached only through the package-private
 * accessors.
 */
package com.cyderex.ide.model.validation.mobile;

import com.google.common.base.Function;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.validation.IProblemInfo;
import com.cyderex.ide.model.validation.ComponentProblem;
import com.cyderex.ide.model.validation.DependencyProblem;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.LayoutProblem;
import com.cyderex.ide.model.validation.OutputProblem;
import com.cyderex.ide.model.validation.StructureProblem;

import java.util.Map;
import java.util.Set;

final class MobileProblemTypes {

	private static final Set<IProblemInfo.IType> TYPES;
	private static final Map<String, IProblemInfo.IType> TYPES_BY_KEY;

	static {
		ImmutableSet.Builder<IProblemInfo.IType> set = ImmutableSet.builder();
		set.add(ComponentProblem.values());
		set.add(DataServiceMappingProblem.values());
		set.add(DependencyProblem.values());
		set.add(DomainProblem.values());
		set.add(InteractionProblem.values());
		set.add(LayoutProblem.values());
		set.add(OutputProblem.values());
		set.add(StructureProblem.values());
		set.add(BuiltPackageProblem.values());
		TYPES = set.build();
		// Maps.uniqueIndex throws IllegalArgumentException if two types share a key, which would
		// make class initialization fail.
		TYPES_BY_KEY = Maps
				.uniqueIndex(TYPES, new Function<IProblemInfo.IType, String>() {
					@Override
					public String apply(IProblemInfo.IType type) {
						return type.getKey();
					}
				});
	}

	static Set<IProblemInfo.IType> get() {
		return TYPES;
	}

	/**
	 * Returns null for a key that matches no registered type.
	 */
	static IProblemInfo.IType getByKey(String key) {
		return TYPES_BY_KEY.get(key);
	}
}
