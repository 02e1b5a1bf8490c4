/*
 * Edits a variable element: its id, name, type, page component, parameter and value.
 * createControls builds each item once and sets up the type combo's choices and error icons.
 * refresh uses those items to load the selection and makes them read-only for non-editable
 * projects. On each refresh the name item checks that the name is a valid Java identifier and
 * shows an error otherwise. getCommand acts only on a single non-null model: a Command value is
 * returned as is, other values go through the base command, and otherwise null is returned.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.ui.properties.items.VariableComponentPropertyItem;
import com.cyderex.ide.ui.properties.items.VariableParameterPropertyItem;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.swt.widgets.Composite;

public class VariablePropertySection extends AbstractWebMLPropertySection {

	private IdPropertyItem idItem;
	private TextFieldPropertyItem nameItem;
	private VariableComponentPropertyItem pageComponentIdItem;
	private VariableParameterPropertyItem parameterItem;
	private TextFieldPropertyItem valueItem;
	private ComboPropertyItem typeItem;

	@Override
	public void createControls(Composite parent,
			TabbedPropertySheetPage aTabbedPropertySheetPage) {
		super.createControls(parent, aTabbedPropertySheetPage);
		Composite gridComposite = getWidgetHelper().createMainGridComposite(
				parent);

		int externalEditorsCount = 2;

		idItem = new IdPropertyItem(externalEditorsCount);
		idItem.createControls(gridComposite, this);

		nameItem = new TextFieldPropertyItem("name", "Name", false,
				externalEditorsCount) {
			// Blank names fail. Otherwise the first character must be a Java identifier start and
			// each later one an identifier part, so "count1" passes while "1count" and "my-var"
			// fail; '$' and '_' are allowed anywhere.
			private boolean isValidName(final String varName) {
				if (StringUtils.isBlank(varName)) {
					return false;
				}
				if (!Character.isJavaIdentifierStart(varName.charAt(0))) {
					return false;
				}
				for (int i = 1; i < varName.length(); i++) {
					char c = varName.charAt(i);
					if (!Character.isJavaIdentifierPart(c)) {
						return false;
					}
				}
				return true;
			}

			@Override
			public void refresh(List<IMFElement> models, IMFElement model,
					IMFElement commonParent, Object data) {
				super.refresh(models, model, commonParent, data);
				String errMsg = null;
				// The attribute is read as '@' plus the attribute name, here "@name". With no
				// model the name counts as empty, and no error is produced.
				final String varName = model != null ? model.valueOf('@'
						+ getAttributeName()) : "";
				if (model != null && !isValidName(varName)) {
					errMsg = new StringBuilder("The variable name '")
							.append(varName).append(
									"' is not a valid Java/Groovy identifier")
							.toString();
				}
				// Called on every refresh, so a null message is passed whenever the name is valid.
				setErrorStatus(errMsg);
			}
		};
		nameItem.createControls(gridComposite, this);

		typeItem = new ComboPropertyItem("type", "Type", externalEditorsCount,
				true);

		typeItem.createControls(gridComposite, this);
		typeItem.setItems(GeneralPropertyHelper.getVariablesTypes(), "string",
				"", "");
		registerDefaultErrorIcons(typeItem, "Invalid type", "");
		// The inherited-empty state shows the same error overlay and "Invalid type" tooltip as the
		// default error icons.
		typeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY,
				MFImages.get(MFImages.Key.ERROR_OVR));
		typeItem.registerIconToolTipText(
				ComboPropertyItem.Status.INHERITED_EMPTY, "Invalid type");

		pageComponentIdItem = new VariableComponentPropertyItem(
				externalEditorsCount);
		pageComponentIdItem.createControls(gridComposite, this);

		parameterItem = new VariableParameterPropertyItem(externalEditorsCount);
		parameterItem.createControls(gridComposite, this);

		valueItem = new TextFieldPropertyItem("value", "Value", false,
				externalEditorsCount);
		valueItem.createControls(gridComposite, this);
	}

	protected void refresh(List<IMFElement> models, IMFElement model,
			IMFElement commonParent, boolean isEditableProject,
			IMFRootElement rootElement, IProject[] referencedProjects) {

		idItem.refresh(models, model, commonParent, null);

		nameItem.refresh(models, model, commonParent, null);

		// Unlike the other items, the combo is filled straight from the @type attribute;
		// defaultString turns a missing value into empty text.
		typeItem.setText(StringUtils.defaultString(model.valueOf("@type")));

		pageComponentIdItem.refresh(models, model, commonParent, null);
		pageComponentIdItem.setEnabled(true);

		parameterItem.refresh(models, model, commonParent, null);
		parameterItem.setEnabled(true);

		valueItem.refresh(models, model, commonParent, null);

		// Name and value become read-only, while the remaining items are marked non-editable.
		if (!isEditableProject) {
			nameItem.setReadOnly(true);
			pageComponentIdItem.setEditable(false);
			parameterItem.setEditable(false);
			valueItem.setReadOnly(true);

			typeItem.setEditable(false);
		}
	}

	@Override
	public Command getCommand(String propertyId, IMFElement model, Object value,
			boolean isSingleModel) {
		if (model != null && isSingleModel) {
			if (value instanceof Command) {
				return (Command) value;
			} else {
				// Non-command values go to the three-argument base getCommand.
				return super.getCommand(propertyId, model, value);
			}
		}
		return null;
	}
}
