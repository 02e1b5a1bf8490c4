/*
 * Base for elements that hold module definitions: it lists ModulePackage, ContentModuleDefinition,
 * ActionDefinition and HybridModuleDefinition children, running each as a separate selection on
 * every call. The update and post-update strategies are static, so all subclasses and instances
 * share the same two strategy objects.
 */
package com.cyderex.ide.internal.model;

import com.cyderex.commons.mf.operations.IMFPostUpdateStrategy;
import com.cyderex.commons.mf.operations.IMFUpdateStrategy;
import com.cyderex.ide.core.operations.ModuleDefinitionContainerPostUpdateStrategy;
import com.cyderex.ide.core.operations.ModuleDefinitionContainerUpdateStrategy;
import com.cyderex.ide.model.IActionDefinition;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModulePackage;

import java.util.List;

import org.dom4j.Element;

abstract class ModuleDefinitionContainer extends WebMLElement implements
		IModuleDefinitionContainer {

	private static final IMFUpdateStrategy<?> UPDATE_STRATEGY = new ModuleDefinitionContainerUpdateStrategy();

	private static final IMFPostUpdateStrategy<?> POST_UPDATE_STRATEGY = new ModuleDefinitionContainerPostUpdateStrategy();

	public ModuleDefinitionContainer(Element elem, String modelId) {
		super(elem, modelId);
	}

	public final IMFUpdateStrategy<?> getUpdateStrategy() {
		return UPDATE_STRATEGY;
	}

	public final IMFPostUpdateStrategy<?> getPostUpdateStrategy() {
		return POST_UPDATE_STRATEGY;
	}

	public final boolean isLocalized() {
		return "true".equals(valueOf("@localized"));
	}

	/**
	 * ModulePackage extends this class, so every package can in turn list its own nested packages
	 * and definitions through these same methods.
	 */
	public final List<IModulePackage> getModulePackageList() {
		return selectElements("ModulePackage", null);
	}

	public final List<IContentModuleDefinition> getContentModuleDefinitionList() {
		return selectElements(
				"ContentModuleDefinition", null);
	}

	public final List<IActionDefinition> getActionDefinitionList() {
		return selectElements(
				"ActionDefinition", null);
	}

	public final List<IHybridModuleDefinition> getHybridModuleDefinitionList() {
		return selectElements(
				"HybridModuleDefinition", null);
	}

}
