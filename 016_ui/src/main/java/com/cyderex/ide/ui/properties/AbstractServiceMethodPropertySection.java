/*
 * Property section for a data service method. It shows the method's domain class, its computed
 * paths and its HTTP method as text items. For the CREATE method type it also shows an
 * assigned-user association roles picker. The method type is fixed at construction and decides, in
 * createControls, both the extra item and the external editor column count. refresh then reloads
 * each created item and locks them all for non-editable projects.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DataServiceMethodType;
import com.cyderex.ide.core.IDataServiceMethodType;
import com.cyderex.ide.core.operations.ServiceMethodClipboardHandler;
import com.cyderex.ide.core.operations.ServiceMethodPostUpdateStrategy;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceMethod;
import com.cyderex.ide.ui.properties.items.AssociationRolesPropertyItem;
import com.cyderex.ide.ui.properties.items.GenericModuleDefinitionReferencePropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractServiceMethodPropertySection extends AbstractWebMLPropertySection {

	/**
	 * Never null. It selects the CREATE-only layout.
	 */
	private final DataServiceMethodType fDataServiceMethodType;
    private TextFieldPropertyItem dClassItem;
    private TextFieldPropertyItem pathItem;
    private TextFieldPropertyItem httpMethodItem;
    private NewBooleanPropertyItem customBehaviourItem;
    private GenericModuleDefinitionReferencePropertyItem definitionItem;
    /**
     * Stays null unless the method type is CREATE, so every use checks for null.
     */
    private AssociationRolesPropertyItem assignedUserAssociationRolesPropertyItem;

    public AbstractServiceMethodPropertySection(DataServiceMethodType dataServiceMethodType) {
		// A null method type fails here, at construction.
		fDataServiceMethodType = Preconditions.checkNotNull(dataServiceMethodType);
	}


    public void createControls(Composite parent,
            TabbedPropertySheetPage aTabbedPropertySheetPage) {
        super.createControls(parent, aTabbedPropertySheetPage);
        Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
       
        int externalEditorsCount = 0;

		// Only the CREATE layout reserves one external editor column, and every item below uses
		// the same count.
		if (DataServiceMethodType.CREATE == fDataServiceMethodType){
			externalEditorsCount = 1;
		}
		
        dClassItem = new TextFieldPropertyItem("class", "Class", true, externalEditorsCount) {			
			// Shows the domain class label from WebMLElementLabelProvider, or "?" when the method
			// has no domain class.
			public String getModelValue(IMFElement model) {
				IServiceMethod sMethod = (IServiceMethod) model;
				IDomainClass dClass = sMethod.getDomainClass();		
				if (dClass != null)
					 return WebMLElementLabelProvider.INSTANCE.getText(dClass);				
				else
					return "?";				
			}
        };
        dClassItem.createControls(gridComposite, this);
        
        pathItem = new TextFieldPropertyItem("path", "Path", true, externalEditorsCount) {			
			// Collects the paths the method type computes for the service class, sorts them and
			// joins them with " ; ". For example, {"/b","/a"} shows as "/a ; /b". It shows "?"
			// when the method type is missing.
			public String getModelValue(IMFElement model) {
				IServiceMethod sMethod = (IServiceMethod) model;
				IDataServiceMethodType m = sMethod.getMethod();
				if (m == null)
					return "?";
				List<String> paths = Lists.newArrayList();
				paths.addAll(m.computePaths(sMethod.getServiceClass()));
				Collections.sort(paths);
				String txt = Joiner.on(" ; ").join(paths);
				return txt;
				
			}
        };
        pathItem.createControls(gridComposite, this);
        
        // The attribute name and label come from ServiceMethodClipboardHandler.METHOD_PROPERTY.
        // The displayed value is the method type's HTTP method, or "?" when no type is set.
        httpMethodItem = new TextFieldPropertyItem(ServiceMethodClipboardHandler.METHOD_PROPERTY, true, externalEditorsCount) {			
			public String getModelValue(IMFElement model) {
				IServiceMethod sMethod = (IServiceMethod) model;
				IDataServiceMethodType m = sMethod.getMethod();
	
				if (m == null)
					return "?";
				else 
					return m.getHttpMethod();
			}
        };
        httpMethodItem.createControls(gridComposite, this);
        
        if (DataServiceMethodType.CREATE == fDataServiceMethodType) {
        	assignedUserAssociationRolesPropertyItem = new AssociationRolesPropertyItem(ServiceMethodClipboardHandler.ASSIGNED_USER_ASSOCIATION_ROLES_PROPERTY.getAttributeName(), ServiceMethodClipboardHandler.ASSIGNED_USER_ASSOCIATION_ROLES_PROPERTY.getLabel(), null, externalEditorsCount) {
        		@Override
        		protected IDomainClass getDomainClass(IMFElement elem) {
        			throw new RuntimeException("Useless: getAvailableElements has been overwritten!");
        		}
        		
        		@Override
        		protected List<?> getAvailableElements(IMFElement elem, boolean multiple) {
        			// The selectable roles come from ServiceMethodPostUpdateStrategy for the chain
        			// of the selected service method.
        			return ServiceMethodPostUpdateStrategy.getAvailableRolesForChain((IServiceMethod) elem);
        		}
			};
			assignedUserAssociationRolesPropertyItem.createControls(gridComposite, this);
        }
    }

    /**
     * シートの項目を更新する
     */
    protected void refresh(List<IMFElement> models, IMFElement model,
            IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
       // The model must be an IServiceMethod. The same cast object is passed to each text item.
       IServiceMethod sMethod = (IServiceMethod) model;
       dClassItem.refresh(models, sMethod, commonParent, null);
       pathItem.refresh(models, sMethod, commonParent, null);
       httpMethodItem.refresh(models, sMethod, commonParent, null);
       if (assignedUserAssociationRolesPropertyItem != null) {
    	   assignedUserAssociationRolesPropertyItem.refresh(models, model, commonParent, null);
    	   // The roles item is enabled on every refresh and is locked only through setEditable
    	   // below.
    	   assignedUserAssociationRolesPropertyItem.setEnabled(true);
       }

       if (!isEditableProject) {
    	   dClassItem.setReadOnly(true);
    	   pathItem.setReadOnly(true);
    	   httpMethodItem.setReadOnly(true);
    	   if (assignedUserAssociationRolesPropertyItem != null) assignedUserAssociationRolesPropertyItem.setEditable(false);
       }
    }
}
