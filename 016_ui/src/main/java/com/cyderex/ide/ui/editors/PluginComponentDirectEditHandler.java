/*
 * Enables name direct-edit on a plugin component only if the base handler allows it, the element
 * is a plugin component, and its root is backed by a workspace file. The component's top plugin
 * type, looked up for that file's project, then decides through canBeNamed. When no such type is
 * found, editing stays enabled.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.NameDirectEditHandler;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.units.core.IComponentType;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

public final class PluginComponentDirectEditHandler extends NameDirectEditHandler {
	
	@Override
	public boolean isEnabled(IMFElement model) {
		if(!super.isEnabled(model)) {
			return false;
		}
		if(!(model instanceof IPluginComponent)) {
			return false;
		}
		IMFRootElement rootElement = model.getRootElement();
		IFile modelFile = MFPlugin.getDefault().getFile(rootElement);
		if(modelFile==null) {
			return false;
		}
		IProject project = modelFile.getProject();
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(project);
		// Throws NullPointerException when the project has no supported components type, instead
		// of returning false.
		Preconditions.checkNotNull(componentsProjectType);
		IComponentType type = (IComponentType)UnitHelper.getTopPluginType(model, componentsProjectType);
		if(type!=null) {
			return type.canBeNamed();
		} else {
			return true;
		}
	}
	
}
