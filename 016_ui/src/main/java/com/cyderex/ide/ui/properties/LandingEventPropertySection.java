/*
 * Property sheet section for landing events, built on the event/port base section and adding one
 * protected flag to the base grid. refresh casts the selection to ILandingEvent, lets the base
 * refresh its items, then reloads and enables the flag. For a non-editable project it makes the
 * flag non-editable. Editing also requires that the selection belongs to the viewer model.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.ILandingEvent;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public final class LandingEventPropertySection extends AbstractEventNPortPropertySection {
    private NewBooleanPropertyItem protectedItem;

    public LandingEventPropertySection() {
        // Passes 0 to the base, where the jump-event section passes 2.
        super(0);
    }

    @Override
    protected void fillGridComposite(Composite gridComposite, int externalEditorsCount,
                                         TabbedPropertySheetPage tabbedPropertySheetPage) {
        protectedItem = new NewBooleanPropertyItem(
                AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY,
                externalEditorsCount);
        protectedItem.createControls(gridComposite, this);
    }

    @Override
    protected void refresh(List<IMFElement> models,
							  IMFElement model,
							  IMFElement commonParent,
							  boolean isEditableProject,
							  IMFRootElement rootElement, IProject[] referencedProjects) {
        // The cast assumes only landing events reach this section; another model type throws
        // ClassCastException.
        ILandingEvent event = (ILandingEvent) model;
        super.refresh(models, event, commonParent, isEditableProject, rootElement,
				referencedProjects);
        
        protectedItem.refresh(models, event, commonParent, null);
        // The flag is always enabled, whether or not there is a common parent; only editability
        // depends on the project.
        protectedItem.setEnabled(true);
        
        // Editing is only switched off here, never back on, so an editable project leaves the item
        // as refresh set it.
        if (!isEditableProject) {
            protectedItem.setEditable(false);
        }
    }
    
    @Override
    protected boolean doEvaluateEditablePropertySection(IMFElement model, IProject project) {
    	// Adds the viewer-model membership rule on top of the base check, as the parameter
    	// sections do.
    	if (!super.doEvaluateEditablePropertySection(model, project)) {
            return false;
        }
    	return belongToViewerModel();
    }

}
