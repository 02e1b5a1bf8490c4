/*
 * Property sheet section for jump events, built on the event/port base section, which provides the
 * shared grid and calls fillGridComposite to add the jump-specific items. refresh casts the
 * selection to IJumpEvent, lets the base refresh its own items, then reloads and enables each item
 * here from commonParent and the event's forward flag. Items are locked last when the project is
 * not editable. getCommand handles the home, default and landmark status attributes itself,
 * building commands against the event's parent reference objects, and passes every other attribute
 * to the base.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.core.operations.JumpEventClipboardHandler;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IJumpEvent;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.commands.ChangeHomeStatusCommand;
import com.cyderex.ide.ui.commands.ChangeLandmarkStatusCommand;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.HomeStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LandingEventPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkStatusPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class JumpEventPropertySection extends AbstractEventNPortPropertySection {
    private NewBooleanPropertyItem backwardItem;

    private LandingEventPropertyItem fTargetEventPropertyItem;

    private LandingEventPropertyItem fBackTargetEventPropertyItem;

	private HomeStatusPropertyItem homeStatusItem;

	private DefaultStatusPropertyItem defaultStatusItem;

    private LandmarkStatusPropertyItem landmarkStatusItem;

    private NewBooleanPropertyItem protectedItem;

    private BooleanInheritingPropertyItem secureItem;

    private TextFieldPropertyItem customURLNameItem;

    public JumpEventPropertySection() {
        // Gives the base section a count of 2, where the landing-event section passes 0.
        super(2);
    }

    @Override
    protected void fillGridComposite(Composite gridComposite, int externalEditorsCount,
                                         TabbedPropertySheetPage tabbedPropertySheetPage) {
        // The attribute name and label come from the jump-event clipboard handler constant, so
        // this field and the clipboard handler use the same attribute key.
        backwardItem = new NewBooleanPropertyItem(JumpEventClipboardHandler.BACKWARD.getAttributeName(),
                JumpEventClipboardHandler.BACKWARD.getLabel(), externalEditorsCount);
        backwardItem.createControls(gridComposite, this);
        // The target and back-target pickers share one item class and differ in their handler
        // constant and boolean flag: true for the target, false for the back target.
        fTargetEventPropertyItem = new LandingEventPropertyItem(JumpEventClipboardHandler.TARGET_EVENT, true, externalEditorsCount);
        fTargetEventPropertyItem.createControls(gridComposite, this);
        fBackTargetEventPropertyItem = new LandingEventPropertyItem(JumpEventClipboardHandler.BACK_TARGET_EVENT, false, externalEditorsCount);
        fBackTargetEventPropertyItem.createControls(gridComposite, this);
		homeStatusItem = new HomeStatusPropertyItem(externalEditorsCount);
		homeStatusItem.createControls(gridComposite, this);
		defaultStatusItem = new DefaultStatusPropertyItem(externalEditorsCount);
		defaultStatusItem.createControls(gridComposite, this);
		landmarkStatusItem = new LandmarkStatusPropertyItem(externalEditorsCount);
		landmarkStatusItem.createControls(gridComposite, this);
        protectedItem = new NewBooleanPropertyItem(
                AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY,
                externalEditorsCount);
        protectedItem.createControls(gridComposite, this);
        secureItem = new BooleanInheritingPropertyItem(AbstractWebMLElementClipboardHandler.SECURE_PROPERTY, externalEditorsCount);
        secureItem.createControls(gridComposite, this);
        // Declared as a plain text-field item but created as a CustomURLNamePropertyItem, so the
        // refresh and editable calls below dispatch to that subclass.
        customURLNameItem = new CustomURLNamePropertyItem(externalEditorsCount);
        customURLNameItem.createControls(gridComposite, this);
    }

    @Override
    protected void refresh(List<IMFElement> models,
							  IMFElement model,
							  IMFElement commonParent,
							  boolean isEditableProject,
							  IMFRootElement rootElement, IProject[] referencedProjects) {
        // The cast assumes this section is shown only for jump events; any other model type throws
        // ClassCastException here.
        IJumpEvent event = (IJumpEvent) model;
        // The base refresh runs first, so its items are updated before the jump-specific ones
        // below.
        super.refresh(models, event, commonParent, isEditableProject, rootElement,
				referencedProjects);
        // With no common parent (null), the target, back-target and secure items are all disabled;
        // the backward and protected items stay enabled either way.
        boolean isEnabled = commonParent != null;
        backwardItem.refresh(models, event, commonParent, null);
        backwardItem.setEnabled(true);
		fTargetEventPropertyItem.refresh(models, event, commonParent, null);
        // Both landing-event pickers also need event.isForward(): a non-forward event with a
        // parent still gets disabled pickers.
        fTargetEventPropertyItem.setEnabled(isEnabled && event.isForward());
		fBackTargetEventPropertyItem.refresh(models, event, commonParent, null);
        fBackTargetEventPropertyItem.setEnabled(isEnabled && event.isForward());
		homeStatusItem.refresh(models, event, commonParent, null);
		defaultStatusItem.refresh(models, event, commonParent, null);
        landmarkStatusItem.refresh(models, event, commonParent, null);
        protectedItem.refresh(models, event, commonParent, null);
        protectedItem.setEnabled(true);
        secureItem.refresh(models, event, commonParent, null);
        secureItem.setEnabled(isEnabled);
        customURLNameItem.refresh(models, event, commonParent, null);
        
        // Runs after all enabling so it has the last word, but it only ever turns editing off; for
        // an editable project the items keep whatever state refresh gave them.
        if (!isEditableProject) {
			fTargetEventPropertyItem.setEditable(false);
			fBackTargetEventPropertyItem.setEditable(false);
            backwardItem.setEditable(false);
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
		// No model means no command; the callers get null, the same as for a status change that
		// has nowhere to apply.
		if (model == null) {
			return null;
		}

		IJumpEvent jumpEvent = (IJumpEvent) model;
		// For home status, only Boolean.TRUE makes this event the home of its parent reference;
		// false, null or any other value passes null instead. If the event has no parent home
		// reference, no command is built.
		if (homeStatusItem.getAttributeName().equals(attributeName)) {
			IHomeViewElementReference homeViewElementReference = jumpEvent
					.getParentHomeViewElementReference();
			if (homeViewElementReference == null) {
				return null;
			}
			return new ChangeHomeStatusCommand(homeViewElementReference, Boolean.TRUE.equals(value) ? jumpEvent : null, getEditPartViewer());
        }

		// Default status follows the same pattern as home status: TRUE installs this event in the
		// parent default reference, any other value passes null, and a missing reference yields
		// null.
		if (defaultStatusItem.getAttributeName().equals(attributeName)) {
			IDefaultElementReference parentDefaultElementReference = jumpEvent
					.getParentDefaultElementReference();
			if (parentDefaultElementReference == null) {
				return null;
			}
			return new ChangeDefaultStatusCommand(parentDefaultElementReference, Boolean.TRUE.equals(value) ? jumpEvent : null, getEditPartViewer());
		}

		// The landmark command receives only the event and the viewer, not the new value; the
		// parent reference is fetched here only to return null when it is missing.
		if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
			ILandmarkElementsReference landmarkElementsReference = jumpEvent
					.getParentLandmarkElementsReference();
			if (landmarkElementsReference == null) {
				return null;
			}
			return new ChangeLandmarkStatusCommand(jumpEvent, getEditPartViewer());
		}

		// All other attributes go to the base's three-argument getCommand, so isSingleModel is not
		// forwarded.
		return super.getCommand(attributeName, model, value);
	}
}
