/*
 * Shows one attribute in two halves: the model side (identifier, name, type, key flag) as
 * read-only text, and the database mapping (column, length, precision, scale, ID generator,
 * sequence name, BLOB storage). createRightFormItems builds the widgets and hooks their listeners.
 * fillItems loads the attribute's values and decides, from its SQL type, key flag and
 * isMappingEditable, which controls are enabled or editable. Edits to length, precision, scale or
 * BLOB size reread the displayed database types and then pass the current element to setInput
 * again. Changes to the ID generator or storage combo only call setInput, so dependent fields can
 * be switched on or off.
 */
package com.cyderex.ide.ui.dbsync.viewers;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.ui.dbsync.ModelValidator;
import com.cyderex.ide.ui.dbsync.TypeInfo;
import com.cyderex.ide.ui.dbsync.model.Attribute;
import com.cyderex.ide.ui.dbsync.model.DBSyncModel;
import com.cyderex.ide.ui.dbsync.model.Entity;
import com.cyderex.ide.ui.dbsync.wizards.SynchronizationPage;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class OutgoingAttributePanel extends ElementPanel<Attribute> {
	private Text idText, nameText, webmlTypeText,
	columnText, dbTypeText, sizeText, precisionText, scaleText,
	blobColumnText, blobColumnTypeText, blobSizeText;
	private Label sizeLabel, precisionLabel, scaleLabel, storageTypeLabel,
	blobColumnLabel, blobColumnTypeLabel, blobSizeLabel, idGeneratorLabel,
	sequenceNameLabel;
	private ComboHelper storageTypeCombo, idGeneratorCombo, sequenceNameCombo;
	private Button keyAttr;

	public OutgoingAttributePanel(SynchronizationPage page, Composite parent,
			DBSyncModel syncModel) {
		super(page, parent, syncModel);
	}

	@Override
	protected void createLeftFormItems(Composite form) {

		idText = createTextField("Identifier", form).second;

		nameText = createTextField("Name", form).second;

		webmlTypeText = createTextField("Type", form).second;

		keyAttr = createCheckBox("Key Attribute", form);
		keyAttr.setEnabled(false);

	}

	@Override
	protected void createRightFormItems(Composite form) {

		columnText = createEditableTextField("column", "Column", form).second;
		headerListener.startListening(columnText);

		dbTypeText = createTextField("Type", form).second;

		Pair<Label, Text> size = createEditableTextField("size", "Length", form);
		Pair<Label, Text> precision = createEditableTextField("precision", "Precision", form);
		Pair<Label, Text> scale = createEditableTextField("scale", "Scale", form);
		sizeText = size.second;
		precisionText = precision.second;
		scaleText = scale.second;
		sizeLabel = size.first;
		precisionLabel = precision.first;
		scaleLabel = scale.first;
		// updateTypes runs before setInput so the database type text is reread from the element
		// after a length, precision or scale edit.
		ValueChangeHelper typeListener = new ValueChangeHelper() {
			@Override
			public void valueChanged(String newValue) {
				updateTypes();
				setInput(getElement());
			}
		};
		typeListener.startListening(sizeText);
		typeListener.startListening(precisionText);
		typeListener.startListening(scaleText);

		Pair<Label, ComboHelper> idGen = createCombo("idGenerator", "ID Generator", form);
		idGeneratorLabel = idGen.first;
		idGeneratorCombo = idGen.second;
		// Starts with a single empty entry; fillItems replaces the items whenever generators are
		// available.
		idGeneratorCombo.setItems(new String[] { "" });
		idGeneratorCombo.setEditable(false);
		// Picking a generator reapplies the element so the sequence name fields, enabled only for
		// SEQUENCE, follow the new choice.
		ValueChangeHelper selectionHelper = new ValueChangeHelper() {
			@Override
			public void valueChanged(String newValue) {
				setInput(getElement());
			}
		};
		selectionHelper.startListening(idGeneratorCombo);
		Pair<Label, ComboHelper> sequenceName = createCombo("sequenceName", "Sequence Name", form);
		sequenceNameLabel = sequenceName.first;
		sequenceNameCombo = sequenceName.second;
		Pair<Label, ComboHelper> storage = createCombo("blobStorageType", "Storage Type", form);
		storageTypeLabel = storage.first;
		storageTypeCombo = storage.second;
		storageTypeCombo.setItems(
				DomainModelHelper.BLOB_STORAGE_TYPES);
		storageTypeCombo.setEditable(false);
		// Changing the storage type reapplies the element so the BLOB column and size fields
		// follow whether "database" is chosen.
		ValueChangeHelper listener = new ValueChangeHelper() {
			@Override
			public void valueChanged(String newValue) {
				setInput(getElement());
			}
		};
		listener.startListening(storageTypeCombo);

		Pair<Label, Text> blobColumn = createEditableTextField("blobColumn", "BLOB Column", form);
		Pair<Label, Text> blobColumnType = createTextField("BLOB Column Type", form);
		Pair<Label, Text> blobColumnSize = createEditableTextField("blobSize", "BLOB Size", form);
		blobColumnLabel = blobColumn.first;
		blobColumnText = blobColumn.second;
		blobColumnTypeLabel = blobColumnType.first;
		blobColumnTypeText = blobColumnType.second;
		blobColumnTypeText.setEditable(false);
		blobSizeLabel = blobColumnSize.first;
		blobSizeText = blobColumnSize.second;
		blobSizeText.setEditable(false);
		typeListener.startListening(blobSizeText);
	}

	@Override
	protected void fillItems(Attribute attribute) {
		idText.setText(attribute.getId());
		nameText.setText(attribute.getModelName());

		webmlTypeText.setText(attribute.getWebmlType());

		keyAttr.setSelection(attribute.isKey());
		// Gates every mapping control below: a field is enabled only when the mapping is editable
		// and the field applies to this attribute.
		boolean mappingEditable = attribute.isMappingEditable();

		columnText.setText(attribute.getColumn());
		columnText.setEnabled(mappingEditable);
		int sqlType = attribute.getSqlType();
		// TypeInfo decides per SQL type whether length, precision and scale apply; a field that
		// does not apply shows an empty string, becomes non-editable and has its label disabled.
		boolean hasSize = TypeInfo.isSizeAvailable(sqlType);
		boolean hasPrec = TypeInfo.isPrecisionAvailable(sqlType);
		boolean hasScale = TypeInfo.isScaleAvailable(sqlType);
		sizeText.setText(hasSize ? Integer.toString(attribute.getSize()) : "");
		sizeText.setEnabled(mappingEditable);
		precisionText.setText(hasPrec ? Integer.toString(attribute
				.getPrecision()) : "");
		scaleText.setText(hasScale ? Integer.toString(attribute.getScale())
				: "");
		sizeText.setEditable(hasSize);
		sizeText.setEnabled(mappingEditable && hasSize);
		sizeLabel.setEnabled(hasSize);
		precisionText.setEditable(hasPrec);
		precisionText.setEnabled(mappingEditable && hasPrec);
		precisionLabel.setEnabled(hasPrec);
		scaleText.setEditable(hasScale);
		scaleText.setEnabled(mappingEditable && hasScale);
		scaleLabel.setEnabled(hasScale);

		Pair<String[], String[]> idGenerators = getIDGenerators();
		DomainModelHelper.IDGenerator idGenerator = attribute.getIdGenerator();
		if (idGenerators != null) {
			idGeneratorCombo.setItems(idGenerators.first, idGenerators.second);
			idGeneratorCombo.setText(idGenerator != null ? idGenerator.value
					: "");
		}
		// Usable only for a key attribute, and only when getIDGenerators returned non-null, i.e.
		// the entity has at most one key attribute; on null the combo keeps its earlier items.
		boolean enableIdGenerator = idGenerators != null && attribute.isKey();
		idGeneratorLabel.setEnabled(enableIdGenerator);
		idGeneratorCombo.setEnabled(mappingEditable && enableIdGenerator);
		// Needs the current generator to be exactly the SEQUENCE constant; a key attribute in a
		// single-key entity with SEQUENCE chosen and an editable mapping gets an enabled sequence
		// combo.
		boolean enableSeqName = enableIdGenerator
		&& DomainModelHelper.IDGenerator.SEQUENCE == idGenerator;
		sequenceNameLabel.setEnabled(idGenerators != null && enableSeqName);
		sequenceNameCombo.setEnabled(mappingEditable && idGenerators != null
				&& enableSeqName);
		// Choices come from the sync model for the parent entity's schema and are reloaded on
		// every fill; a null sequence name shows as empty.
		List<String> sequences = new ArrayList<String>();
		Entity entity = attribute.getParent();
		for (String seq : attribute.getSyncModel()
				.getSequences(entity.getSchema())) {
			sequences.add(seq);
		}
		sequenceNameCombo.setItems(sequences
				.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		sequenceNameCombo.setText(StringUtils.defaultString(attribute
				.getSequenceName()));

		// equals is called on getWebmlType(), so it must be non-null; only attributes of the BLOB
		// type get storage fields filled.
		boolean blobType = attribute.getWebmlType().equals(
				DomainModelHelper.AttributeType.BLOB.getName());
		storageTypeLabel
		.setEnabled(mappingEditable && blobType);
		if (blobType) {
			String storageType = attribute.getBlobStorageType();
			storageTypeCombo.setText(storageType);
			blobColumnText.setText(attribute.getBlobColumn());
			blobColumnTypeText.setText(attribute.getBlobColumnType());
			blobColumnText.setEnabled(mappingEditable);
			blobColumnTypeText.setEnabled(mappingEditable);

			// Only the "database" storage type enables BLOB column and size entry; any other value
			// disables those fields.
			boolean dbStorage = "database".equals(storageType);
			// Decided for java.sql.Types.BLOB, not for the attribute's own SQL type.
			boolean hasBLOBsize = TypeInfo
			.isSizeAvailable(Types.BLOB);
			setBLOBFieldsEnables(dbStorage, mappingEditable);
			String blobSize = (hasBLOBsize ? Integer.toString(attribute
					.getBlobSize()) : "");
			blobSizeText.setText(blobSize);
			blobSizeText.setEditable(hasBLOBsize && dbStorage);
			blobSizeText.setEnabled(mappingEditable && hasBLOBsize && dbStorage);
			blobSizeLabel.setEnabled(hasBLOBsize && dbStorage);

		} else {
			// A non-BLOB attribute gets every BLOB field blanked and every BLOB control, storage
			// combo included, disabled.
			storageTypeCombo.setText("");
			blobColumnText.setText("");
			blobColumnTypeText.setText("");
			blobSizeText.setText("");
			setBLOBFieldsEnables(false, false);
		}
		updateTypes();
	}

	/**
	 * Returns parallel label and value arrays, each led by an empty entry for no generator; if
	 * DomainModelHelper offers two generators for this SQL type and dialect, both arrays hold
	 * three entries. Returns null when the parent entity has more than one key attribute.
	 */
	private Pair<String[], String[]> getIDGenerators() {
		Set<Attribute> keyAttributes = new HashSet<Attribute>();
		Entity entity = getElement().getParent();
		for (Attribute attribute : entity.getAttributes()) {
			if (attribute.isKey()) {
				keyAttributes.add(attribute);
			}
		}
		if (keyAttributes.size() > 1) {
			// null value means disable
			return null;
		}
		int sqlType = getElement().getSqlType();
		DomainModelHelper.IDGenerator[] idGenerators = DomainModelHelper.getIDGenerators(sqlType,
				sqlDialect);
		List<String> labels = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		labels.add("");
		values.add("");
		for (DomainModelHelper.IDGenerator idGen : idGenerators) {
			labels.add(idGen.label);
			values.add(idGen.value);
		}
		return new Pair<String[], String[]>(labels
				.toArray(ArrayUtils.EMPTY_STRING_ARRAY), values
				.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
	}

	/**
	 * The storage combo follows mappingEditable alone; the BLOB column and size fields need both
	 * flags to be enabled and enable to be editable.
	 */
	private void setBLOBFieldsEnables(boolean enable, boolean mappingEditable) {
		storageTypeCombo.setEnabled(mappingEditable);
		blobColumnText.setEditable(enable);
		blobColumnText.setEnabled(enable && mappingEditable);
		blobColumnLabel.setEnabled(enable);
		blobColumnTypeLabel.setEnabled(enable);
		blobSizeLabel.setEnabled(enable);
		blobSizeText.setEnabled(enable && mappingEditable);
		blobSizeText.setEditable(enable);
	}

	/**
	 * The BLOB column type is refreshed only for BLOB attributes; otherwise that field keeps what
	 * fillItems last set.
	 */
	private void updateTypes() {
		dbTypeText.setText(getElement().getColumnType());
		if (getElement().getWebmlType().equals(
				DomainModelHelper.AttributeType.BLOB.getName())) {
			blobColumnTypeText.setText(getElement().getBlobColumnType());
		}
	}

	@Override
	protected ModelValidator.ValidationResult validate(Attribute element) {

		return page.getModelValidator().validate(element);
	}
}
