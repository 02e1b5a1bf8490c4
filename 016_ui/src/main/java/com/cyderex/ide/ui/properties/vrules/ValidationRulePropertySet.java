/*
 * Builds and refreshes the widgets for one validation container. Construction creates an id item,
 * then a name item unless the container is an IConditionalExpression. Next comes one item per
 * container property from VRulePropertyItemFactory, and last an error-message item only for an
 * IValidationRule, all with one shared external-editors count. Per-property items are kept in two
 * maps so callers can go from property to item and back. On refresh every item is updated from the
 * selection, each property item is enabled or disabled by its optional Groovy condition, and items
 * become read-only when the project is not editable. getPropertyItems returns the items in
 * creation order.
 */
package com.cyderex.ide.ui.properties.vrules;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.IPluginPropertyItemActivator;
import com.cyderex.commons.mf.ui.properties.IPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.transform.groovy.GroovyHelper;
import com.cyderex.ide.components.core.model.validation.IConditionalExpression;
import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationProperty;
import com.cyderex.ide.components.core.model.validation.IValidationRule;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.Script;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ObjectUtils;
import org.codehaus.groovy.runtime.InvokerHelper;
import org.eclipse.swt.widgets.Composite;

public final class ValidationRulePropertySet {

	/**
	 * The associated {@link IValidationContainer} for this property set.
	 */
	private final IValidationContainer validationContainer;

	/**
	 * The main composite widget of this validation container.
	 */
	private final Composite composite;
	
	/**
	 * The parent of the composite widget containing property item widgets.
	 */
	private final Composite parentComposite;

	/**
	 * Validation property set is always contained in a
	 * {@link VRulePropertySection}.
	 */
	private final VRulePropertySection propSection;

	/**
	 * All subclasses should register the controls for a particular property
	 * using the following method
	 * {@link #registerPropertyItem(IValidationProperty, AbstractMFPropertyItem)}
	 */
	private final Map<IValidationProperty, AbstractMFPropertyItem> propItems = Maps
			.newHashMap();

	/**
	 * Inverse mapping from each registered property item to its validation property.
	 */
	private final Map<AbstractMFPropertyItem, IValidationProperty> propItemsInv = Maps
			.newHashMap();

	/**
	 * Always created in the constructor, so refresh and getPropertyItems use it without a null
	 * check.
	 */
	private IdPropertyItem idItem;

	/**
	 * Stays null when the container is an IConditionalExpression.
	 */
	private NamePropertyItem nameItem;

	/**
	 * Stays null unless the container is an IValidationRule.
	 */
	private TextFieldPropertyItem errorMessageItem;

	/**
	 * Constructor.
	 * 
	 * @param validationContainer
	 * @param parent
	 * @param propSection
	 */
	public ValidationRulePropertySet(
			IValidationContainer validationContainer, Composite parent,
			VRulePropertySection propSection) {
		this.validationContainer = validationContainer;
		// The grid composite is created inside the given parent, and its actual parent is then
		// kept as the control that the section puts on top of its stack.
		this.composite = propSection.getWidgetHelper().createMainGridComposite(parent);
		this.parentComposite = composite.getParent();
		this.propSection = propSection;
		// Controls are built eagerly here, and this creation order is the display order.
		createPropertyControls();
	}

	/**
	 * Creates the id property item, whose text is prefixed by the normalized
	 * label of the validation container.
	 */
	protected final IdPropertyItem createIdPropertyItem(
			int externalEditorsCount) {
		return new IdPropertyItem(externalEditorsCount) {
			@Override
			public void refresh(List<IMFElement> models, IMFElement model,
					IMFElement commonParent, Object data) {
				super.refresh(models, model, commonParent, data);
				// The text is read after super.refresh, so the prefix is applied to freshly
				// computed text on every refresh rather than accumulating. A container labelled
				// "Mandatory" with id text "r1" shows "Mandatory r1".
				String text = getText();
				IValidationContainer validationRule = ValidationRulePropertySet.this.getValidationContainer();
				// With no container the id text is shown without a prefix.
				if (validationRule != null) {
					setText(validationRule.getNormalizedLabel() + " " + text);
				}
			}
		};
	}

