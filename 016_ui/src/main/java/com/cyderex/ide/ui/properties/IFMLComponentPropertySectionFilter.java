/*
 * Decides whether a property section applies to a model element. The element must pass the realm
 * filter, have a parent, and have a root element that resolves to a workspace file inside a
 * project. It is then accepted only if whether its parent is panel-like matches the flag given by
 * the subclass. evaluateModel is final, so subclasses can only choose that flag.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.IGenericPanelLike;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

abstract class IFMLComponentPropertySectionFilter extends IFMLRealmPropertySectionFilter {
	
	private final boolean fIsPageComponent;

	IFMLComponentPropertySectionFilter(boolean isPageComponent) {
		super();
		fIsPageComponent = isPageComponent;
	}

	@Override
	public final boolean evaluateModel(IMFElement model,
			ISectionDescriptor descriptor) {
		if (!super.evaluateModel(model, descriptor)) {
			return	false;
		}
		IMFElement parent = model.getParentElement();
		if( parent == null ) {
			return false;
		}
		// A root element with no workspace file, or a file with no project, rejects the element.
		IFile modelFile = MFPlugin.getDefault().getFile(model.getRootElement());
		IProject prj = ( modelFile != null ) ? modelFile.getProject() : null;
		if( prj == null ) {
			return false;
		}
		// For example, with the flag set to true and a panel-like parent, true equals true and the
		// element is accepted. With the flag set to false, the same parent is rejected.
		if( fIsPageComponent == (parent instanceof IGenericPanelLike ) ) {
			return true;
		}
		return false;
	}

	
	
}
