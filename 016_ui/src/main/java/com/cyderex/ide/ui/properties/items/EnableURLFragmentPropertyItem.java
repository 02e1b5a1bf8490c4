/*
 * Shows the three-state "enableURLFragments" property only for models whose project lacks the
 * enterprise nature. getSingleState reports UNKNOWN when the property is unavailable and otherwise
 * reads the state from the web model. handlePostRefresh runs the same isAvailable check after each
 * refresh to enable or disable the control.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.ide.model.IWebProject;

import java.util.List;

import org.eclipse.core.resources.IFile;

public final class EnableURLFragmentPropertyItem
extends NewBooleanPropertyItem {
    public EnableURLFragmentPropertyItem(int externalEditorsCount) {
        super("enableURLFragments", "Enable URL Fragments", externalEditorsCount);
    }

    @Override
    protected TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State getSingleState(IMFElement model, Object data) {
        if (!EnableURLFragmentPropertyItem.isAvailable(model)) {
            return TabbedPropertySheetWidgetFactory.PropertyBoolean3StateHyperlink.State.UNKNOWN;
        }
        // A project element is swapped for its web model so the superclass reads the attribute
        // there.
        model = model instanceof IWebProject ? ((IWebProject)model).getWebModel() : model;
        return super.getSingleState(model, data);
    }

    @Override
    protected void handlePostRefresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
        boolean available = EnableURLFragmentPropertyItem.isAvailable(model);
        // setEnabled is called only when availability differs from the current state.
        if (available != this.isEnabled()) {
            this.setEnabled(available);
        }
    }

    /**
     * Returns false for a null model, a missing root, a root without a file, or a project with the
     * enterprise nature; otherwise it returns true.
     */
    private static final boolean isAvailable(IMFElement model) {
        if (model == null) {
            return false;
        }
        IWebProject webProject = (IWebProject)model.getRootElement();
        if (webProject == null) {
            return false;
        }
        IFile modelFile = MFPlugin.getDefault().getFile(webProject);
        if (modelFile == null) {
            return false;
        }
        if (ProjectNatures.hasNature(modelFile.getProject(), "com.cyderex.ide.EnterpriseNature")) {
            return false;
        }
        return true;
    }
}
