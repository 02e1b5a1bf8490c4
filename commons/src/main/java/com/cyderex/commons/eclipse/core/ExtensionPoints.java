package com.cyderex.commons.eclipse.core;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;

public final class ExtensionPoints {

	private ExtensionPoints() {
	}

	/**
	 * The configuration elements of the extension point's extensions with the element name (any
	 * when null), contributed by the named contributor (any when null).
	 */
	public static IConfigurationElement[] getConfigurationElements(String extensionPointId, String elementName, String contributorId) {
		List<IConfigurationElement> result = new ArrayList<IConfigurationElement>();
		for (IConfigurationElement element : Platform.getExtensionRegistry().getConfigurationElementsFor(extensionPointId)) {
			if ((elementName == null || elementName.equals(element.getName()))
					&& (contributorId == null || contributorId.equals(element.getContributor().getName()))) {
				result.add(element);
			}
		}
		return result.toArray(new IConfigurationElement[result.size()]);
	}

	/** The bundle that contributes the element. */
	public static Bundle getContributingBundle(IConfigurationElement element) {
		return Platform.getBundle(element.getContributor().getName());
	}
}
