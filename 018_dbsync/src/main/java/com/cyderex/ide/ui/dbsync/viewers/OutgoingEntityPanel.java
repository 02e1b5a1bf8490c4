/*
 * Shows an entity's identifier, name and, for subentities, its super class, beside its schema and
 * table mapping. fillItems enables the schema combo only when more than one schema exists and the
 * mapping is editable, and enables the table field by mapping editability alone. The super class
 * field, the Generalization Constraints section and the join column table are shown only when the
 * entity has a generalization, whose join columns fill the table.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.model.Generalization;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.Section;

public class OutgoingEntityPanel extends ElementPanel<Entity> {

	private Text idText, nameText, superEntityText, tableText;
	private Label superEntityLabel;
	private ComboHelper schemaCombo;
	private Table joinColumnTable;
	private  Section section;
	
	public OutgoingEntityPanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		
		nameText = createTextField("Name", form).second;
		
		Pair<Label, Text> sep = createTextField("Super Class", form);
		superEntityLabel  = sep.first;
		superEntityText = sep.second;
	}
	
	@Override
	protected void createRightFormItems(Composite form) {
		schemaCombo = createCombo("schema", "Schema", form).second;
		schemaCombo.setEditable(false);
		schemaCombo.setItems(getSchemas());
		
		// A single schema disables the combo here; fillItems recomputes its enablement on every
		// fill, adding the mapping editability check.
		if (getSchemas().length == 1) {
			schemaCombo.setEnabled(false);
		} else {
			schemaCombo.setEnabled(true);
			headerListener.startListening(schemaCombo);
		}
		
		tableText = createEditableTextField("table", "Table", form).second;
		headerListener.startListening(tableText);
		
		section = createSection(form, "Generalization Constraints");
		joinColumnTable = createTable(form, new String[]{"Local Column", "Referenced Table", "Referenced Column"});
	}
	
	@Override
	protected void fillItems(Entity entity) {
		idText.setText(entity.getId());
		nameText.setText(entity.getModelName());
		schemaCombo.setText(StringUtils.defaultString(entity.getSchema()));
		tableText.setText(entity.getTable());
		schemaCombo.setEnabled(getSchemas().length > 1 &&  entity.isMappingEditable());
		tableText.setEnabled(entity.isMappingEditable());
		
		Generalization gen = entity.getGeneralization();
		boolean isSubentity = gen != null;

		// Cleared before filling so join columns of a previously shown entity do not remain; a
		// non-subentity leaves it empty.
		joinColumnTable.removeAll();
		if (isSubentity) {
			// The super entity is fetched from db by id and cast to IDomainClass, then shown as
			// its name, two spaces and its id in brackets.
			IDomainClass superEntity = (IDomainClass) db.getElementById(gen.getSuperEntityId());
			superEntityText.setText(superEntity.valueOf("@name") + "  [" + superEntity.valueOf("@id") + "]");
			List<JoinColumn> joinColumns = gen.getJoinColumns();
			for (JoinColumn jc : joinColumns) {
				TableItem item = new TableItem(joinColumnTable, SWT.NONE);
				
				item.setText(0, jc.getColumnName());
				item.setText(1, jc.getReferencedQualifiedTableName());
				item.setText(2, jc.getReferencedColumnName());
			}
		}
		
		// Visibility hangs only on the generalization, so for a non-subentity the super class text
		// may still hold an earlier value but stays hidden.
		superEntityLabel.setVisible(isSubentity);
		superEntityText.setVisible(isSubentity);
		section.setVisible(isSubentity);
		joinColumnTable.setVisible(isSubentity);		
	}

	@Override
	protected ModelValidator.ValidationResult validate(Entity element) {
		return page.getModelValidator().validate(element);
	}
	
}
