/*
 * Builds the web property tab for a domain class and turns edits into model commands.
 * createControls lays out the id, name, super class, duration, derivation and attribute-ordering
 * items. refresh reloads them and disables or locks most of them for system model parts or
 * read-only projects. The duration item shows one combined choice, which getCommand splits back
 * into the duration and volatileScope attributes. Derivation edits are unwrapped and normalised
 * before they reach the inherited command logic.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IBulkSection;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NamePropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.operations.DomainClassClipboardHandler;
import com.cyderex.ide.ui.commands.SetAttributesCommand;
import com.cyderex.ide.ui.properties.items.DerivationPropertyItem;
import com.cyderex.ide.ui.properties.items.OrderingPropertyItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public final class DomainClassWebPropertySection extends
		AbstractWebMLPropertySection implements IBulkSection {

	private IdPropertyItem idItem;
	private NamePropertyItem nameItem;
	private TextFieldPropertyItem superEntityItem;
	private ComboPropertyItem durationItem;
	private DerivationPropertyItem derivationItem;
	private OrderingPropertyItem attributeOrderingItem;

	@Override
	public void createControls(final Composite parent,
			final TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);

		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		// Passed unchanged to every item created below.
		int externalEditorsCount = 2;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new NamePropertyItem(externalEditorsCount);
		nameItem.createControls(gridComposite, this);

		superEntityItem = new TextFieldPropertyItem("superClass",
				"Super Class", true, externalEditorsCount) {

			// Shows the super class name rather than its stored id. The XPath follows the
			// Generalization child's superClass reference through id() to a Class element and
			// reads its name; a null model yields an empty string.
			public String getModelValue(final IMFElement model) {

				if (model == null) {
					return "";
				}

				return model
						.valueOf("id(Generalization/@superClass)/self::Class/@name");
			}

		};
		superEntityItem.createControls(gridComposite, this);
		
		durationItem = new ComboPropertyItem("duration",
				"Duration", externalEditorsCount) {
			
			// Folds two attributes into one combo value. Duration "volatile" with volatileScope
			// "application" shows as "volatileApplication"; any other pair shows duration as
			// stored, so "volatile" with an empty scope stays "volatile".
			public String getModelValue(final IMFElement model) {
				String duration = super.getModelValue(model);
				String volatileScope = model.valueOf("@volatileScope");
				if (duration.equals("volatile") && volatileScope.equals("application")) {
					return "volatileApplication";
				} 
				return duration;			
			}			
		};
		durationItem.createControls(gridComposite, this);
		// "volatileApplication" is never stored as an attribute; it exists only in this combo and
		// is translated by getModelValue above and getCommand below.
		durationItem.setItems(
				new String[]{"persistent", "volatile", "volatileApplication"}, 
				new String[]{"persistent", "volatile (session scope)","volatile (application scope)"}, 
				"persistent", "", "persistent");

		derivationItem = new DerivationPropertyItem("derivationQuery", "Derivation", externalEditorsCount);
		derivationItem.createControls(gridComposite, this);

		attributeOrderingItem = new OrderingPropertyItem(
				DomainClassClipboardHandler.ATTRIBUTE_ORDER.getAttributeName(),
				DomainClassClipboardHandler.ATTRIBUTE_ORDER.getLabel(),
				"Attribute", externalEditorsCount);
		attributeOrderingItem.createControls(gridComposite, this);

	}

	@Override
	protected void refresh(final List<IMFElement> models,
			final IMFElement model, final IMFElement commonParent,
			final boolean isEditableProject,
			final IMFRootElement rootElement, final IProject[] referencedProjects) {

		idItem.refresh(models, model, commonParent, null );
		nameItem.refresh(models, model, commonParent, null);

		// For a system model part, every item except id is disabled; the id item is never disabled
		// or locked here.
		boolean isSystemModelPart = DomainModelHelper
				.isSystemModelPart(model);
		nameItem.setEnabled(!isSystemModelPart);

		superEntityItem.refresh(models, model, commonParent, null);
		superEntityItem.setEnabled(!isSystemModelPart);
		
		durationItem.refresh(models, model, commonParent, null);
		durationItem.setEnabled(!isSystemModelPart);
		
		derivationItem.refresh(models, model, commonParent, null);
		derivationItem.setEnabled(!isSystemModelPart);

		attributeOrderingItem.refresh(models, model, commonParent, null);
		attributeOrderingItem.setEnabled(!isSystemModelPart);

		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			superEntityItem.setReadOnly(true);
			
			durationItem.setEditable(false);	
			derivationItem.setEditable(false);
			attributeOrderingItem.setEditable(false);
		}
	}

	/**
	 * Returns null when no model is given. A duration edit returns its own multi-attribute
	 * command. Derivation and every other property fall through to the inherited command.
	 */
	@Override
	public Command getCommand(final String propertyId, final IMFElement model, Object value, boolean isSingleModel) {
		if (model == null) {
			return null;
		}
		
		// The item delivers an Info object, so the query text is extracted from it. If that text
		// is blank once the query prefix is removed, an empty string is stored instead, so a bare
		// prefix clears the derivation.
		if ("derivationQuery".equals(propertyId)) {
			value = ((DerivationPropertyItem.Info) value)
					.getDerivationQuery();
			if (StringUtils.isBlank(DomainModelHelper.removeQueryPrefix(value
					.toString()))) {
				value = "";
			}
		} else if ("duration".equals(propertyId)) {
			Map<String, String> valueMap  = new HashMap<String, String>();
			// Picking "volatileApplication" writes duration "volatile" with volatileScope
			// "application". Any other choice writes that value and clears volatileScope, so
			// "persistent" gives duration "persistent" and an empty scope.
			if ("volatileApplication".equals(value)) {
				valueMap.put(propertyId, "volatile");
				valueMap.put("volatileScope", "application");
			} else {
				valueMap.put(propertyId, (String)value);
				valueMap.put("volatileScope", "");
			}
			// The check reads the model's state before the command runs, so the storage reset is
			// added only when the class was not volatile before this edit.
			if (!DomainModelHelper.isVolatile(model)) {
				// Reset volatile storage value by default need to be saved
				valueMap.put("volatileStorage", "database");
			}
			// All attributes in the map are set by one command, so duration, scope and storage
			// change together.
			return new SetAttributesCommand(model, valueMap, model.getModelId(), getEditPartViewer());
		}
		return super.getCommand(propertyId, model, value);
	}

}
