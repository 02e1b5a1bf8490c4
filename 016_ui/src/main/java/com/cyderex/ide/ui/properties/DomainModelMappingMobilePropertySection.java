/*
 * Hands the mobile mapping tab of a domain model to a SynchronizationPolicySectionPart, which
 * builds the controls, refreshes them and produces commands. The selected model is cast to
 * IDataSynchronizer before it is passed on.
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

public final class DomainModelMappingMobilePropertySection extends
		AbstractWebMLPropertySection {

	/**
	 * Created with the section and shared by all three methods, so each one works on the same
	 * controls.
	 */
	private final SynchronizationPolicySectionPart synchronizationPolicySectionPart= new SynchronizationPolicySectionPart();
	
	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		final Composite gridComposite = getWidgetHelper()
				.createMainGridComposite(parent);
		
		int externalEditorsCount = 0;
		
		synchronizationPolicySectionPart
		.createControls(gridComposite, externalEditorsCount, true, this );
	
	
	}
	
	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			final IMFRootElement rootElement, final IProject[] referencedProjects) {

		synchronizationPolicySectionPart
				.refresh(models, (IDataSynchronizer) model, commonParent,
						isEditableProject, rootElement, referencedProjects);
	}

	/**
	 * The part gets the first chance. A null result means it did not handle the property, and the
	 * inherited command is used instead.
	 */
	@Override
	public Command getCommand(final String qname, final IMFElement model,
			final Object value, boolean isSingleModel) {
		Command cmd = synchronizationPolicySectionPart.getCommand(qname,
				(IDataSynchronizer) model, value, getEditPartViewer());
		if (cmd != null) {
			return cmd;
		}
		return super.getCommand(qname, model, value, isSingleModel);
	}

}
