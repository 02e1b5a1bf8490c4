/*
 * Edits the fields of a form element in a table dialog, built on AbstractMultiEditDialog and an
 * EditFormHelper created for the same form. Each table row is an EditFieldInfo, and each column
 * comes from one FieldProperty constant, handed to the base class in enum order by
 * createProperties. For a column, createCellEditor chooses the editor and canModify decides per
 * row whether it may be edited, based on whether the row is the FIELD kind. getValueToModify and
 * modify read and write the row, while getColumnText and getColumnImage render it. One add button
 * is made for each field kind whose type resolves for this form, and the slots column opens a
 * nested EditSlotsDialog through SlotsCellEditor.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.dialogs.EditFormHelper.EditFieldInfo;
import com.cyderex.ide.ui.dialogs.EditFormHelper.FIELD_QUALIFIED_NAME;
import com.cyderex.ide.ui.dialogs.EditFormHelper.FieldCreationData;
import com.cyderex.ide.ui.dialogs.EditSlotsHelper.EditSlotInfo;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EditFormDialog extends AbstractMultiEditDialog<EditFormHelper> {

	/**
	 * Columns of the field table. The index passed to each constant equals its ordinal, 0 to 9.
	 * SLOTS and COMMENT have no label and a small weight of 4, so they are narrow columns that
	 * show only an icon.
	 */
	public enum FieldProperty {
		NAME(0, "Name", 42, true, true),
		TYPE(1, "Type", 20, true, true),
		CONTENT_TYPE(2, "Content Type", 20, true, true),
		PRELOADED(3, "Preloaded", 12, true, true),
		MODIFIABLE(4, "Modifiable", 12, true, true),
		HIDDEN(5, "Hidden", 12, true, true),
		PRESELECT_VALUE(6, "Presel.Value", 18, true, true),
		SPLIT_OUTPUT(7, "Split Output", 16, true, true),
		SLOTS(8, null, 4, true, false),
		COMMENT(9, null, 4, true, false);

		public final Property property;

		private FieldProperty(int index, String label,
				int weight, boolean isEditable, boolean resizable) {
			// Editable and resizable are forced to false when the weight is zero or less. Every
			// weight here is positive, so the flags pass through as given, which leaves SLOTS and
			// COMMENT as the only columns that cannot be resized.
			this.property = new Property(name(), index, label, weight, isEditable && weight > 0,
					resizable && weight > 0);
		}
	}


	/**
	 * Kept after construction because createAddButtons needs it to resolve the sub-plugin type for
	 * each field kind.
	 */
	private final ComponentsProjectType componentsProjectType;

	public EditFormDialog(Shell parent,
						  IPluginComponent<?> form,
						  ComponentsProjectType componentsProjectType) {
		// The helper is built from the same form and project type that this dialog receives, and
		// the message line shows the form's label text.
		super(parent,
			  new EditFormHelper(form, componentsProjectType),
			  "Edit Form",
			  "Form: " + WebMLElementLabelProvider.INSTANCE.getText(form),
			  "com.cyderex.ide.ui.EditFormDialog",
			  "com.cyderex.ide.ui.CommentDialog",
			  "field");
		this.componentsProjectType = componentsProjectType;
	}

	@Override
	protected List<Button> createAddButtons(Composite buttonComposite) {
		// The helper's element is cast to IPluginComponent, so the dialog depends on the helper
		// holding a plugin component.
		IPluginComponent<?> form = (IPluginComponent<?>) getEditHelper().getElement();
		List<Button> btns = new ArrayList<Button>();
		for (FIELD_QUALIFIED_NAME fqn: FIELD_QUALIFIED_NAME.values()) {
			// The lookup name joins the form's qualified name and the kind's qualified name with a
			// slash; for example, "a.B" and "x" give "a.B/x". Kinds whose type does not resolve
			// get no button, so the list can hold fewer buttons than there are kinds.
			ISubPluginType subUnitType = (ISubPluginType) UnitHelper.getTypeByName(
				form.getQualifiedName() + '/' + fqn.qualifiedName,
				null,
				componentsProjectType);
			if (subUnitType != null) {
				// Declared final so the listener can capture it. One FieldCreationData is built
				// per button and reused on every click of that button.
				final FieldCreationData fieldCreationData = new FieldCreationData(subUnitType);
				Button addButton = DialogUtils.createButton(
					buttonComposite,
					"Add &" + fqn.label);
				GridData addButtonGridData = new GridData(GridData.FILL_HORIZONTAL);
				addButtonGridData.verticalAlignment = SWT.BEGINNING;
				addButton.setLayoutData(addButtonGridData);
				// The button starts disabled, and this method never enables it.
				addButton.setEnabled(false);
				addButton.addSelectionListener(new SelectionAdapter() {
					public void widgetSelected(SelectionEvent e) {
						addRow(false, fieldCreationData);
					}
				});
				btns.add(addButton);
			}
		}
		return btns;
	}

	@Override
	protected List<Property> createProperties() {
		List<Property> properties = new ArrayList<Property>();
		for (FieldProperty propertyDescr: FieldProperty.values()) {
			properties.add(propertyDescr.property);
		}
		return properties;
	}

	@Override
	protected String computeToolTipText(TableItem item, TableColumn tableColumn, int columnIndex) {
		// Rows whose data is not an EditFieldInfo get no tooltip at all.
		Object data = item.getData();
		if (!(data instanceof EditFieldInfo)) {
			return null;
		}
		EditFieldInfo editFieldInfo = (EditFieldInfo) data;
		// The slots tooltip lists the slot names one per line, and trim drops the last newline;
		// slots "a" and "b" give "a\nb". An empty slot list trims to a blank string and returns
		// null, so no tooltip appears.
		if (columnIndex == FieldProperty.SLOTS.property.index) {
			StringBuffer sb = new StringBuffer();
			for (EditSlotInfo editSlotInfo: editFieldInfo.getSlotInfoList()) {
				sb.append(editSlotInfo.getName() + "\n");
			}
			String txt = sb.toString().trim();
			if (!StringUtils.isBlank(txt)) {
				return txt;
			}
			return null;
		} else {
			// Every other column falls back to the base class tooltip.
			return super.computeToolTipText(item, tableColumn, columnIndex);
		}
	}

	@Override
	protected CellEditor createCellEditor(TableViewer viewer, final Property property) {
		Table table = viewer.getTable();
		// Properties are compared by identity. This works because each Property instance is
		// created once in its enum constant and is shared through createProperties.
		if (FieldProperty.NAME.property == property) {
			return new NameCellEditor(this, table);
		}
		if (FieldProperty.TYPE.property == property) {
			// The combo holds the helper's type choices, and its value is an index. That matches
			// getValueToModify returning getIndexType and modify expecting an Integer.
			return new DefaultComboBoxCellEditor(
				this,
				table,
				getEditHelper().getTypeInfo().comboInput);
		}
		if (FieldProperty.CONTENT_TYPE.property == property) {
			// Content type items are computed per row when the editor activates. Rows that are not
			// an EditFieldInfo get null item data.
			return new EditableCombBoxCellEditor(this, viewer) {
				@Override
				protected ItemsInfo getActivateData(EditChildInfo editChildInfo) {
					if (editChildInfo instanceof EditFieldInfo) {
						return new ItemsInfo(
							((EditFieldInfo) editChildInfo).getAvailableContentTypes(),
							((EditFieldInfo) editChildInfo).supportContentTypes());
					}
					return null;
				}
			};
		}
		if (FieldProperty.PRELOADED.property == property) {
			return new CheckBoxCellEditor(this, table, true, true);
		}
		if (FieldProperty.MODIFIABLE.property == property) {
			return new CheckBoxCellEditor(this, table, true, true);
		}
		if (FieldProperty.HIDDEN.property == property) {
			return new CheckBoxCellEditor(this, table, true, true);
		}
		if (FieldProperty.PRESELECT_VALUE.property == property) {
			return new GenericTextCellEditor(this, table);
		}
		if (FieldProperty.SPLIT_OUTPUT.property == property) {
			return new CheckBoxCellEditor(this, table, true, true);
		}
		if (FieldProperty.SLOTS.property == property) {
			return new SlotsCellEditor(viewer);
		}
		if (FieldProperty.COMMENT.property == property) {
			return new CommentCellEditor(
					this,
					viewer,
					WebMLElementLabelProvider.getGenericText(IComment.class));
		}
		// Returns null for any property not listed above.
		return null;
	}

	@Override
	protected int getFirstEditableColumn() {
		// Editing starts at the NAME column, index 0.
		return 0;
	}

	@Override
	public boolean canModify(EditChildInfo editChildInfo, Property property) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;
		// Only the FIELD kind may edit content type, preloaded, modifiable and hidden. Only the
		// other kinds may edit the preselect value and split output. Name, type, slots and comment
		// fall through to true for every row.
		boolean isField = (editFieldInfo.getQualifiedName() == FIELD_QUALIFIED_NAME.FIELD);
		if (FieldProperty.CONTENT_TYPE.property == property) {
			return isField;
		}
		if (FieldProperty.PRELOADED.property == property) {
			return isField;
		}
		if (FieldProperty.MODIFIABLE.property == property) {
			return isField;
		}
		if (FieldProperty.HIDDEN.property == property) {
			return isField;
		}
		if (FieldProperty.PRESELECT_VALUE.property == property) {
			return !isField;
		}
		if (FieldProperty.SPLIT_OUTPUT.property == property) {
			return !isField;
		}
		return true;
	}

	@Override
	public Object getValueToModify(EditChildInfo editChildInfo, Property property) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;
		if (FieldProperty.NAME.property == property) {
			return editFieldInfo.getName();
		}
		if (FieldProperty.TYPE.property == property) {
			return editFieldInfo.getIndexType();
		}
		if (FieldProperty.CONTENT_TYPE.property == property) {
			return editFieldInfo.getContentType();
		}
		if (FieldProperty.PRELOADED.property == property) {
			return editFieldInfo.isPreloaded();
		}
		if (FieldProperty.MODIFIABLE.property == property) {
			return editFieldInfo.isModifiable();
		}
		if (FieldProperty.HIDDEN.property == property) {
			return editFieldInfo.isHidden();
		}
		if (FieldProperty.PRESELECT_VALUE.property == property) {
			return editFieldInfo.getPreselectValue();
		}
		if (FieldProperty.SPLIT_OUTPUT.property == property) {
			return editFieldInfo.isSplitOutput();
		}
		if (FieldProperty.SLOTS.property == property) {
			return null;
		}
		if (FieldProperty.COMMENT.property == property) {
			return StringUtils.defaultString(editFieldInfo.getComment());
		}
		return null;
	}

	@Override
	public boolean modify(EditChildInfo editChildInfo, Property property, Object value) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;
		if (FieldProperty.NAME.property == property) {
			String name = (String) value;
			editFieldInfo.setName(name);
		}  else if (FieldProperty.TYPE.property == property) {
			// A value from the type combo that is not an Integer is rejected with false and leaves
			// the row unchanged. The other branches cast without checking, so a value of the wrong
			// type throws a ClassCastException.
			if (!(value instanceof Integer)) {
				return false;
			}
			int indexType = (Integer) value;
			editFieldInfo.setIndexType(indexType);
		} else if (FieldProperty.CONTENT_TYPE.property == property) {
			String contentType = (String) value;
			editFieldInfo.setContentType(contentType);
		} else if (FieldProperty.PRELOADED.property == property) {
			boolean b = (Boolean) value;
			editFieldInfo.setPreloaded(b);
		} else if (FieldProperty.MODIFIABLE.property == property) {
			boolean b = (Boolean) value;
			editFieldInfo.setModifiable(b);
		} else if (FieldProperty.HIDDEN.property == property) {
			boolean b = (Boolean) value;
			editFieldInfo.setHidden(b);
		} else if (FieldProperty.PRESELECT_VALUE.property == property) {
			String preselectValue = (String) value;
			editFieldInfo.setPreselectValue(preselectValue);
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			boolean b = (Boolean) value;
			editFieldInfo.setSplitOutput(b);
		} else if (FieldProperty.SLOTS.property == property) {
			// An unchecked cast. The list is the value produced by SlotsCellEditor.
			List<EditSlotInfo> list = (List<EditSlotInfo>) value;
			editFieldInfo.setSlotInfoList(list);
		} else if (FieldProperty.COMMENT.property == property) {
			String comment = (String) value;
			editFieldInfo.setComment(comment);
		} else {
			// Unknown properties report false; every handled property reports true once the row
			// has been updated.
			return false;
		}
		return true;
	}

	@Override
	public String getColumnText(EditChildInfo editChildInfo, Property property) {
		// Only the name, type, content type and preselect columns have text. The checkbox, slots
		// and comment columns return null so that only their image shows.
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;
		if (FieldProperty.NAME.property == property) {
			return editFieldInfo.getName();
		} else if (FieldProperty.TYPE.property == property) {
			return editFieldInfo.getTypeAndSubType();
		} else if (FieldProperty.CONTENT_TYPE.property == property) {
			return editFieldInfo.getContentType();
		} else if (FieldProperty.PRELOADED.property == property) {
			return null;
		} else if (FieldProperty.MODIFIABLE.property == property) {
			return null;
		} else if (FieldProperty.HIDDEN.property == property) {
			return null;
		} else if (FieldProperty.PRESELECT_VALUE.property == property) {
			return editFieldInfo.getPreselectValue();
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			return null;
		} else if (FieldProperty.SLOTS.property == property) {
			return null;
		} else if (FieldProperty.COMMENT.property == property) {
			return null;
		}
		return null;
	}

	@Override
	public Image getColumnImage(EditChildInfo editChildInfo, Property property) {
		EditFieldInfo editFieldInfo = (EditFieldInfo) editChildInfo;
		// Computed the same way as in canModify, so each checkbox image appears only on rows where
		// that column can be edited.
		boolean isField = (editFieldInfo.getQualifiedName() ==
				EditFormHelper.FIELD_QUALIFIED_NAME.FIELD);
		if (FieldProperty.NAME.property == property) {
			// The name column shows the icon of the row's field kind.
			return editFieldInfo.getQualifiedName().icon;
		} else if (FieldProperty.TYPE.property == property) {
			return null;
		} else if (FieldProperty.CONTENT_TYPE.property == property) {
			return null;
		} else if (FieldProperty.PRELOADED.property == property) {
			// Rows that are not the FIELD kind show an empty cell in place of a checkbox.
			if (!isField) {
				return null;
			}
			if (editFieldInfo.isPreloaded()) {
				return MFImages.CHECKBOX_TRUE.get();
			} else {
				return MFImages.CHECKBOX_FALSE.get();
			}
		} else if (FieldProperty.MODIFIABLE.property == property) {
			if (!isField) {
				return null;
			}
			if (editFieldInfo.isModifiable()) {
				return MFImages.CHECKBOX_TRUE.get();
			} else {
				return MFImages.CHECKBOX_FALSE.get();
			}
		} else if (FieldProperty.HIDDEN.property == property) {
			if (!isField) {
				return null;
			}
			if (editFieldInfo.isHidden()) {
				return MFImages.CHECKBOX_TRUE.get();
			} else {
				return MFImages.CHECKBOX_FALSE.get();
			}
		} else if (FieldProperty.SPLIT_OUTPUT.property == property) {
			// Split output is the reverse case: it is shown only for kinds other than FIELD,
			// matching canModify.
			if (isField) {
				return null;
			}
			if (editFieldInfo.isSplitOutput()) {
				return MFImages.CHECKBOX_TRUE.get();
			} else {
				return MFImages.CHECKBOX_FALSE.get();
			}
		} else if (FieldProperty.SLOTS.property == property) {
			if (!canModify(editChildInfo, property)) {
				return null;
			}
			// The enabled slots icon marks a row that has at least one slot, and the disabled icon
			// marks an empty list.
			if (!editFieldInfo.getSlotInfoList().isEmpty()) {
				return WebMLImages.EDIT_SLOTS.get();
			} else {
				return WebMLImages.EDIT_SLOTS_DIS.get();
			}
		} else if (FieldProperty.COMMENT.property == property) {
			// A null or empty comment shows the disabled version of the comment icon.
			if (!StringUtils.isEmpty(editFieldInfo.getComment())) {
				return MFImages.COMMENT_VALUE.get();
			} else {
				return MFImages.COMMENT_VALUE.getDisabled();
			}
		}
		return null;
	}

	/**
	 * Button cell editor for the SLOTS column. Its value is a list of EditSlotInfo that it holds
	 * while editing, and it gets a new value from a nested dialog.
	 */
	protected final class SlotsCellEditor extends AbstractActionButtonCellEditor {

		private List<EditSlotInfo> values;

		public SlotsCellEditor(TableViewer viewer) {
			super(EditFormDialog.this, viewer);
		}

		protected Object getOldValue(EditChildInfo editChildInfo) {
			// The old value is the row's own slot list, returned without copying.
			return ((EditFieldInfo) editChildInfo).getSlotInfoList();
		}

		protected Object getNewValue(Object oldValue) {
			// The nested dialog edits the single row that the viewer resolves. Choosing OK with a
			// non-null result copies each element into a new list; cancelling or a null result
			// returns null.
			EditFieldInfo editFieldInfo = (EditFieldInfo) EditFormDialog.getSingleEditChildInfo(getViewer());
			EditSlotsDialog dialog = new EditSlotsDialog(
					Workbenches.getActiveShell(),
					editFieldInfo);
			if (dialog.open() == Window.OK) {
				Object[] result = dialog.getResult();
				if (result != null) {
					List<EditSlotInfo> slotInfo = new ArrayList<EditSlotInfo>();
					for (Object obj: result) {
						slotInfo.add((EditSlotInfo) obj);
					}
					return slotInfo;
				}
			}
			return null;
		}

		private List<EditSlotInfo> getValues() {
			// Created lazily so that reading the value before any set yields an empty list and not
			// null.
			if (values == null) {
				values = new ArrayList<EditSlotInfo>();
			}
			return values;
		}

		protected Object doGetValue() {
			// Returns an unmodifiable copy, so callers cannot change the list this editor holds.
			return Collections.unmodifiableList(new ArrayList<EditSlotInfo>(getValues()));
		}
		
		protected void doSetValue(Object value) {
			// Accepts only a List or null; null simply clears the held values.
			Assert.isTrue((value instanceof List) || (value == null));
			getValues().clear();
			if (value instanceof List) {
				getValues().addAll((List<EditSlotInfo>) value);
			}
		}
	}

}
