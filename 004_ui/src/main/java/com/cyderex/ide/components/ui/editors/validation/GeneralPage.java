/*
 * General page of the validation rule editor: one titled section in a single-column layout, with a
 * caption and a value in each of its two columns. Name and type are shown as labels bound to
 * functions of the rule, while label, id prefix, name prefix and contexts are text fields bound to
 * those properties. Model changes reach these fields only through the binder in modelChanged, and
 * global actions are ignored.
 */
package com.cyderex.ide.components.ui.editors.validation;

import com.cyderex.ide.components.core.model.validation.IValidationContainer;
import com.cyderex.ide.components.core.model.validation.IValidationRule;
import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.ModelChangedEvent;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.editor.FormEditor;
import org.eclipse.ui.forms.widgets.Section;
import org.eclipse.ui.forms.widgets.TableWrapData;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * General settings of the rule: its name (the folder's), type, label, id and name prefixes and
 * contexts.
 */
final class GeneralPage extends AbstractEditorPage {

	GeneralPage(FormEditor editor) {
		super(editor, "General", "General Information");
	}

	@Override
	protected void fillBody(Composite parent) {
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = 1;
		parent.setLayout(layout);
		Section section = getToolkit().createSection(parent, Section.TITLE_BAR | Section.DESCRIPTION);
		section.setText("General Information");
		section.setDescription("This section describes general information about the validation rule.");
		section.setLayoutData(new TableWrapData(TableWrapData.FILL_GRAB));
		// Two columns: a caption on the left and its value on the right in each row.
		Composite client = createClientComposite(section, 2);
		IValidationRule rule = getValidationRule();
		addPropertyLabel("Name:", client);
		// Name and type have no property class here, so they are bound through functions of the
		// rule element.
		addBoundPropertyLabel(rule, (IModelElement e) -> ((IValidationRule) e).getName(), client);
		addPropertyLabel("Type:", client);
		addBoundPropertyLabel(rule, (IModelElement e) -> typeLabel(((IValidationRule) e).getType()), client);
		addPropertyLabel("Label:", client);
		addBoundPropertyText(rule, IValidationContainer.Label.class, client);
		addPropertyLabel("Id Prefix:", client);
		addBoundPropertyText(rule, IValidationContainer.IdPrefix.class, client);
		addPropertyLabel("Name Prefix:", client);
		addBoundPropertyText(rule, IValidationContainer.NamePrefix.class, client);
		addPropertyLabel("Contexts:", client);
		addBoundPropertyText(rule, IValidationRule.Contexts.class, client);
	}

	/**
	 * Scans the type constants for one whose stored string equals the given type and returns its
	 * display label; an unknown string comes back as it is, and null gives "".
	 */
	private static String typeLabel(String type) {
		for (IValidationRule.Type.Value value : IValidationRule.Type.Value.values()) {
			if (value.get().equals(type)) {
				return value.getLabel();
			}
		}
		return type != null ? type : "";
	}

	@Override
	protected void performGlobalAction(String id) {
	}

	@Override
	public void modelChanged(ModelChangedEvent event) {
		getBinder().modelChanged(event);
	}
}
