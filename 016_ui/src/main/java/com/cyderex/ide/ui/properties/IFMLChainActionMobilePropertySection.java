/*
 * Adds home status, protected and roles items to the base action section, passing 2 to the base
 * constructor. doRefreshInnerControls reloads the items, enabling the protected flag only when the
 * selection has a common parent and the roles item according to RolesPropertyItem.computeEnabled.
 * getCommand turns home status edits into a ChangeHomeStatusCommand and hands every other
 * attribute to the base class.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IAction;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.ui.commands.ChangeHomeStatusCommand;
import com.cyderex.ide.ui.properties.items.HomeStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.RolesPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class IFMLChainActionMobilePropertySection extends AbstractActionPropertySection {

	private HomeStatusPropertyItem homeStatusItem;

	private NewBooleanPropertyItem protectedItem;

	private RolesPropertyItem rolesItem;

	public IFMLChainActionMobilePropertySection() {
		super(2);
	}
	
	@Override
	protected void appendInnerControls(Composite gridComposite, int externalEditorsCount) {
		homeStatusItem = new HomeStatusPropertyItem(externalEditorsCount);
		homeStatusItem.createControls(gridComposite, this);

		protectedItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.PROTECTED_PROPERTY, externalEditorsCount);
		protectedItem.createControls(gridComposite, this);
		
		rolesItem = new RolesPropertyItem(externalEditorsCount);
		rolesItem.createControls(gridComposite, this);
	}

	@Override
	protected void doRefreshInnerControls(List<IMFElement> models, IAction action, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement,
			IProject[] referencedProjects) {
		boolean isEnabled = commonParent != null;
		if (commonParent != null) {
			// A common parent that is an IGenericPanelLike makes refresh throw
			// IllegalStateException with "Wrong filter!", so such a selection is treated as a
			// filtering error rather than shown.
			Preconditions.checkState(!(commonParent instanceof IGenericPanelLike), "Wrong filter!");
		}
		homeStatusItem.refresh(models, action, commonParent, null);
		protectedItem.refresh(models, action, commonParent, null);
		protectedItem.setEnabled(isEnabled);
		rolesItem.refresh(models, action, commonParent, null);
		rolesItem.setEnabled(RolesPropertyItem.computeEnabled(action));
		if (!isEditableProject) {
			homeStatusItem.setEditable(false);
			protectedItem.setEditable(false);
			rolesItem.setEditable(false);
		}
	}

	@Override
	public Command getCommand(String attributeName, IMFElement model, Object value, boolean isSingleModel) {
		// Unlike the hybrid page section, multi-element selections are not rejected here. A
		// non-null model that is not an IAction throws ClassCastException.
		if (model == null) {
			return null;
		}
		final IAction action = (IAction) model;
		if (homeStatusItem.getAttributeName().equals(attributeName)) {
			IHomeViewElementReference homeViewElementReference = action.getParentHomeViewElementReference();
			if (homeViewElementReference == null) {
				return null;
			}
			// Only Boolean.TRUE names the action as home; false, null or even the string "true"
			// pass null instead. No command is built when the action has no parent home view
			// reference.
			return new ChangeHomeStatusCommand(homeViewElementReference, Boolean.TRUE.equals(value) ? action : null, getEditPartViewer());
		}
		return super.getCommand(attributeName, model, value);
	}
	
}
