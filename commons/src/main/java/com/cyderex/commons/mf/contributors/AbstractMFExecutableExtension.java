/*
 * Base for extensions created from the extension registry. The platform calls
 * setInitializationData after creating the instance, and the configuration element, property name
 * and data it passes are kept for the getters, which return null until then. Sorting these
 * extensions puts the highest priority first.
 */
package com.cyderex.commons.mf.contributors;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;

/**
 * Base of the framework's contributed extensions: they keep their configuration element and are
 * ordered by priority (higher first).
 */
public abstract class AbstractMFExecutableExtension implements IExecutableExtension, Comparable<AbstractMFExecutableExtension> {

	private final int priority;
	private IConfigurationElement configurationElement;
	private String propertyName;
	private Object data;

	protected AbstractMFExecutableExtension(int priority) {
		this.priority = priority;
	}

	public final int getPriority() {
		return priority;
	}

	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) throws CoreException {
		this.configurationElement = config;
		this.propertyName = propertyName;
		this.data = data;
	}

	public final IConfigurationElement getConfigurationElement() {
		return configurationElement;
	}

	public final String getPropertyName() {
		return propertyName;
	}

	public final Object getInitializationData() {
		return data;
	}

	public final int compareTo(AbstractMFExecutableExtension other) {
		// The reversed difference puts higher priorities first: priorities 5 and 2 give 2 - 5 =
		// -3, so 5 sorts before 2.
		return other.priority - priority;
	}
}
