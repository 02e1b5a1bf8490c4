/*
 * Shows an entity package node as two read-only fields, identifier and name, in the left pane,
 * while the right pane holds only the header the base class adds.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.ide.xsd.ui.model.EntityPackage;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;

import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class EntityPackagePanel extends ElementPanel<EntityPackage> {

	private Text idText;
	private Text nameText;

	public EntityPackagePanel(SynchronizationPage page, Composite parent, XsdSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		nameText = createTextField("Name", form).second;
	}

	protected void createRightFormItems(Composite form) {
	}

	/**
	 * Both fields are overwritten on every setInput, so nothing from a previous package remains.
	 */
	protected void fillItems(EntityPackage entityPackage) {
		idText.setText(entityPackage.getId());
		nameText.setText(entityPackage.getName());
	}

}
