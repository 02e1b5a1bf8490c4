/*
 * Lays out property rows for a data flow: id, name, source anchor, target anchor and a binding
 * row, then lets a subclass add and refresh its own rows. createControls builds the fixed rows in
 * that order in one grid, then calls createInnerControls with the same grid and editor count.
 * refresh passes the same selection to each fixed row, applies the project's editability, and then
 * calls refreshInnerControls with the model cast to IDataFlow. getCommand turns an edit of the
 * automaticCoupling property into an UpdateLinkCouplingCommand and hands every other property to
 * the superclass.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IDataFlow;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.ui.commands.UpdateLinkCouplingCommand;
import com.cyderex.ide.ui.properties.items.CouplingPropertyItem;
import com.cyderex.ide.ui.properties.items.SourceAnchorElementPropertyItem;
import com.cyderex.ide.ui.properties.items.TargetAnchorElementPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

abstract class AbstractDataFlowPropertySection extends
		AbstractWebMLPropertySection {

	private IdPropertyItem idItem;

	private TextFieldPropertyItem nameItem;

	private CouplingPropertyItem couplingItem;

	private SourceAnchorElementPropertyItem sourceItem;

	private TargetAnchorElementPropertyItem targetItem;

	@Override
	public final void createControls(Composite parent,
		TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
			parent);

		// One external editor per row, used by all five fixed rows and handed on to the subclass
		// rows.
		int externalEditorsCount = 1;
		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
			externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		sourceItem = new SourceAnchorElementPropertyItem(externalEditorsCount);
		sourceItem.createControls(gridComposite, this);

		targetItem = new TargetAnchorElementPropertyItem(externalEditorsCount);
		targetItem.createControls(gridComposite, this);

		couplingItem = new CouplingPropertyItem("Binding", externalEditorsCount);
		couplingItem.createControls(gridComposite, this);

		// Subclass rows are placed after the binding row in the same grid.
		createInnerControls(gridComposite, externalEditorsCount);
	}

	protected abstract void createInnerControls(Composite parent,
		int externalEditorsCount);

	protected final void refresh(List<IMFElement> models, IMFElement model,
		IMFElement commonParent, boolean isEditableProject,
		IMFRootElement rootElement, IProject[] referencedProjects) {
		// Assumes the selected element is an IDataFlow; any other type throws ClassCastException
		// before any row is refreshed.
		IDataFlow flow = (IDataFlow) model;
		idItem.refresh(models, model, commonParent, null);
		nameItem.refresh(models, model, commonParent, null);
		sourceItem.refresh(models, model, commonParent, null);
		targetItem.refresh(models, model, commonParent, null);
		couplingItem.refresh(models, flow, commonParent, null);

		// Items follow the editability of the current project on every refresh.
		nameItem.setReadOnly(!isEditableProject);
		// The name row takes the inverse flag through setReadOnly, while the binding row takes the
		// flag directly through setEditable.
		couplingItem.setEditable(isEditableProject);
		refreshInnerControls(models, flow, commonParent, isEditableProject,
			rootElement, referencedProjects);
	}

	protected abstract void refreshInnerControls(List<IMFElement> models,
		IDataFlow flow, IMFElement commonParent, boolean isEditableProject,
		IMFRootElement rootElement, IProject[] referencedProjects);

	@Override
	public Command getCommand(String propertyId, IMFElement model,
		Object value, boolean isSingleModel) {
		// A null model or a multi-element selection yields no command from this section, so
		// automaticCoupling is never applied to several elements at once here.
		if (model == null || !isSingleModel) {
			return null;
		}
		// This cast is narrower than the IDataFlow cast in refresh: a data flow that is not an
		// IParameterFlow throws here even when the property is not automaticCoupling.
		IParameterFlow flow = (IParameterFlow) model;
		if (propertyId.equals("automaticCoupling")) {
			// Boolean.TRUE.equals maps null or any non-Boolean value to false, so only an actual
			// true turns automatic binding on.
			return new UpdateLinkCouplingCommand(flow,
				new UpdateLinkCouplingCommand.ParameterBindingGroupInfo(
					Boolean.TRUE.equals(value)));
		} else {
			// Falls back to the superclass's three-argument getCommand, which does not receive the
			// isSingleModel flag.
			return super.getCommand(propertyId, flow, value);
		}
	}
}
