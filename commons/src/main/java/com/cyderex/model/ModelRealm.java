package com.cyderex.model;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * The model languages an element can belong to; each realm is opened by definer elements.
 */
public enum ModelRealm {
	IFML(ImmutableSet.of("SiteView", "WebView", "AppView", "ScreenSet", "ContentModuleDefinition",
			"HybridModuleDefinition")),
	OML(ImmutableSet.of("ActionDefinition", "ServicePort", "Job")),
	UML(ImmutableSet.of("DomainModel"));

	private final Set<String> definerElements;

	private ModelRealm(Set<String> definerElements) {
		this.definerElements = definerElements;
	}

	public static boolean isDefinerElement(String elementName) {
		return forDefinerElement(elementName) != null;
	}

	/** The realm opened by an element of that name, or null. */
	public static ModelRealm forDefinerElement(String elementName) {
		for (ModelRealm realm : values()) {
			if (realm.definerElements.contains(elementName)) {
				return realm;
			}
		}
		return null;
	}
}
