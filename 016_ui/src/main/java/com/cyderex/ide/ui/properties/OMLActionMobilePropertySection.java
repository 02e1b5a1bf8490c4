/*
 * Action property section that passes 2 to its base constructor and adds nothing of its own:
 * appendInnerControls creates no controls and doRefreshInnerControls does nothing, so everything
 * shown comes from AbstractActionPropertySection.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.ide.model.IAction;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class OMLActionMobilePropertySection extends
        AbstractActionPropertySection {
    public OMLActionMobilePropertySection() {
        super(2);
    }

    @Override
    void appendInnerControls(final Composite gridComposite, int externalEditorsCount) {
    }

    @Override
    void doRefreshInnerControls(List<IMFElement> models, IAction action,
            IMFElement commonParent, boolean isEditableProject,
            IMFRootElement rootElement, IProject[] referencedProjects) {

    }

}
