/*
 * Lists the contents of a module definition container in a definitions editor panel, in one of two
 * modes fixed at construction. In module mode it shows content and hybrid module definitions; in
 * action mode it shows action definitions. Module packages are listed in both modes. The mode also
 * selects the labels and the add actions, while the package add action goes to the superclass in
 * both modes.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.actions.AddActionDefinitionAction;
import com.cyderex.ide.ui.actions.AddContentModuleDefinitionAction;
import com.cyderex.ide.ui.actions.AddHybridModuleDefinitionAction;
import com.cyderex.ide.ui.actions.AddModulePackageAction;

import java.util.List;

final class ModuleDefinitionContainerEditorPanelPart extends
		AbstractDefinitionsEditorPanelPartWithList {

	/**
	 * Add actions offered in module mode.
	 */
	private static final Class<?>[] ACTION_CLASSES_FOR_MODULES = new Class<?>[] {
			AddContentModuleDefinitionAction.class,
			AddHybridModuleDefinitionAction.class };

	/**
	 * Add action offered in action mode.
	 */
	private static final Class<?>[] ACTION_CLASSES_FOR_ACTIONS = new Class<?>[] { AddActionDefinitionAction.class };

	private final boolean fModulesFilter;

	ModuleDefinitionContainerEditorPanelPart(
			DefinitionsEditorPagePart definitionsEditorPagePart,
			boolean modulesFilter) {
		// The cast through the raw Class type lets the package action's class literal pass as
		// Class<? extends LazySelectionAction>.
		super(definitionsEditorPagePart, (Class<? extends LazySelectionAction>) (Class) AddModulePackageAction.class);
		fModulesFilter = modulesFilter;
	}

	@Override
	protected String getFirstBreadcrumbMessageLabel(IMFElement graphEditorInputElement) {
		// Example: in module mode this reads "Module Definitions and packages currently in".
		return (fModulesFilter ? "Module" : "Action")
				+ " Definitions and packages currently in";
	}

	@Override
	protected String getEmptyMessageLabel(IMFElement graphEditorInputElement) {
		return "This Package is empty. Use the buttons on the right to add "
				+ (fModulesFilter ? "a Module" : "an Action")
				+ " Definition or a Package.";
	}

	@Override
	Class<?>[] getAddActionClasses() {
		return fModulesFilter ? ACTION_CLASSES_FOR_MODULES
				: ACTION_CLASSES_FOR_ACTIONS;
	}

	@Override
	protected IMFElement[] getTableElements(IWebMLElement inputElement) {
		// Any input that is not a module definition container yields EMPTY_CHILDREN.
		if (inputElement instanceof IModuleDefinitionContainer) {
			IModuleDefinitionContainer container = (IModuleDefinitionContainer) inputElement;
			List<IMFElement> children = Lists.newArrayList();
			// Definitions come first, in list order, and packages last. Example: in module mode,
			// two content modules, one hybrid module and one package give four rows in that order.
			if (fModulesFilter) {
				children.addAll(container
						.getContentModuleDefinitionList());
				children.addAll(container
						.getHybridModuleDefinitionList());
			} else {
				children.addAll(container
						.getActionDefinitionList());
			}
			children.addAll(container.getModulePackageList());
			return children.toArray(EMPTY_CHILDREN);
		}
		return EMPTY_CHILDREN;
	}
}
