/*
 * Validates a mobile project root element in three steps. It requires at least one locale. When
 * any class is mapped to a server resource, it requires the back-end connection settings. Finally
 * it collects the native plugin instances required by every operation, view component and floating
 * event, grouped by plugin id. Any plugin id that ends up with more than one distinct instance is
 * reported as a conflict, since only one instance can be used at runtime.
 */
package com.cyderex.ide.model.validation.mobile.checks;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Multimap;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.model.validation.ComponentProblem;
import com.cyderex.ide.model.validation.DomainProblem;
import com.cyderex.ide.model.validation.InteractionProblem;
import com.cyderex.ide.model.validation.StructureProblem;
import com.cyderex.model.query.mobile.MobileModelExplorer;
import com.cyderex.model.query.mobile.NativePluginsExplorer;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.util.Collection;
import java.util.List;

import org.dom4j.Element;

public class MobileProjectCheck extends AbstractMappedMobileProjectCheck {

    public MobileProjectCheck() {
		super("WebProject");
	}

	@Override
    protected void doCheck(Element project) {
		MobileModelExplorer mobileModelExplorer = explorer.asMobile().mobileModel();
		NativePluginsExplorer nativePluginsExplorer = explorer.asMobile().nativePlugins();
		checkLocales(project);
		checkBackendConnection(project);

		Collection<Element> operations = mobileModelExplorer.getAllOperations();
		Collection<Element> viewComponents = mobileModelExplorer.getAllViewComponents();
		Collection<Element> events = mobileModelExplorer.getAllFloatingEvents();

		// A HashMultimap drops duplicate key/value pairs, so equal instances count once. Two
		// components requiring equal "camera" instances give a group of size 1 and no problem. Two
		// differing instances give size 2 and one problem.
		Multimap<String, PluginInstance> pluginInstances = HashMultimap.create();
		for (Element comp : Iterables.concat(operations, viewComponents, events)) {
			for (PluginInstance plugin : nativePluginsExplorer.getRequiredByElement(comp)) {
				pluginInstances.put(plugin.getPluginId(), plugin);
			}
		}

		for (String pluginId : pluginInstances.keySet()) {
			// One problem is reported per conflicting plugin id, not one per instance.
			if (pluginInstances.get(pluginId).size() > 1) {
				createProblem(ComponentProblem.NATIVE_PLUGINS_CONFLICT,
						"Conflicting plugin %s. The used components require different instances of the same native plugin, but only one will be used at runtime.", pluginId).add();
			}
		}
	}
	
	/**
	 * The connection settings matter only if some class is mapped to a server resource. If either
	 * main element is missing, the method logs an error and reports no problem.
	 */
	private void checkBackendConnection(Element project) {
		Element domainModel = project.element("DomainModel");
		Element webModel = project.element("WebModel");
		if (domainModel == null || webModel == null) {
			Logs.logError("Missing main elements");
			return;
		}
		// check if there are classes with server class
		if (Elements.selectSingleElement(domainModel, ".//Class[@serverResource != '']") == null) {
			// Under XPath comparison rules, a class with no serverResource attribute does not
			// match the condition, so only classes with a non-empty value count.
			return;
		}
		// The login definition is checked on its own, so a project can get this problem together
		// with the base URL problem.
		if (Strings.isNullOrEmpty(webModel.attributeValue("loginDefinition"))) {
			createProblem(DomainProblem.INCONSISTENCY, "Missing Login Definition").add();
		}
		if (Strings.isNullOrEmpty(project.attributeValue("backEndBaseUrl"))) {
			createProblem(DomainProblem.INCONSISTENCY, "Missing Back-end Base URL").add();
		} else {
			// check for missing login if back-end url is defined
			Element appView = webModel.element("AppView");
			// The login screen is required only when a back-end base URL is set and an AppView
			// element exists.
			if (appView != null && Strings.isNullOrEmpty(appView.attributeValue("login"))) {
				createProblem(StructureProblem.REFERENCE_MISSING, "Missing login screen").addTo(appView);
			}
		}
	}

	/**
	 * Looks only at Locale elements that are direct children of WebModel, and reports a single
	 * project-level problem when there are none.
	 */
	private void checkLocales(Element project) {
		List<Element> locales = Elements.selectElements(project, "WebModel/Locale");
		if (locales.isEmpty()) {
			createProblem(
					InteractionProblem.INCONSISTENCY,
					"No locales defined in the project.").add();
			return;
		}
	}
}
