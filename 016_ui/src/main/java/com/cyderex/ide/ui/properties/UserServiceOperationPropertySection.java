/*
 * Shows one roles field for a user-service operation element in the tabbed property sheet.
 * createControls builds the grid and the roles item once. refresh is called afterwards with the
 * current selection: it loads that model into the item and turns editing off when the project is
 * not editable. refresh therefore needs createControls to have run first.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.UserServiceOperationClipboardHandler;
import com.cyderex.ide.model.IUserServiceOperation;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class UserServiceOperationPropertySection extends
                AbstractWebMLPropertySection {
        private RolesPropertyItem rolesItem;
    
        @Override
        public void createControls(Composite parent,
                        TabbedPropertySheetPage aTabbedPropertySheetPage) {
                super.createControls(parent, aTabbedPropertySheetPage);
                Composite gridComposite = getWidgetHelper().createMainGridComposite(
                                parent);
                // Handed to the roles item as its external-editor count; this section reserves
                // one.
                int externalEditorsCount = 1;
                rolesItem = new RolesPropertyItem(
                                UserServiceOperationClipboardHandler.ASSIGNED_ROLES_PROPERTY.getAttributeName(),
                                UserServiceOperationClipboardHandler.ASSIGNED_ROLES_PROPERTY.getLabel(), true,
                                false, externalEditorsCount);
                rolesItem.createControls(gridComposite, this);
        }
    
        protected void refresh(List<IMFElement> models, IMFElement model,
                        IMFElement commonParent, boolean isEditableProject,
                        IMFRootElement rootElement, IProject[] referencedProjects) {
                // A null model passes this cast as null, and the setEnabled call below then
                // disables the item.
                IUserServiceOperation op = (IUserServiceOperation) model;
                rolesItem.refresh(models, op, commonParent, null);
                rolesItem.setEnabled(model != null);
                // This only ever turns editing off; an editable project leaves the item's editable
                // state as it already was.
                if( !isEditableProject ) {
                        rolesItem.setEditable(false);
                }
        }
}