	protected final IValidationContainer getValidationContainer() {
		return validationContainer;
	}
	
	protected final Composite getComposite() {
		return composite;
	}
	
	protected final Composite getParentComposite() {
		return parentComposite;
	}

	protected final VRulePropertySection getPropertySection() {
		return propSection;
	}

	/**
	 * This method creates controls for all the existing validation properties.
	 * 
	 * @param externalEditorsCount
	 */
	protected final void createPropertyControls(int externalEditorsCount) {
		// With no container no per-property items exist, though the id and name items are still
		// created.
		if (getValidationContainer() == null) {
			return;
		}
		for (IValidationProperty prop : getValidationContainer()
				.getPropertyList()) {
			AbstractMFPropertyItem propItem = VRulePropertyItemFactory
					.createPropertyItem(prop, externalEditorsCount);
			// Items that are not activators are always accepted, while activators are accepted
			// only if canBeActivatedOn returns true. A null from the factory passes this test
			// because null is not an instance of anything.
			if (!(propItem instanceof IPluginPropertyItemActivator)
					|| ((IPluginPropertyItemActivator) propItem)
							.canBeActivatedOn(getPropertySection())) {
				// This check is what actually skips properties for which the factory returned no
				// item.
				if (propItem != null) {
					propItem.createControls(getComposite(),
							getPropertySection());
					// Only registered items are later refreshed and listed by this set.
					registerPropertyItem(prop, propItem);
				}
			}
		}
	}

	protected final void registerPropertyItem(IValidationProperty prop,
			AbstractMFPropertyItem propItem) {
		// Both maps are written together so the forward and inverse lookups describe the same
		// pairs.
		propItems.put(prop, propItem);
		propItemsInv.put(propItem, prop);
	}

	public final AbstractMFPropertyItem getValidationPropertyItem(
			IValidationProperty property) {
		return propItems.get(property);
	}

	public final IValidationProperty getValidationProperty(
			AbstractMFPropertyItem propItem) {
		return propItemsInv.get(propItem);
	}

	/**
	 * Create all the controls for the validation property set.
	 */
	private void createPropertyControls() {
		// Computed once from the container and passed to every item, so all of them are created
		// with the same value.
		int externalEditorsCount = VRulePropertyItemFactory
				.getMaxExternalEditorsCount(getValidationContainer());

		idItem = createIdPropertyItem(externalEditorsCount);
		idItem.createControls(getComposite(), getPropertySection());

		if (!(getValidationContainer() instanceof IConditionalExpression)) {
			nameItem = new NamePropertyItem(externalEditorsCount);
			nameItem.createControls(getComposite(),
					getPropertySection());
		}

		createPropertyControls(externalEditorsCount);

		// IValidationRule has an error message text area
		if (getValidationContainer() instanceof IValidationRule) {
			errorMessageItem = new TextFieldPropertyItem(
					"errorMessage", "Error Message",
					false, externalEditorsCount);
			errorMessageItem.createControls(getComposite(),
					getPropertySection());
		}
	}

	/**
	 * Refresh the property set using the new selection model objects.
	 * 
	 * @param models
	 * @param model
	 * @param commonParent
	 * @param isEditableProject
	 */
	public void refresh(
			List<IMFElement> models, IMFElement model,
			IMFElement commonParent,
			boolean isEditableProject) {
		// The id item is refreshed first; its override adds the container label to the new text.
		idItem.refresh(models, model, commonParent, null);

		if (nameItem != null) {
			nameItem.refresh(models, model, commonParent, null);
			// Read-only is applied only for non-editable projects; this method never sets it back
			// to false.
			if (!isEditableProject) {
				nameItem.setReadOnly(true);
			}
		}

		if(errorMessageItem != null) {
			errorMessageItem.refresh(models, model, commonParent, null);
			if (!isEditableProject) {
				errorMessageItem.setReadOnly(true);
			}
		}

		refreshVRuleProperties(models, model, commonParent, isEditableProject);
	}
	
