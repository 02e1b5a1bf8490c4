/*
 * Shows one key attribute in a read-only form, with identifier, name and type on the left and its
 * column on the right. Each value is read fresh from db using the KeyAttribute's id, so the panel
 * keeps only its text widgets.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.KeyAttribute;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class IncomingKeyAttributePanel extends ElementPanel<KeyAttribute> {

	public IncomingKeyAttributePanel(SynchronizationPage page, Composite parent,
			DBSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	private Text idText;

	private Text nameText;

	private Text webmlTypeText;

	private Text columnText;

	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		nameText = createTextField("Name", form).second;
		webmlTypeText = createTextField("Type", form).second;
		// Both check boxes are disabled and fixed, whatever the element: "Key Attribute" is left
		// unchecked here and "Key Column" is checked on the right.
		Button pkAttr = createCheckBox("Key Attribute", form);
		pkAttr.setEnabled(false);
		pkAttr.setSelection(false);
	}

	protected void createRightFormItems(Composite form) {
		columnText = createTextField("Column", form).second;
		Button pkCol = createCheckBox("Key Column", form);
		pkCol.setEnabled(false);
		pkCol.setSelection(true);
	}

	protected void fillItems(KeyAttribute element) {
		// The cast assumes the id resolves in db to an IAttribute; if the lookup returns null, the
		// next line throws.
		IAttribute attr = (IAttribute) db.getElementById(element.getId());
		idText.setText(attr.valueOf("@id"));
		nameText.setText(attr.valueOf("@name"));
		webmlTypeText.setText(attr.valueOf("@type"));
		columnText.setText(attr.valueOf("@db:column"));
	}

	protected String getLeftText(KeyAttribute element) {
		return db.getElementById(element.getId()).valueOf("@name");
	}

	protected String getRighText(KeyAttribute element) {
		return db.getElementById(element.getId()).valueOf("@db:column");
	}

}
