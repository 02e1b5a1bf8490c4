/*
 * Shows the validation links of the selected element in a single property item. createControls
 * asks VRulePropertyItemFactory how many external editors the validation-links property uses and
 * builds the item with that count. refresh then loads the selection into the item and, for a
 * non-editable project, turns editing off.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.model.validation.IValidationLinksProperty;
import com.cyderex.ide.ui.properties.items.ValidationLinksPropertyItem;
import com.cyderex.ide.ui.properties.vrules.VRulePropertyItemFactory;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class ValidationPropertySection extends
                AbstractWebMLPropertySection {
        private ValidationLinksPropertyItem validationLinksItem;
    
        @Override
        public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
                super.createControls(parent,aTabbedPropertySheetPage);
            	Composite gridComposite = getWidgetHelper().createMainGridComposite(parent); 
            	// The count is looked up for IValidationLinksProperty, so it follows the factory
            	// rather than a fixed number.
            	int externalEditorsCount = VRulePropertyItemFactory.getExternalEditorCount(IValidationLinksProperty.class);
                validationLinksItem = new ValidationLinksPropertyItem(externalEditorsCount);
            	validationLinksItem.createControls(gridComposite, this);
        }
        protected void refresh(List<IMFElement> models, IMFElement model,
				IMFElement commonParent, boolean isEditableProject,
				IMFRootElement rootElement, IProject[] referencedProjects) {

        	validationLinksItem.refresh(models, model, commonParent, null);
                // This only disables editing; nothing here turns it back on for an editable
                // project.
                if( !isEditableProject ) {
                        validationLinksItem.setEditable(false);
                }
        }
}