	/**
	 * Refresh the validation rule specific properties
	 */
	private final void refreshVRuleProperties(
			List<IMFElement> models, IMFElement model,
			IMFElement commonParent,
			boolean isEditableProject) {
		if (getValidationContainer() == null) {
			return;
		}
		for (IValidationProperty prop : getValidationContainer()
				.getPropertyList()) {
			AbstractMFPropertyItem propItem = getValidationPropertyItem(prop);
			if (propItem != null) {
				// The item is enabled before refresh so it refreshes in an enabled state. It is
				// enabled again after refresh so that the condition check below starts from
				// enabled, whatever refresh changed.
				propItem.setEnabled(true);
				propItem.refresh(models, model, commonParent,
						null);
				// ensure fields are enabled
				propItem.setEnabled(true);
				// A false condition, a condition returning Boolean false, or a null model disables
				// the item.
				if (!isValidationPropertyEnabled(prop, model)) {
					propItem.setEnabled(false);
				}

				if (!isEditableProject) {
					// Text fields are locked through setReadOnly, and every other item through
					// setEditable(false).
					if ((Object) propItem instanceof TextFieldPropertyItem) {
						((TextFieldPropertyItem) (Object) propItem).setReadOnly(true);
					} else {
						propItem.setEditable(false);
					}
				}
			}
		}
	}

	private static final boolean isValidationPropertyEnabled(IValidationProperty prop,
			IMFElement model) {
		// A null model has no element to evaluate against, so the property counts as disabled.
		if (model == null) {
			return false;
		}
		String isEnabledScriptText = prop.getEnabledConditionText();
		if (Strings.isNullOrEmpty(isEnabledScriptText)) {
			// no condition are specified -> property is enabled
			return true;
		}
		try {
			// The condition text is looked up or compiled through the shared Groovy registry and
			// class loader.
			Class<?> script = GroovyHelper.REGISTRY
					.getGroovyScript(isEnabledScriptText,
							GroovyHelper.CLASS_LOADER, null).getScriptClass();
			Binding binding = new Binding();
			// Scripts see the selected element's DOM node as "element", which requires the model
			// to be an MFElement.
			binding.setVariable("element", ((MFElement) model).getDOMElement());
			// getById converts its argument with ObjectUtils.toString, which turns null into an
			// empty string, and resolves it through model.getElementById.
			binding.setVariable("getById", new Closure(script) {
				public Object doCall(Object obj) {
					return model.getElementById(ObjectUtils.toString(obj));
				}
			});
			Script scriptObject = InvokerHelper.createScript(script, binding);
			Object result = scriptObject.run();
			// Any non-Boolean result counts as enabled; for example, a script ending in a string
			// or null leaves the property enabled.
			if (!(result instanceof Boolean)) {
				return true;
			}
			return (Boolean)result; 
		} catch (Throwable e) {
			return true;
		}
	}

	/**
	 * Returns the property items of this set in display order.
	 */
	public List<IPropertyItem> getPropertyItems(
			List<IMFElement> models) {
		List<IPropertyItem> propItems = new ArrayList<IPropertyItem>();
		((List) propItems).add((Object) idItem);
		if (nameItem != null) {
			((List) propItems).add((Object) nameItem);
		}
		// Properties are listed in the container's property-list order.
		if (getValidationContainer() != null) {
			for (IValidationProperty prop : getValidationContainer()
					.getPropertyList()) {
				// Properties with no registered item are skipped, such as those where the factory
				// returned null or the activator declined.
				IPropertyItem propItem = getValidationPropertyItem(prop);
				if (propItem != null) {
					propItems.add(propItem);
				}
			}
		}
		if (errorMessageItem != null) {
			((List) propItems).add((Object) errorMessageItem);
		}
		return propItems;
	}		
}
