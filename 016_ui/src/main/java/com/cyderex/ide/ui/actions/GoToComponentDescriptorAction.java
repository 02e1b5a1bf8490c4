/*
 * Navigates from a component in the model to its plug-in type's `Component.xml`, opened in the
 * component form editor. `getType` accepts a plug-in component, or a sub-unit that it first
 * replaces with its closest plug-in component. It then resolves the top plug-in type and keeps it
 * only when that type's parent is one of the supplied plug-in projects. `computeFileToOpen` maps
 * the accepted type to the descriptor file inside its folder.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IUnitProject;
import com.cyderex.ide.units.editors.ComponentFormEditor;

import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IWorkbenchPart;

public final class GoToComponentDescriptorAction extends AbstractGoToPluginDescriptorAction<IComponentType> {

	public GoToComponentDescriptorAction(IWorkbenchPart part) {
		super(part,
				ComponentFormEditor.class.getName(),
				"Component Definition",
				WebMLImages.COMPONENT_DEFINITION.getDescriptor());
	}

	@Override
	protected IFile computeFileToOpen(IComponentType type) {
		return type.getFolder().getFile("Component.xml");
	}

	@Override
	protected IComponentType getType(
			Object element,
			List<IUnitProject> pluginProjects,
			ComponentsProjectType componentsProjectType) {
		// extract component
		if (element instanceof ISubUnit) {
			// Replacing the sub-unit lets the `instanceof` check below handle it like a component;
			// if no enclosing component is returned, the method falls through to null.
			element = ((ISubUnit) element).getClosestPluginComponent();
		}
		if (element instanceof IPluginComponent) {
			IPluginComponent<?> component = (IPluginComponent<?>) element;
			IComponentType type = (IComponentType) UnitHelper.getTopPluginType(component, componentsProjectType);
			// check component declared in available plug-ins
			if (type != null && pluginProjects.contains(type.getParent())) {
				return type;
			}
		}
		return null;
	}

}
