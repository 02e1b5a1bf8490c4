/*
 * Provides a table dialog for editing the slots of one form element, one row per slot and one
 * column per SlotProperty. The slot rows and their storage come from the EditSlotsHelper held by
 * the EditFieldInfo passed to the constructor. Every per-column method tells columns apart by
 * comparing the Property instance by identity against the enum constants, so each column needs its
 * own branch in each of these methods. When the element's qualified name is FIELD, Label and
 * Output become read-only and are drawn with disabled checkbox images.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;

public class EditSlotsDialog extends AbstractMultiEditDialog<EditSlotsHelper> {
	/**
	 * Each constant builds exactly one Property from its index, title, width and editable and
	 * resizable flags; the indexes 0 to 4 follow declaration order, and COMMENT has no title and
	 * is the only column that is not resizable.
	 */
	static public enum SlotProperty {
		NAME(0, "Name", 32, true, true),
		VALUE(1, "Value", 20, true, true),
		LABEL(2, "Label", 16, true, true),
		OUTPUT(3, "Output", 16, true, true),
		COMMENT(4, null, 4, true, false);

		public final Property property;

		private SlotProperty(int idx, String title, int width, boolean isEditable, boolean resizable) {
			this.property = new Property(this.name(), idx, title, width, isEditable, resizable); 
		}
	}

	public EditSlotsDialog(Shell parentShell, EditFormHelper.EditFieldInfo editFieldInfo) {
		super(
			parentShell,
			editFieldInfo.editSlotsHelper,
			"Edit " + editFieldInfo.qualifiedName.label,
			editFieldInfo.qualifiedName.label + ": " + editFieldInfo.getName(),
			"com.cyderex.ide.ui.EditSlotsDialog",
			"com.cyderex.ide.ui.CommentDialog",
			"slot"
		);
	}
	
	@Override
	protected List<Button> createAddButtons(Composite buttonsBar) {
		List<Button> buttons = new ArrayList<Button>();

		Button button = DialogUtils.createButton(buttonsBar, "&Add");
		GridData data = new GridData(GridData.FILL_HORIZONTAL);
		data.verticalAlignment = SWT.BEGINNING;
		button.setLayoutData(data);
		// The button starts disabled; this class never enables it.
		button.setEnabled(false);
		button.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				// The cast holds because EditSlotsHelper.getElement returns the EditFieldInfo the
				// helper was built with; the new slot's type is looked up under the key "Slot" on
				// the field's sub-unit type.
				EditFormHelper.EditFieldInfo editFieldInfo = (EditFormHelper.EditFieldInfo)(getEditHelper()).getElement();
				com.cyderex.ide.units.core.ISubPluginType typeInfo = editFieldInfo.getSubUnitType().getSubPluginType("Slot");
				
				EditSlotsHelper.SlotCreationData slotCreationData = new EditSlotsHelper.SlotCreationData(typeInfo);
				
				addRow(false, slotCreationData);
			}
		});
		buttons.add(button);
		
		return buttons;
	}
	
	@Override
	protected int getVisibleRowsCount() {
		// The table is sized to show eight rows.
		return 8;
	}
	
	@Override
	protected List<Property> createProperties() {
		List<Property> properties = new ArrayList<Property>();
		// values() returns constants in declaration order, so the column order matches each
		// Property's index.
		for (SlotProperty propertyDescr: SlotProperty.values()) {
			properties.add(propertyDescr.property);
		}
		return properties;
	}

	@Override
	protected CellEditor createCellEditor(TableViewer tableViewer, Property property) {
		Table table = tableViewer.getTable();
		// Identity comparison works because each constant creates its Property once, when the enum
		// is initialised.
		if (SlotProperty.NAME.property == property) {
			return new NameCellEditor(this, table);
		} else 
		if (SlotProperty.VALUE.property == property) {
			return new GenericTextCellEditor(this, table);
		} else 
		if (SlotProperty.LABEL.property == property) {
			return new CheckBoxCellEditor(this, table, true, true);
		} else 
		if (SlotProperty.OUTPUT.property == property) {
			return new CheckBoxCellEditor(this, table, true, true);
		} else 
		if (SlotProperty.COMMENT.property == property) {
			// The comment editor gets the generic text for IComment, taken from the label
			// provider.
			return new CommentCellEditor(this, tableViewer, WebMLElementLabelProvider.getGenericText(IComment.class));
		} else {
			// A property that matches no column gets no cell editor.
			return null;
		}
	}

	@Override
	protected int getFirstEditableColumn() {
		// Editing starts in column 0, the Name column.
		return 0;
	}
	
	/**
	 * Label and Output are editable only when the element's qualified name is not FIELD; every
	 * other column is always editable, and the row argument is not used. getColumnImage calls this
	 * method as well to pick between enabled and disabled images.
	 */
	public boolean canModify(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property) {
		EditFormHelper.EditFieldInfo fieldInfo = (EditFormHelper.EditFieldInfo)getEditHelper().getElement();
		boolean isField = fieldInfo.qualifiedName == EditFormHelper.FIELD_QUALIFIED_NAME.FIELD;
		if (SlotProperty.LABEL.property == property) {
			return !isField;
		} else 
		if (SlotProperty.OUTPUT.property == property) {
			return !isField;
		}
		return true;
	}

	/**
	 * Checkbox columns return autoboxed Booleans, and Comment returns "" in place of null, so its
	 * editor always gets a string; for a FIELD element isLabel and isOutput report true.
	 */
	public Object getValueToModify(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property) {
		EditSlotsHelper.EditSlotInfo editSlotInfo = (EditSlotsHelper.EditSlotInfo)editChildInfo;
		if (SlotProperty.NAME.property == property) {
			return editSlotInfo.getName();
		} else
		if (SlotProperty.VALUE.property == property) {
			return editSlotInfo.getValue();
		} else
		if (SlotProperty.LABEL.property == property) {
			return editSlotInfo.isLabel();
		} else
		if (SlotProperty.OUTPUT.property == property) {
			return editSlotInfo.isOutput();
		} else
		if (SlotProperty.COMMENT.property == property) {
			return StringUtils.defaultString(editSlotInfo.getComment());
		} else
			return null;
	}

	/**
	 * The casts must match what the cell editors return: Boolean for the two checkbox columns (a
	 * null value would throw on unboxing) and String for the others. The method returns true when
	 * the property matched a column and the value was stored, and false otherwise.
	 */
	public boolean modify(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property, Object value) {
		EditSlotsHelper.EditSlotInfo editSlotInfo = (EditSlotsHelper.EditSlotInfo)editChildInfo;
		if (SlotProperty.NAME.property == property) {
			String name = (String)value;
			editSlotInfo.setName(name);
		} else 
		if (SlotProperty.VALUE.property == property) {
			editSlotInfo.setValue((String)value);
		} else 
		if (SlotProperty.LABEL.property == property) {
			boolean label = (Boolean)value;
			editSlotInfo.setLabel(label);
		} else 
		if (SlotProperty.OUTPUT.property == property) {
			boolean output = (Boolean)value;
			editSlotInfo.setOutput(output);
		} else 
		if (SlotProperty.COMMENT.property == property) {
			String comment = (String)value;
			editSlotInfo.setComment(comment);
		} else {
			return false;
		}
		return true;
	}

	
	
	/**
	 * Only Name and Value show text; the checkbox and comment columns return null and show only
	 * the image from getColumnImage.
	 */
	@Override
	public String getColumnText(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property) {
		EditSlotsHelper.EditSlotInfo editSlotInfo = (EditSlotsHelper.EditSlotInfo)editChildInfo;
		if (SlotProperty.NAME.property == property) {
			return editSlotInfo.getName();
		} else 
		if (SlotProperty.VALUE.property == property) {
			return editSlotInfo.getValue();
		} else 
		if (SlotProperty.LABEL.property == property) {
			return null;
		} else 
		if (SlotProperty.OUTPUT.property == property) {
			return null;
		} else 
		if (SlotProperty.COMMENT.property == property) {
			return null;
		}
		return null;
	}
	
	@Override
	public Image getColumnImage(AbstractEditChildrenCommand.EditChildInfo editChildInfo, Property property) {
		EditSlotsHelper.EditSlotInfo editSlotInfo = (EditSlotsHelper.EditSlotInfo)editChildInfo;

		if (SlotProperty.NAME.property == property) {
			// The Name cell shows the icon of the slot's sub-plugin type.
			return editSlotInfo.subUnitType.getIcon();
		} else 
		if (SlotProperty.LABEL.property == property) {
			// The checked state chooses TRUE or FALSE, and editability chooses the variant; for a
			// FIELD element isLabel is true and canModify is false, so the cell shows
			// CHECKBOX_TRUE disabled.
			if (!canModify(editChildInfo, property)) {
				if (editSlotInfo.isLabel()) {
					return MFImages.CHECKBOX_TRUE.getDisabled();
				} else {
					return MFImages.CHECKBOX_FALSE.getDisabled();
				}
			} else {
				if (editSlotInfo.isLabel()) {
					return MFImages.CHECKBOX_TRUE.get();
				} else {
					return MFImages.CHECKBOX_FALSE.get();
				}
			}
		} else
		if (SlotProperty.OUTPUT.property == property) {
			if (!canModify(editChildInfo, property)) {
				if (editSlotInfo.isOutput()) {
					return MFImages.CHECKBOX_TRUE.getDisabled();
				} else {
					return MFImages.CHECKBOX_FALSE.getDisabled();
				}
			} else {
				if (editSlotInfo.isOutput()) {
					return MFImages.CHECKBOX_TRUE.get();
				} else {
					return MFImages.CHECKBOX_FALSE.get();
				}
			}
		} else 
		if (SlotProperty.COMMENT.property == property) {
			// The comment icon is drawn normally when a comment exists and disabled when it is
			// empty.
			if (!StringUtils.isEmpty(editSlotInfo.getComment())) {
				return MFImages.COMMENT_VALUE.get();
			} else {
				return MFImages.COMMENT_VALUE.getDisabled();
			}
		}
		return null;
	}
}
