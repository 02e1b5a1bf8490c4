/*
 * Builds the property section for input ports of chain components, adding home status, default
 * status and custom URL name items after the port definition reference items the superclass
 * creates. Ticking the home or default box does not set an attribute on the port. Instead
 * getCommand turns the change into a command on the port's parent home view or default element
 * reference, which points that reference at this port or clears it. refresh runs the superclass
 * refresh first and then the three added items.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IDefaultElementReference;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IHomeViewElementReference;
import com.cyderex.ide.model.IInputPort;
import com.cyderex.ide.ui.commands.ChangeDefaultStatusCommand;
import com.cyderex.ide.ui.commands.ChangeHomeStatusCommand;
import com.cyderex.ide.ui.properties.items.AbstractPortDefinitionReferencePropertyItem;
import com.cyderex.ide.ui.properties.items.DefaultStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.HomeStatusPropertyItem;
import com.cyderex.ide.ui.properties.items.InputPortDefinitionReferencePropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

/**
 * Properties section for the {@link IInputPort}s of chain components.<br>
 * Specific controls are the home status, the default status and the custom
 * URL name.
 * 
 * @see IInputPort
 * 
 */
public final class ChainInputPortPropertySection extends AbstractPortDefinitionReferencePropertySection<IInputPort> {

	private HomeStatusPropertyItem homeStatusItem;
	private DefaultStatusPropertyItem defaultStatusItem;
	private TextFieldPropertyItem customURLNameItem;

	public ChainInputPortPropertySection() {
		super(1);
	}

	@Override
	AbstractPortDefinitionReferencePropertyItem<?, IInputPort> createPortDefinitionReferencePropertyItem(
			int externalEditorsCount) {
		// Supplies the superclass with the input-port form of the port definition reference item.
		return new InputPortDefinitionReferencePropertyItem(externalEditorsCount);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite, int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// Superclass items are created first, so the three extra items appear beneath them on the
		// grid.
		super.fillGridComposite(gridComposite, externalEditorsCount, aTabbedPropertySheetPage);
		this.homeStatusItem = new HomeStatusPropertyItem(externalEditorsCount);
		homeStatusItem.createControls(gridComposite, this);

		this.defaultStatusItem = new DefaultStatusPropertyItem(externalEditorsCount);
		this.defaultStatusItem.createControls(gridComposite, this);

        customURLNameItem = new CustomURLNamePropertyItem(externalEditorsCount);
        customURLNameItem.createControls(gridComposite, this);

    }

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		super.refresh(models, model, commonParent, isEditableProject, rootElement, referencedProjects);
		if (commonParent != null) {
			// A common parent that is an IGenericPanelLike means the section was offered by the
			// wrong filter, and checkState throws IllegalStateException with "Wrong filter!"; a
			// null common parent skips the check.
			Preconditions.checkState(!(commonParent instanceof IGenericPanelLike), "Wrong filter!");
		}
		homeStatusItem.refresh(models, model, commonParent, null);
		defaultStatusItem.refresh(models, model, commonParent, null);
		customURLNameItem.refresh(models, model, commonParent, null);
		if (!isEditableProject) {
			homeStatusItem.setEditable(false);
			defaultStatusItem.setEditable(false);
            customURLNameItem.setEditable(false);
		}
	}

	@Override
	public Command getCommand(String attributeName, IMFElement model, Object value, boolean isSingleModel) {
		// No model, no command.
		if (model == null) {
			return null;
		}
		IInputPort inputPort = (IInputPort) model;
		if (homeStatusItem.getAttributeName().equals(attributeName)) {
			IHomeViewElementReference homeViewElementReference = inputPort.getParentHomeViewElementReference();
			// A port without a parent home view element reference cannot change home status, so no
			// command is built.
			if (homeViewElementReference == null) {
				return null;
			}
			// Only Boolean.TRUE passes the port; any other value, including the string "true",
			// passes null and clears the home reference.
			return new ChangeHomeStatusCommand(homeViewElementReference,
					Boolean.TRUE.equals(value) ? inputPort : null, getEditPartViewer());
		} else if (defaultStatusItem.getAttributeName().equals(attributeName)) {
			IDefaultElementReference parentDefaultElementReference = inputPort.getParentDefaultElementReference();
			if (parentDefaultElementReference == null) {
				return null;
			}
			// Same rule for default status on the parent default element reference: the port when
			// value is Boolean.TRUE, otherwise null.
			return new ChangeDefaultStatusCommand(parentDefaultElementReference,
					Boolean.TRUE.equals(value) ? inputPort : null, getEditPartViewer());
		}
		// Other attributes go to the superclass's three-argument getCommand; isSingleModel is not
		// passed on.
		return super.getCommand(attributeName, model, value);
	}
}
