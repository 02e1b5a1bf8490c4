/*
 * Adds home, default and landmark status, protected, secure and custom URL name rows after the
 * rows the set-context-event superclass creates. It refreshes them from the selected event and
 * turns edits of the three status rows into commands. fillGridComposite must run before refresh or
 * getCommand, because those two dereference the item fields. Both overrides call the superclass
 * first. Status edits build a command on the event's parent reference when one exists; other edits
 * go to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.model.ISetContextEvent;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.commands.ChangeHomeStatusCommand;
import com.cyderex.ide.ui.commands.ChangeLandmarkStatusCommand;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.HomeStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkStatusPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class IFMLSetContextEventPropertySection extends AbstractSetContextEventPropertySection {
	
	/**
	 * These item fields are null until fillGridComposite runs, and no null checks follow.
	 */
	private HomeStatusPropertyItem homeStatusItem;
	private DefaultStatusPropertyItem defaultStatusItem;
	private LandmarkStatusPropertyItem landmarkStatusItem;
	private NewBooleanPropertyItem protectedItem;
	private BooleanInheritingPropertyItem secureItem;
	private TextFieldPropertyItem customURLNameItem;
	
	public IFMLSetContextEventPropertySection() {
		super(2);
	}
	@Override
	protected void fillGridComposite(Composite gridComposite,
			int externalEditorsCount, TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// Superclass rows are created first, so these six rows follow them in the grid.
		super.fillGridComposite(gridComposite, externalEditorsCount, aTabbedPropertySheetPage);
		
		 homeStatusItem = new HomeStatusPropertyItem(externalEditorsCount);
		 homeStatusItem.createControls(gridComposite, this);

	        defaultStatusItem = new DefaultStatusPropertyItem(externalEditorsCount);
	        defaultStatusItem.createControls(gridComposite, this);

	        landmarkStatusItem = new LandmarkStatusPropertyItem(externalEditorsCount);
	        landmarkStatusItem.createControls(gridComposite, this);

	        protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY, externalEditorsCount);
	        protectedItem.createControls(gridComposite, this);

	        secureItem = new BooleanInheritingPropertyItem(AbstractWebMLElementClipboardHandler.SECURE_PROPERTY, externalEditorsCount);
	        secureItem.createControls(gridComposite, this);

	        // Only TextFieldPropertyItem methods are used on this item, because of the field's
	        // declared type.
	        customURLNameItem = new CustomURLNamePropertyItem(externalEditorsCount);
	        customURLNameItem.createControls(gridComposite, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The cast comes before the superclass refresh, so a model that is not an event throws
		// ClassCastException before any row is updated. Unlike the chain action section, there is
		// no panel-like parent check here.
		ISetContextEvent event = (ISetContextEvent)model;
		super.refresh(models, event, commonParent, isEditableProject, rootElement, referencedProjects);
		// Only the secure row depends on this flag.
		final boolean isEnabled = commonParent != null;
	        homeStatusItem.refresh(models, event, commonParent, null);
	        defaultStatusItem.refresh(models, event, commonParent, null);
	        landmarkStatusItem.refresh(models, event, commonParent, null);
	        protectedItem.refresh(models, event, commonParent, null);
	        // The protected row is always enabled here. With a null common parent, protected stays
	        // enabled while secure is greyed out.
	        protectedItem.setEnabled(true);
	        secureItem.refresh(models, event, commonParent, null);
	        secureItem.setEnabled(isEnabled);
	        customURLNameItem.refresh(models, event, commonParent, null);

	        // Only the read-only case is applied; nothing here sets items editable again.
	        if (!isEditableProject) {
	        	homeStatusItem.setEditable(false);
	        	defaultStatusItem.setEditable(false);
	        	landmarkStatusItem.setEditable(false);
	            protectedItem.setEditable(false);
	            secureItem.setEditable(false);
	            customURLNameItem.setEditable(false);
	        }
	}
	
	@Override
    public Command getCommand(String attributeName, IMFElement model, Object value, boolean isSingleModel) {
        // A null model gives no command. Any other model is cast to ISetContextEvent and throws
        // ClassCastException if it is not one.
        if (model == null) {
            return null;
        }
        final ISetContextEvent setContextEvent = (ISetContextEvent)model;
		
        // Only Boolean.TRUE sets the event as home. Boolean.FALSE, null or the String "true" all
        // pass null and clear it.
        if (homeStatusItem.getAttributeName().equals(attributeName)) {
            IHomeViewElementReference homeViewElementReference = setContextEvent.getParentHomeViewElementReference();
            if (homeViewElementReference != null) {
                return new ChangeHomeStatusCommand(homeViewElementReference, Boolean.TRUE.equals(value) ? setContextEvent : null, getEditPartViewer());
            }
            return null;
        }
        // The same TRUE-only rule applies, using the event's parent default reference.
        if (defaultStatusItem.getAttributeName().equals(attributeName)) {
            IDefaultElementReference parentDefaultElementReference = setContextEvent.getParentDefaultElementReference();
            if (parentDefaultElementReference != null) {
                return new ChangeDefaultStatusCommand(parentDefaultElementReference, Boolean.TRUE.equals(value) ? setContextEvent : null, getEditPartViewer());
            }
            return null;
        }
        // The value is not read; the command gets only the event and the viewer, and only when a
        // landmark reference exists.
        if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
            ILandmarkElementsReference landmarkElementsReference = setContextEvent.getParentLandmarkElementsReference();
            if (landmarkElementsReference != null) {
                return new ChangeLandmarkStatusCommand(setContextEvent, getEditPartViewer());
            }
            return null;
        }
	
        // Remaining attributes go to the three-argument superclass overload without isSingleModel.
        return super.getCommand(attributeName, model, value);
    }
}
