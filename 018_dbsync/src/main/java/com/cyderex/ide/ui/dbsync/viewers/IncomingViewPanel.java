/*
 * Shows an incoming view entity with an editable package combo and read-only fields for the
 * identifier, name, schema and view name. Changing the package runs a ChangePackageCommand through
 * the page's command manager and then reloads the panel's input. Validation is handed to the
 * page's model validator.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.commands.ChangePackageCommand;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.EntityPackage;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class IncomingViewPanel extends ElementPanel<Entity> {

	public IncomingViewPanel(SynchronizationPage page, Composite parent,
			DBSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	private Text idText;

	private Text nameText;

	private Text viewText;

	private Text schemaText;

	private ComboHelper packageCombo;

	protected void createLeftFormItems(Composite form) {
		// No property key is passed here; package changes are applied by the listener below
		// instead.
		packageCombo = createCombo(null, "Package", form).second;
		packageCombo.setEditable(true);

		ValueChangeHelper listener = new ValueChangeHelper() {
			public void valueChanged(String newValue) {
				ChangePackageCommand command = new ChangePackageCommand(
						page, getElement(), StringUtils.defaultIfEmpty(
								newValue, null));
				page.getCommandManager().executeCommand(command);
				// Setting the input again refills every field after the command has changed the
				// entity's package.
				setInput(getElement());
			}
		};
		listener.startListening(packageCombo);
		idText = createTextField("Identifier", form).second;

		nameText = createTextField("Name", form).second;
		headerListener.startListening(nameText);

	}

	protected void createRightFormItems(Composite form) {
		schemaText = createTextField("Schema", form).second;
		viewText = createTextField("View", form).second;
	}

	protected void fillItems(Entity entity) {
		// The combo's choices are reloaded on every fill. An entity whose parent is not an
		// EntityPackage shows an empty package.
		packageCombo.setItems(getPackages());
		if (entity.getParent() instanceof EntityPackage) {
			packageCombo.setText(((EntityPackage) entity.getParent())
					.getPackageName());
		} else {
			packageCombo.setText("");
		}
		idText.setText(entity.getId());
		nameText.setText(entity.getModelName());
		// A null schema is shown as an empty string.
		schemaText.setText(StringUtils.defaultString(entity.getSchema()));
		viewText.setText(entity.getTable());
		
	}

	protected ModelValidator.ValidationResult validate(Entity element) {
	  return page.getModelValidator().validate(element);
	}

}
