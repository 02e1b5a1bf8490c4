/*
 * Mobile variant of the data flow section that adds no controls of its own. Both hooks are empty,
 * so the panel shows only what the abstract data flow section builds and refreshes.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IDataFlow;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class DataFlowMobilePropertySection extends AbstractDataFlowPropertySection {
    
    @Override
    protected void createInnerControls(Composite gridComposite, int externalEditorsCount) {
    }
    
    @Override
    protected void refreshInnerControls(List<IMFElement> models, IDataFlow flow, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
    }

}
