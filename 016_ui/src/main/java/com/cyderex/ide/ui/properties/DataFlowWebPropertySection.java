/*
 * Web variant of the data flow section that adds one custom descriptor item below the controls
 * built by the abstract section. The item is created in createInnerControls and reloaded in
 * refreshInnerControls, so creation must come first for the field to be non-null.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.ui.properties.items.CustomDescriptorPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class DataFlowWebPropertySection extends AbstractDataFlowPropertySection {
    
    private CustomDescriptorPropertyItem customDescriptorItem;

    @Override
    protected void createInnerControls(Composite gridComposite, int externalEditorsCount) {
        customDescriptorItem = new CustomDescriptorPropertyItem(externalEditorsCount);
        customDescriptorItem.createControls(gridComposite, DataFlowWebPropertySection.this);
    }
    
    @Override
    protected void refreshInnerControls(List<IMFElement> models, IDataFlow flow, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
        // The flow is the item's model. The item follows the editability of the current project.
        customDescriptorItem.refresh(models, flow, commonParent, null);
        // Called with the flag on every refresh, so the item is unlocked again whenever the
        // project is editable, not only locked.
        customDescriptorItem.setEditable(isEditableProject);
    }
    
}
