/*
 * Generic base that casts the selected element to its port definition type T and hands it to
 * doRefresh. Because refresh is final, subclasses supply doRefresh instead.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IPortDefinition;

import java.util.List;

import org.eclipse.core.resources.IProject;

abstract class AbstractPortDefinitionPropertySection<T extends IPortDefinition<?>> extends AbstractWebMLPropertySection {
	@SuppressWarnings("unchecked")
	protected final void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects){
		// The cast is unchecked, so the section must only be shown for elements of type T.
		T portDefinition = (T)model;
		doRefresh(models, portDefinition, commonParent, isEditableProject, rootElement, referencedProjects);
	}
	
	abstract void doRefresh(List<IMFElement> models, T portDefinition, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects);
}
