/*
 * Keeps one writing-attribute filter per project nature id, built once in the static initializer
 * and exposed read-only through getByNatureId; WebModelProject and the other project kinds supply
 * the filters.
 */
package com.cyderex.ide.core.enterprise;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.ide.core.CydeRexNatures;

import java.util.Collections;
import java.util.Map;

import org.dom4j.Attribute;
import org.eclipse.core.resources.IProject;

final class WritingAttributeFilterProvider {

	interface IWritingAttributeFilter {

		/**
		 * @param attr
		 * @param project
		 * @return <code>true</code> if attribute modification is allowed in
		 *         project, <code>false</code> if attribute cannot be modified in
		 *         provided project
		 */
		boolean canBeWrittenInProject(Attribute attr, IProject project);

	}

	private static final Map<String, IWritingAttributeFilter> WRITING_ATTRIBUTE_FILTER_BY_NATURE_ID;

	static {
		// Five natures are mapped. The check below makes class initialization fail if any nature
		// in ENTERPRISE_COMPONING_PROJECT_NATURES lacks a filter, so adding a nature there needs
		// an entry here.
		final Map<String, IWritingAttributeFilter> map = Maps.newHashMap();
		map.put("com.cyderex.ide.EnterpriseNature",
				new EnterpriseProject.WritingAttributeFilter());
		map.put("com.cyderex.ide.DataModelNature",
				new DomainModelProject.WritingAttributeFilter());
		map.put("com.cyderex.ide.WebModelNature",
				new WebModelProject.WritingAttributeFilter());
		map.put("com.cyderex.ide.ModuleNature",
				new ModuleProject.WritingAttributeFilter());
		map.put("com.cyderex.ide.wrprojectnature",
				new IncludedWebProject.WritingAttributeFilter());
		{ // CHECK THAT MAPPINGS ARE OK
			for (String natureId : CydeRexNatures.ENTERPRISE_COMPONING_PROJECT_NATURES) {
				Preconditions.checkNotNull(map.get(natureId),
						"Missinig %s for nature id %s",
						IWritingAttributeFilter.class.getSimpleName(), natureId);
			}
		}

		// Wrapped as unmodifiable, so the shared lookup cannot change after initialization.
		WRITING_ATTRIBUTE_FILTER_BY_NATURE_ID = Collections.unmodifiableMap(map);
	}

	private WritingAttributeFilterProvider() {

	}

	public static final IWritingAttributeFilter getByNatureId(
			final String natureId) {
		final IWritingAttributeFilter filter = WRITING_ATTRIBUTE_FILTER_BY_NATURE_ID
				.get(natureId);
		// An unknown nature id throws a NullPointerException with this message instead of
		// returning null, so callers never receive a null filter.
		Preconditions.checkNotNull(filter,
				"Missing writing attribute filter for project nature %s",
				natureId);
		return filter;
	}

}
