/*
 * Builds the web-related property rows for a selected action, refreshes them from the current
 * selection, and turns edits of the home, default and landmark rows into commands.
 * appendInnerControls creates every item and stores it in a field. doRefreshInnerControls and
 * getCommand then use those fields without null checks, so they need the controls to exist first.
 * The refresh also asserts that the selection's common parent is not panel-like. getCommand
 * compares the edited attribute name with each status item's name. It builds a command on the
 * action's matching parent reference, or passes the edit on to the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.ILandmarkElementsReference;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.commands.ChangeHomeStatusCommand;
import com.cyderex.ide.ui.commands.ChangeLandmarkStatusCommand;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.HomeStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.LandmarkStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.URLFragmentPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class IFMLChainActionWebPropertySection extends AbstractActionPropertySection {

	/**
	 * Every item field stays null until appendInnerControls runs. Refresh and getCommand
	 * dereference these fields directly.
	 */
	private HomeStatusPropertyItem homeStatusItem;
	private DefaultStatusPropertyItem defaultStatusItem;
	private LandmarkStatusPropertyItem landmarkStatusItem;
	private NewBooleanPropertyItem protectedItem;
	private BooleanInheritingPropertyItem secureItem;
	private TextFieldPropertyItem customURLNameItem;
	private URLFragmentPropertyItem urlFragmentPropertyItem;
	
	public IFMLChainActionWebPropertySection() {
		// Passes 2 to the superclass constructor, as the other action, module and event sections
		// in this package do.
		super(2);
	}
	
	@Override
	protected void appendInnerControls(Composite gridComposite,
			int externalEditorsCount) {
		 // Items are created in this order and all go into the same grid composite, so this order
		 // is also their order on screen. Each item receives the external editor count and this
		 // section.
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

	        // The field's declared type is TextFieldPropertyItem, so only that type's methods are
	        // called on this item.
	        customURLNameItem = new CustomURLNamePropertyItem(externalEditorsCount);
	        customURLNameItem.createControls(gridComposite, this);

			urlFragmentPropertyItem = new URLFragmentPropertyItem(externalEditorsCount);
			urlFragmentPropertyItem.createControls(gridComposite, this);
	}

	@Override
	protected void doRefreshInnerControls(List<IMFElement> models,
			IAction action, IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The protected and secure rows are enabled only when the selection has a common parent.
		// With a null parent they are still refreshed but greyed out.
		final boolean isEnabled = commonParent != null;
        if (commonParent != null) {
            // Guava's checkState throws IllegalStateException with "Wrong filter!" if the parent
            // is panel-like. A null parent skips this check.
            Preconditions.checkState(!(commonParent instanceof IGenericPanelLike), "Wrong filter!");
        }
        // Each item gets the same models, action and parent, with null as the fourth argument.
        homeStatusItem.refresh(models, action, commonParent, null);
        defaultStatusItem.refresh(models, action, commonParent, null);
        landmarkStatusItem.refresh(models, action, commonParent, null);
        protectedItem.refresh(models, action, commonParent, null);
        protectedItem.setEnabled(isEnabled);
        secureItem.refresh(models, action, commonParent, null);
        secureItem.setEnabled(isEnabled);
        customURLNameItem.refresh(models, action, commonParent, null);
		urlFragmentPropertyItem.refresh(models, action, commonParent, null);
        // This only switches items to read-only. Nothing in this method ever calls
        // setEditable(true).
        if (!isEditableProject) {
        	homeStatusItem.setEditable(false);
        	defaultStatusItem.setEditable(false);
        	landmarkStatusItem.setEditable(false);
            protectedItem.setEditable(false);
            secureItem.setEditable(false);
            customURLNameItem.setEditable(false);
			urlFragmentPropertyItem.setEditable(false);
        }
	}
	
	@Override
    public Command getCommand(String attributeName, IMFElement model, Object value, boolean isSingleModel) {
        // A null model produces no command. Any other model is cast to IAction, so a model that is
        // not an action throws ClassCastException.
        if (model == null) {
            return null;
        }
        final IAction action = (IAction)model;

        // Only Boolean.TRUE makes the action the home element; every other value passes null. For
        // example, the String "true" fails Boolean.TRUE.equals and so clears the home status.
        if (homeStatusItem.getAttributeName().equals(attributeName)) {
            IHomeViewElementReference homeViewElementReference = action.getParentHomeViewElementReference();
            if (homeViewElementReference != null) {
                return new ChangeHomeStatusCommand(homeViewElementReference, Boolean.TRUE.equals(value) ? action : null, getEditPartViewer());
            }
            // Without a parent home reference there is nothing to change, so null is returned and
            // no command is built.
            return null;
        }
        if (defaultStatusItem.getAttributeName().equals(attributeName)) {
            IDefaultElementReference parentDefaultElementReference = action.getParentDefaultElementReference();
            if (parentDefaultElementReference != null) {
                return new ChangeDefaultStatusCommand(parentDefaultElementReference, Boolean.TRUE.equals(value) ? action : null, getEditPartViewer());
            }
            return null;
        }
        // The new value is not read for the landmark row. The command receives only the action and
        // the viewer, and is built only when a parent landmark reference exists.
        if (landmarkStatusItem.getAttributeName().equals(attributeName)) {
            ILandmarkElementsReference landmarkElementsReference = action.getParentLandmarkElementsReference();
            if (landmarkElementsReference != null) {
                return new ChangeLandmarkStatusCommand(action, getEditPartViewer());
            }
            return null;
        }
	
        // Other attributes go to the three-argument superclass overload, so isSingleModel is not
        // passed on.
        return super.getCommand(attributeName, model, value);
    }

	
}
