/*
 * Loads the input and output parameter declarations of a parameter flow from the project's
 * location on disk and maps each parameter name to its label in two read-only maps. get is the
 * only way to build an instance. A failure while loading is logged instead of thrown, so lookups
 * then return false or "".
 */
package com.cyderex.ide.model;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.core.LinkHelper;
import com.cyderex.ide.core.WRCorePlugin;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

/**
 * Collects the labels of the input and output parameters of a parameter flow.
 */
public final class ParametersLabels {
	
	private final Map<String, String> inputParameterLabels;
	private final Map<String, String> outputParameterLabels;
	
	private ParametersLabels(final Map<String, String> inputParameterLabels, final Map<String, String> outputParameterLabels) {
		this.inputParameterLabels = Collections.unmodifiableMap(inputParameterLabels);
		this.outputParameterLabels = Collections.unmodifiableMap(outputParameterLabels);
	}
	
	/**
	 * Works on a detached dom4j copy of the flow's input/output element, and only its direct
	 * children named InputParameters or OutputParameters are read.
	 */
	public static ParametersLabels get(final IParameterFlow flow, final IProject project) {
		final Map<String, String> inputParameterLabels = Maps.newHashMap();
		final Map<String, String> outputParameterLabels = Maps.newHashMap();
		
		try {
			final String projectDir = project.getLocation().toFile().getAbsolutePath();
			final Element inputOutput = LinkHelper.getFlowInputOutputUnchecked(flow, projectDir).createCopy();
			for (final Element child : Elements.elements(inputOutput)) {
				final String qualifiedName = child.getQualifiedName();
				if ("InputParameters".equals(qualifiedName)) {
					fillParameterLabels(inputParameterLabels, Elements.elements(child, "InputParameter"));
				} else if ("OutputParameters".equals(qualifiedName)) {
					fillParameterLabels(outputParameterLabels, Elements.elements(child, "OutputParameter"));
				}
			}
		} catch (final Throwable exception) {
			Logs.logError(exception, WRCorePlugin.getDefault().getBundle());
		}
		
		return new ParametersLabels(inputParameterLabels, outputParameterLabels);
	}
	
	/**
	 * Skips parameters marked hideCoupling="true" and those missing a name or label. If a name
	 * appears more than once, the first label is kept and later ones are logged and ignored.
	 */
	private static void fillParameterLabels(final Map<String, String> parameterLabels, final List<Element> elements) {
		if (elements.isEmpty()) {
			return;
		}
		
		for (final Element child : elements) {
			if ("true".equals(child.attributeValue("hideCoupling"))) {
				continue;
			}
			
			final String name = child.attributeValue("name");
			final String label = child.attributeValue("label");
			if (Strings.isNullOrEmpty(name) || Strings.isNullOrEmpty(label)) {
				Logs.logWarning("Missing name or label");
				continue;
			}
			
			final String oldLabel = parameterLabels.get(name);
			if (!Strings.isNullOrEmpty(oldLabel)) {
				Logs.logWarning("Missing label already registered");
				continue;
			}
			
			parameterLabels.put(name, label);
		}
	}
	
	/**
	 * Returns true only for parameters that were visible and had both a name and a label when
	 * loaded.
	 */
	public boolean containsLabel(final String key, final boolean useInput) {
		if (useInput) {
			return inputParameterLabels.containsKey(key);
		}
		
		return outputParameterLabels.containsKey(key);
	}
	
	/**
	 * Gives "" for an unknown key, which looks the same as no label; use containsLabel to tell the
	 * two apart.
	 */
	public String getLabel(final String key, final boolean useInput) {
		if (useInput) {
			return Strings.nullToEmpty(inputParameterLabels.get(key));
		}
		
		return Strings.nullToEmpty(outputParameterLabels.get(key));
	}
	
}
