/*
 * Adds an "Ignore Master Container" checkbox to the module reference section. The checkbox is
 * enabled only when the referenced definition is a hybrid module definition and the reference is
 * not nested inside a master container. createInnerControls must run before refreshInnerControls,
 * because it creates the item that refresh uses.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.model.IHybridModuleDefinition;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IModuleDefinition;
import com.cyderex.ide.model.ICydeRexView;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractModulePropertySection extends
		GenericModuleDefinitionReferencePropertySection<IModule> {

	private NewBooleanPropertyItem ignoreMasterContainerItem;
	
	AbstractModulePropertySection(int externalEditorsCount) {
		super(false, externalEditorsCount);
	}
	
	protected void createInnerControls(Composite gridComposite, int externalEditorsCount) {
		ignoreMasterContainerItem = new NewBooleanPropertyItem("ignoreMasterContainer", "Ignore Master Container", externalEditorsCount );
		ignoreMasterContainerItem.createControls(gridComposite, this);
	}

	protected void refreshInnerControls(List<IMFElement> models,
			IModule currentModuleRefModifiable, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		ignoreMasterContainerItem.refresh(models, currentModuleRefModifiable, commonParent, null);
		// The definition is cast unchecked to IModuleDefinition. The enable rule then needs both a
		// hybrid definition and no enclosing master container.
		IModuleDefinition<?> moduleDefinition = (IModuleDefinition<?>)currentModuleRefModifiable.getDefinition();
		ignoreMasterContainerItem.setEnabled(moduleDefinition instanceof IHybridModuleDefinition && !isInMasterContainer(currentModuleRefModifiable));
		if(!isEditableProject){
			ignoreMasterContainerItem.setEditable(false);
		}
	}
	
	/**
	 * Walks up the parent chain. It returns true at the first IMasterContainer, and false at the
	 * top of the tree, at a view or at a hybrid module definition, which bound the search. For
	 * example, a module inside a master container inside a view returns true, while one placed
	 * directly in a view returns false.
	 */
	private static final boolean isInMasterContainer(IMFElement element){
		if(element instanceof IMasterContainer){
			return true;
		}
		if(element == null){
			return false;
		}
		if(element instanceof ICydeRexView || element instanceof IHybridModuleDefinition){
			return false;
		}
		return isInMasterContainer(element.getParentElement());
	}

}
