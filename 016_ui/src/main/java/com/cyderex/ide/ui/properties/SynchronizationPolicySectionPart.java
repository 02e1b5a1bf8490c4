/*
 * Builds and refreshes four property editors for a data synchronizer's policy: manual, on-reopen
 * and periodic flags plus a synchronization interval. createControls must run first, and only
 * once, because refresh and getCommand dereference the item fields it fills. refresh reloads each
 * item from the synchronizer and enables the items in a cascade. getCommand keeps the on-reopen
 * and periodic flags mutually exclusive.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand;
import com.cyderex.commons.mf.ui.commands.SetAttributesBulkCommand.ChangeInfo;
import com.cyderex.commons.mf.ui.properties.IPropertyValidator;
import com.cyderex.commons.mf.ui.properties.IntegerPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.model.IDataSynchronizer;

import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.EditPartViewer;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

final class SynchronizationPolicySectionPart {

	private NewBooleanPropertyItem manualItem;
	private NewBooleanPropertyItem onReopenItem;
	private NewBooleanPropertyItem periodicallyItem;
	private IntegerPropertyItem intervalItem;

	public void createControls(Composite gridComposite, int externalEditorsCount, boolean withSeparator, MFPropertySection propSection) {
		// A second call fails with IllegalStateException; intervalItem is not part of this check.
		Preconditions.checkState(manualItem == null && onReopenItem == null && periodicallyItem == null);
		if (withSeparator) {
			new SeparatorPropertyItem("Synchronization Policy").createControls(gridComposite, propSection);
		}
		manualItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.DATA_SYNC_MANUAL_PROPERTY, externalEditorsCount);
		manualItem.createControls(gridComposite, propSection);
		onReopenItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.DATA_SYNC_ON_REOPEN_PROPERTY, externalEditorsCount);
		onReopenItem.createControls(gridComposite, propSection);
		periodicallyItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.DATA_SYNC_PERIODICALLY_PROPERTY, externalEditorsCount);
		periodicallyItem.createControls(gridComposite, propSection);
		intervalItem = new IntegerPropertyItem(AbstractWebMLElementClipboardHandler.DATA_SYNC_INTERVAL_PROPERTY, false, externalEditorsCount);
		intervalItem.createControls(gridComposite, propSection);
		// The validator accepts any value when there is no model or when the manual attribute is
		// "true" in any case. Otherwise it rejects an empty string as the interval only if the
		// periodic attribute is exactly "true". Example: manual "false", periodic "true", value ""
		// gives "Missing " plus the interval label, while periodic "TRUE" gives null. A null value
		// is not a String, so it passes.
		intervalItem.setPropertyValidator(new IPropertyValidator() {
			
			@Override
			public String validate(List<IMFElement> models, IMFElement model, Object commonValue) {
				if (model == null) {
					return null;
				}
				// The lookup key is "@" followed by the attribute name, the same form refresh
				// uses.
				boolean isManual = "true".equalsIgnoreCase(model.valueOf(new StringBuilder(String.valueOf('@')).append(AbstractWebMLElementClipboardHandler.DATA_SYNC_MANUAL_PROPERTY.getAttributeName()).toString()));
				if (isManual) {
					return null;
				}
				// interval is mandatory if periodically is 'true'
				if (commonValue instanceof String && Strings.isNullOrEmpty((String) commonValue) && "true".equals(model.valueOf(new StringBuilder(String.valueOf('@')).append(periodicallyItem.getAttributeName()).toString()))) {
					return new StringBuilder("Missing ").append(intervalItem.getLabelText()).toString();
				}
				return null;
			}
		});
	}

	public void refresh(List<IMFElement> models, IDataSynchronizer dataSynchronizer, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// A missing synchronizer, or one whose id is "MUser", gets every item disabled.
		boolean isAppUser = dataSynchronizer!=null && "MUser".equals(dataSynchronizer.valueOf("@id"));
		manualItem.refresh(models, dataSynchronizer, commonParent, null);
		manualItem.setEnabled(dataSynchronizer!=null && !isAppUser);
		// isManual is read from the stored attribute, not from the checkbox, so it reflects the
		// model as of this refresh.
		boolean isManual = dataSynchronizer != null && "true".equalsIgnoreCase(dataSynchronizer.valueOf(new StringBuilder(String.valueOf('@')).append(AbstractWebMLElementClipboardHandler.DATA_SYNC_MANUAL_PROPERTY.getAttributeName()).toString()));
		onReopenItem.refresh(models, dataSynchronizer, commonParent, null);
		onReopenItem.setEnabled(dataSynchronizer!=null && !isAppUser && !isManual);
		periodicallyItem.refresh(models, dataSynchronizer, commonParent, null);
		periodicallyItem.setEnabled(dataSynchronizer!=null && !isAppUser && !isManual);
		intervalItem.refresh(models, dataSynchronizer, commonParent, null);
		// The interval is enabled only if on-reopen or periodic is exactly "true". Example: manual
		// false and periodic "true" enables it, while both attributes absent disables it.
		boolean supportInterval = dataSynchronizer != null && ("true".equals(dataSynchronizer.valueOf(new StringBuilder(String.valueOf('@')).append(onReopenItem.getAttributeName()).toString())) || "true".equals(dataSynchronizer.valueOf(new StringBuilder(String.valueOf('@')).append(periodicallyItem.getAttributeName()).toString())));
		intervalItem.setEnabled(dataSynchronizer!=null && !isAppUser && !isManual && supportInterval);
		// Read-only mode is applied on top of the enabled state computed above.
		if (!isEditableProject) {
			manualItem.setEditable(false);
			onReopenItem.setEditable(false);
			periodicallyItem.setEditable(false);
			intervalItem.setEditable(false);
		}
	}

	/**
	 * Returns a bulk command only for the on-reopen or periodic attribute; any other name,
	 * including manual and interval, yields null.
	 */
	public Command getCommand(String attributeName, IDataSynchronizer model, Object value, EditPartViewer editPartViewer) {
		if (onReopenItem.getAttributeName().equals(attributeName)) {
			// Only Boolean.TRUE stores "true", and false or any other value stores null. The other
			// trigger is always set to null, so checking on-reopen gives on-reopen "true" and
			// periodic null, and unchecking it clears both.
			Collection<ChangeInfo> changeInfo = Lists.newArrayList(
					new ChangeInfo(model, attributeName, Boolean.TRUE.equals(value) ? "true" : null), new ChangeInfo(model, periodicallyItem.getAttributeName(), null));
			return new SetAttributesBulkCommand(model, changeInfo, editPartViewer);
		}
		if (periodicallyItem.getAttributeName().equals(attributeName)) {
			// Mirror of the on-reopen case with the two flags swapped.
			Collection<ChangeInfo> changeInfo = Lists.newArrayList(
					new ChangeInfo(model, attributeName, Boolean.TRUE.equals(value) ? "true" : null), new ChangeInfo(model, onReopenItem.getAttributeName(), null));
			return new SetAttributesBulkCommand(model, changeInfo, editPartViewer);
		}
		return null;
	}

}
