/*
 * A mobile mapping property section for packages that delegates its controls, refresh and command
 * creation to a SynchronizationPolicySectionPart. The model is cast to IDataSynchronizer in
 * refresh and getCommand, so a selected model must implement it. getCommand prefers the part's
 * command and falls back to the superclass only when the part returns null.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.model.IDataSynchronizer;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class PackageMappingMobilePropertySection extends AbstractWebMLPropertySection {

	/**
	 * Created with the section, so it exists before createControls and refresh call it.
	 */
	private final SynchronizationPolicySectionPart synchronizationPolicySectionPart = new SynchronizationPolicySectionPart();
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
		
		final int externalEditorsCount = 0;
		synchronizationPolicySectionPart.createControls(gridComposite, externalEditorsCount, true, this);
	}
	
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The cast fails for a non-null model that is not an IDataSynchronizer; a null model
		// passes through unchanged.
		synchronizationPolicySectionPart.refresh(models, (IDataSynchronizer)model, commonParent, isEditableProject, rootElement, referencedProjects);
	}

	@Override
	public Command getCommand(String qname, IMFElement model, Object value,
			boolean isSingleModel) {
		Command cmd = synchronizationPolicySectionPart.getCommand(qname, (IDataSynchronizer) model, value, getEditPartViewer());
		// A null command means the part does not handle this property, so the generic handling
		// applies.
		if(cmd != null) {
			return cmd;
		}
		return super.getCommand(qname, model, value, isSingleModel);
	}
	
}
