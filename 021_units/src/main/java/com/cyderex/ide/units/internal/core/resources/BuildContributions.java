/*
 * Loads the problem-finder objects contributed to the builds through the Eclipse extension
 * registry. Each public getter selects, by element name, the configuration elements of one
 * extension point and instantiates the class named in their problemFinder attribute. The result is
 * an immutable list, and every call creates new instances.
 */
package com.cyderex.ide.units.internal.core.resources;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.transform.groovy.ScriptProblemFinder;
import com.cyderex.commons.transform.groovy.TemplateProblemFinder;
import com.cyderex.ide.units.UnitsPlugin;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

final class BuildContributions {
	private static final String EXTENSION_POINT = "com.cyderex.ide.units.buildContributions";
	private static final String LOGIC_TEMPLATE_VERIFIER = "LogicTemplateVerifier";
	private static final String COMPONENT_DEFINITION_SCRIPT_VERIFIER = "ComponentDefinitionScriptVerifier";
	private static final String PROBLEM_FINDER = "problemFinder";

	private BuildContributions() {		
	}

	public static List<TemplateProblemFinder> getLogicTemplateProblemFinders() {
		return createExecutableExtensions(getConfigurationElements(LOGIC_TEMPLATE_VERIFIER), PROBLEM_FINDER, TemplateProblemFinder.class);
	}

	public static List<ScriptProblemFinder> getComponentDefinitionScriptProblemFinders() {
		return createExecutableExtensions(getConfigurationElements(COMPONENT_DEFINITION_SCRIPT_VERIFIER), PROBLEM_FINDER, ScriptProblemFinder.class);
	}

	/**
	 * An element whose extension cannot be created raises CoreException, which is logged and the
	 * element left out, so the list can be shorter than the elements.
	 */
	private static <T> List<T> createExecutableExtensions(final List<IConfigurationElement> elements, final String attributeName, final Class<T> extensionType) {
		final ImmutableList.Builder<T> list = ImmutableList.builder();
		for (final IConfigurationElement elem : elements) {
			try {
				list.add(extensionType.cast(elem.createExecutableExtension(attributeName)));
			} catch (final CoreException e) {
				Logs.logError(e, UnitsPlugin.getDefault().getBundle());
			}
		}
		return list.build();
	}

	private static List<IConfigurationElement> getConfigurationElements(final String name) {
		final IExtensionRegistry registry = Platform.getExtensionRegistry();
		final IExtensionPoint extensionPoint = registry.getExtensionPoint(EXTENSION_POINT);
		// With no such extension point registered, callers get an empty list, and the builders
		// then run the compiler checks alone.
		if (extensionPoint == null) {
			return ImmutableList.of();
		}
		final ImmutableList.Builder<IConfigurationElement> result = ImmutableList.builder();
		for (final IConfigurationElement elem : extensionPoint.getConfigurationElements()) {
			// The element name separates the verifier kinds under the one extension point, for
			// example LogicTemplateVerifier and ComponentDefinitionScriptVerifier; the registry's
			// order is kept.
			if (name.equals(elem.getName())) {
				result.add(elem);
			}
		}
		return result.build();
	}
	
}
