/*
 * Shows the foreign key linking a subentity's table to its super entity's table: both classes,
 * both qualified tables, the key name and its column constraints. The name field is the only
 * editable input. Left and right headers carry fixed labels, and the right one uses the FKCOL
 * image. Constraint rows are listed in JOIN_COLUMN_COMPARATOR order.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.ui.dbsync.DBSyncImages;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.ForeignKey;
import com.cyderex.ide.ui.dbsync.model.JoinColumn;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

public class OutgoingGeneralizationFKPanel extends
		ElementPanel<ForeignKey> {

	private Text subEntityText, superEntityText, subTableText, superTable, fkText;
	private Table constraintTable;

	public OutgoingGeneralizationFKPanel(SynchronizationPage page, Composite parent,
			DBSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	@Override
	protected void createLeftFormItems(Composite form) {
		subEntityText = createTextField("Source Class", form).second;
		superEntityText = createTextField("Target Class", form).second;
	}

	@Override
	protected void createRightFormItems(Composite form) {
		subTableText = createTextField("Sub Table", form).second;
		superTable = createTextField("Super Table", form).second;
		// The "name" key is passed together with the label, unlike the read-only fields above.
		fkText = createEditableTextField("name", "Foreign Key Name", form).second;
		createSection(form, "Column Constraints");
		constraintTable = createTable(form, new String[] { "Local Column", "Referenced Table", "Referenced Column" });
	}
	
	@Override
	protected void fillItems(ForeignKey fk) {
		// Both ends are looked up in db by entity id and cast to IDomainClass, then shown as name,
		// two spaces and id in brackets.
		IDomainClass subEntity = (IDomainClass) db.getElementById(fk.getSourceEntityId());
		IDomainClass superEntity = (IDomainClass) db.getElementById(fk.getTargetEntityId());
		subEntityText.setText(subEntity.valueOf("@name") + "  [" + subEntity.valueOf("@id") + "]");
		superEntityText.setText(superEntity.valueOf("@name") + "  [" + superEntity.valueOf("@id") + "]");

		subTableText.setText(fk.getQualifiedTable());
		superTable.setText(fk.getReferencedQualifiedTable());
		
		fkText.setText(fk.getName());
		
		// Cleared so constraint rows of the previously shown key do not stay.
		constraintTable.removeAll();
			
			// A copy is sorted so the key's own join column list keeps its order.
			List<JoinColumn> joinColumns = new ArrayList<JoinColumn>(fk.getJoinColumns());
			Collections.sort(joinColumns, JOIN_COLUMN_COMPARATOR);
			
			for (JoinColumn jc : joinColumns) {
				TableItem item = new TableItem(constraintTable, SWT.NONE);
				
				item.setText(0, jc.getColumnName());
				item.setText(1, jc.getReferencedQualifiedTableName());
				item.setText(2, jc.getReferencedColumnName());
			}
	}

	@Override
	protected String getLeftText(ForeignKey foreignKey) {
		return "ENTITY GENERALIZATION";
	}

	@Override
	protected String getRighText(ForeignKey foreignKey) {
		return "FOREIGN KEY CONSTRAINT";
	}

	@Override
	protected Image getRightImage(ForeignKey foreignKey) {
		return DBSyncImages.get(DBSyncImages.Key.FKCOL);
	}	

	@Override
	protected ModelValidator.ValidationResult validate(ForeignKey foreignKey) {
		return page.getModelValidator().validate(foreignKey);
	}
}
