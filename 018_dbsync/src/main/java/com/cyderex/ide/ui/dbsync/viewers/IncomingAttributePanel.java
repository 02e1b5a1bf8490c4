/*
 * Shows an incoming attribute. The left pane has its identifier, editable name, model type and a
 * key check box; the right pane has its column, column type, ID generator and sequence name.
 * fillItems rebuilds every value for each input. Only the name can be edited, plus the key box for
 * attributes of a derived entity; the generator and sequence combos end up disabled after every
 * fill.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class IncomingAttributePanel extends ElementPanel<Attribute> {

	private Label idGeneratorLabel;
	private Label sequenceNameLabel;
	private Text idText;
	private Text nameText;
	private Text webmlTypeText;
	private Text columnText;
	private Text  dbTypeText;
	private ComboHelper idGeneratorCombo;
	private ComboHelper sequenceNameCombo;
	private Button keyAttr;
	
	public IncomingAttributePanel(SynchronizationPage page, Composite parent, DBSyncModel syncModel) {
		super(page, parent, syncModel);
	}
	
	@Override
	protected void createLeftFormItems(Composite form) {
		idText = createTextField("Identifier", form).second;
		nameText = createEditableTextField("modelName", "Name", form).second;
		webmlTypeText = createTextField("Type", form).second;
		keyAttr = createCheckBox("Key Attribute", form);
		// Editing the name also re-reads the headers, so the left title follows the new name.
		headerListener.startListening(nameText);
	}
	
	@Override
	protected void createRightFormItems(Composite form) {
		columnText = createTextField("Column", form).second;
		dbTypeText = createTextField("Type", form).second;
		Pair<Label, ComboHelper> idGen = createCombo("idGenerator", "ID Generator", form);
		this.idGeneratorLabel  = idGen.first;
		idGeneratorCombo = idGen.second;
		// Starts with one empty item; fillItems replaces the items for each attribute.
		idGeneratorCombo.setItems(new String[] {""});
		idGeneratorCombo.setEditable(false);
		Pair<Label, ComboHelper> sequenceName = createCombo("sequenceName", "Sequence Name", form);
		this.sequenceNameLabel = sequenceName.first;
		sequenceNameCombo = sequenceName.second;

	}
	
	@Override
	protected void fillItems(Attribute attribute) {
		idText.setText(attribute.getId());
		nameText.setText(attribute.getModelName());
		webmlTypeText.setText(attribute.getWebmlType());
		keyAttr.setSelection(attribute.isKey());
		// The key flag can be toggled only when the owning entity is derived; otherwise the box
		// stays disabled as createCheckBox left it.
		keyAttr.setEnabled(attribute.getParent().isDerived());
		columnText.setText(attribute.getColumn());
		dbTypeText.setText(attribute.getColumnType());
		// Generator and sequence are cleared first and filled only for key attributes.
		idGeneratorCombo.setItems(new String[] {""});
		idGeneratorCombo.setText("");
		sequenceNameCombo.setItems(new String[] {""});
		sequenceNameCombo.setText("");
		idGeneratorLabel.setEnabled(false);
		sequenceNameLabel.setEnabled(false);
		if (attribute.isKey()) {
			// A present generator becomes the combo's single item and enables its label. The
			// sequence name is filled only when that generator is the sequence generator, and a
			// null name shows as an empty string.
			DomainModelHelper.IDGenerator idGenerator = attribute.getIdGenerator();
			if (idGenerator != null) {
				idGeneratorCombo.setItems(new String[] {idGenerator != null ? idGenerator.value : ""});
				idGeneratorCombo.setText(idGenerator != null ? idGenerator.value : "");
				idGeneratorLabel.setEnabled(true);
				if (DomainModelHelper.IDGenerator.SEQUENCE.value.equals(idGenerator.value)) {
					sequenceNameLabel.setEnabled(true);
					sequenceNameCombo.setItems(new String[] {StringUtils.defaultString(attribute.getSequenceName())});
					sequenceNameCombo.setText(StringUtils.defaultString(attribute.getSequenceName()));
				} else {
					sequenceNameLabel.setEnabled(false);
				}
			} else {
				idGeneratorLabel.setEnabled(false);
				sequenceNameLabel.setEnabled(false);
			}
		}
		// Both combos are disabled after every fill whichever branch ran, so they only display
		// values; the labels' enabled state is what marks which values apply.
		idGeneratorCombo.setEnabled(false);
		sequenceNameCombo.setEnabled(false);
	}
	
}
