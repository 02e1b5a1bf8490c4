/*
 * Builds the mobile mapping tab of domain classes. fillGridComposite overrides a base hook and
 * adds a server domain class picker plus a synchronization policy part. refresh runs the base
 * refresh and then updates both. getCommand gives the policy part the first chance to build a
 * command for an edited property and falls back to the base otherwise. refresh and getCommand cast
 * the model to IDataSynchronizer, so the selected element must be one.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.DomainClassClipboardHandler;
import com.cyderex.ide.model.IDataSynchronizer;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.properties.items.ServerDomainClassPropertyItem;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class DomainClassMappingMobilePropertySection
		extends
		AbstractMappingMobilePropertySection {

	private ServerDomainClassPropertyItem serverDomainClassPropertyItem;

	/**
	 * Created together with the section and shared by fillGridComposite, refresh and getCommand.
	 */
	private final SynchronizationPolicySectionPart synchronizationPolicySectionPart = new SynchronizationPolicySectionPart();

	public DomainClassMappingMobilePropertySection() {
		super(3);
	}

	@Override
	protected void fillGridComposite(Composite gridComposite,
			int externalEditorsCount,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		// The label is taken from DomainClassClipboardHandler.SERVER_CLASS_ID_PROPERTY, and the
		// override treats the edited model itself as the client domain class, so the model must be
		// an IDomainClass.
		serverDomainClassPropertyItem = new ServerDomainClassPropertyItem(
				DomainClassClipboardHandler.SERVER_CLASS_ID_PROPERTY.getLabel(), externalEditorsCount,
				true) {

			@Override
			protected IDomainClass getClientDomainClass(IMFElement model) {
				return (IDomainClass) model;
			}
		};
		serverDomainClassPropertyItem.createControls(gridComposite, this);
		synchronizationPolicySectionPart.createControls(gridComposite,
				externalEditorsCount, true, this);
	}

	@Override
	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {
		// The base refresh runs first, then the picker and the policy part are reloaded.
		super.refresh(models, model, commonParent, isEditableProject,
				rootElement, referencedProjects);
		serverDomainClassPropertyItem.refresh(models, model, commonParent,
				null);
		synchronizationPolicySectionPart.refresh(models,
				(IDataSynchronizer) model, commonParent, isEditableProject,
				rootElement, referencedProjects);
		// Only the picker is locked here; the policy part receives isEditableProject itself.
		if (!isEditableProject) {
			serverDomainClassPropertyItem.setEditable(false);
		}
	}

	@Override
	public Command getCommand(String qname, IMFElement model, Object value,
			boolean isSingleModel) {
		// A non-null command from the policy part wins; null means the part does not handle this
		// property, and the base builds the command.
		Command cmd = synchronizationPolicySectionPart.getCommand(qname,
				(IDataSynchronizer) model, value, getEditPartViewer());
		if (cmd != null) {
			return cmd;
		}
		return super.getCommand(qname, model, value, isSingleModel);
	}

}
