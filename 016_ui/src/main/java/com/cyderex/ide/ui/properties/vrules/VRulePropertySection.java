/*
 * Provides the property-sheet section for validation containers, with one cached widget set per
 * container, all stacked inside a single composite. A lookup takes the project from the first
 * selected element's root element and asks VRuleHelper for the container common to the whole
 * selection. It then reuses or builds the matching ValidationRulePropertySet. Refresh updates that
 * set and raises its parent composite to the top of the stack, and the item-list and tooltip
 * lookups go through the same resolution. createControls must run before any set is built, because
 * new sets are created inside the main composite.
 */
package com.cyderex.ide.ui.properties.vrules;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertyItemDescriptionProvider;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.core.VRuleHelper;
import com.cyderex.ide.model.ISubVRulesContainer;
import com.cyderex.ide.ui.properties.WRPropertyDescriptionHelper;
import com.cyderex.ide.ui.properties.WebMLBulkPropertySectionFilter;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;

public final class VRulePropertySection extends MFPropertySection {

	/**
	 * The validation containers working on model objects combination.
	 */
	private Map<IValidationContainer, ValidationRulePropertySet> propertySets = Collections
			.synchronizedMap(new HashMap<IValidationContainer, ValidationRulePropertySet>());
	/**
	 * Holds the widgets of every property set; only the set chosen as the stack's top control is
	 * shown.
	 */
	private Composite mainComposite;
	private StackLayout mainCompositeLayout;
	
	/**
	 * Constructor.
	 */
	public VRulePropertySection() {
		super();
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.MFPropertySection#createControls(org.eclipse.swt.widgets.Composite,
	 *      com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage)
	 */
	@Override
	public final void createControls(Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
		super.createControls(parent, tabbedPropertySheetPage);
		mainComposite = getWidgetFactory().createComposite(parent, SWT.NO_FOCUS);
		// A StackLayout displays only its topControl, so exactly one container's widgets are
		// visible at a time.
		mainCompositeLayout = new StackLayout();
		mainComposite.setLayout(mainCompositeLayout);
	}
	
	/**
	 * Returns the main parent layout composite in which this section create controls.
	 */
	protected final Composite getMainComposite() {
		return mainComposite;
	}

	/**
	 * Refreshes the property set of the common validation container and shows it.
	 */
	protected final void refresh(List<IMFElement> models,
			IMFElement model, IMFElement commonParent,
			boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
		// A null set means an empty selection or no common container; the method then returns and
		// the previously shown set stays on top.
		ValidationRulePropertySet propertySet = getPropertySet(models);
		if (propertySet == null) {
			return;
		}
		propertySet.refresh(models, model, commonParent,isEditableProject);
		// The identity comparison means that selections sharing a container keep the same top
		// control without reassignment.
		if (propertySet.getParentComposite() != mainCompositeLayout.topControl) {
			mainCompositeLayout.topControl = propertySet.getParentComposite();
		}
	}
	
	private ValidationRulePropertySet getPropertySet(List<IMFElement> models) {
		if (models == null || models.isEmpty()) {
			return null;
		}
		// Only the first selected element decides which project is passed to the common-container
		// lookup.
		IProject project = MFPlugin.getDefault().getFile(models.iterator().next().getRootElement()).getProject();
		IValidationContainer validationContainer = VRuleHelper.getCommonValidationContainer(models, project);
		if (validationContainer != null) {
			return getPropertySet(validationContainer);
		}
		return null;
	}

	/**
	 * Lazily creates and caches a set. For example, selecting two rules of the same container
	 * twice returns the same instance, and no widgets are created the second time.
	 */
	private ValidationRulePropertySet getPropertySet(IValidationContainer validationContainer) {
		ValidationRulePropertySet propertySet = propertySets.get(validationContainer);
		if (propertySet == null) {
			propertySet = new ValidationRulePropertySet(validationContainer, getMainComposite(), this);
			propertySets.put(validationContainer, propertySet);
		}
		return propertySet;
	}

	/**
	 * Returns an empty list when the selection is empty or has no common container.
	 */
	public final List<IPropertyItem> getPropertyItems(List<IMFElement> models) {
		ValidationRulePropertySet propertySet = getPropertySet(models);
		if (propertySet == null) {
			return Collections.emptyList();
		}
		return propertySet.getPropertyItems(models);
	}

	/**
	 * Returns tooltip based on validation property description.
	 */
	protected final String getCustomLabelToolTip(
			AbstractMFPropertyItem abstractPropertyItem, List<IMFElement> models) {
		// A null item yields null, while a missing property set yields an empty string.
		String descr = null;
		if (abstractPropertyItem != null) {
			ValidationRulePropertySet typePropertySet = getPropertySet(models);
			if (typePropertySet == null) {
				return "";
			}
			// This is null for the id, name and error-message items, because only per-property
			// items are registered in the set's maps.
			IValidationProperty validationProperty = typePropertySet.getValidationProperty(abstractPropertyItem);
			// The cast exposes getPropertyDescription(IValidationProperty) on the same default
			// instance that getPropertyItemDescriptionProvider returns.
			descr = ((WRPropertyDescriptionHelper) WRPropertyDescriptionHelper
					.getDefault()).getPropertyDescription(validationProperty);
		}
		return descr;
	}

	protected final MFPropertyItemDescriptionProvider getPropertyItemDescriptionProvider() {
		return WRPropertyDescriptionHelper.getDefault();
	}
	
	public Command getCommand(String propertyId, IMFElement model, Object value, boolean isSingleModel) {
		// The cast runs before the null check, so any non-null model must implement
		// ISubVRulesContainer. Commands are produced only for single-model edits, and a
		// multi-selection gets null.
		ISubVRulesContainer vRuleElement = (ISubVRulesContainer) model;
		if (vRuleElement != null && isSingleModel) {
			return super.getCommand(propertyId, vRuleElement, value, isSingleModel);
		}
		return null;
	}

	/**
	 * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertySection#getHelpContextId(com.cyderex.commons.mf.IMFElement)
	 */
	protected String getHelpContextId(IMFElement model) {
		return null;
	}
	
	public final  boolean evaluateEditablePropertySection(IMFElement model, IProject project) {
		// Both the superclass check and the bulk-section filter must accept the model and project.
		boolean value = super.evaluateEditablePropertySection(model, project);
		if (!value) {
			return false;
		}
		return WebMLBulkPropertySectionFilter.evaluateEditablePropertySection(model, project, this);
	}
}
