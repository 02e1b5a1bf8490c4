/*
 * Drives a table dialog for editing the sub-units of one plugin component, where each row is an
 * EditSubUnitInfo and each column a Property. The constructor builds the column descriptors once:
 * a name column, one column per EditUnitProperty from the helper, then a comment column.
 * createProperties then maps each Property to its descriptor. Every table callback (modify, text,
 * image, colours, cell editor) looks up that map and delegates to the descriptor, returning null
 * or false for properties not in the map. The map is null until createProperties has run, so those
 * lookups depend on it having run first.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.graphics.SystemColor;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.dialogs.EditSubUnitsHelper.EditSubUnitInfo;
import com.cyderex.ide.ui.dialogs.EditSubUnitsHelper.SubUnitCreationData;
import com.cyderex.ide.ui.dialogs.EditUnitProperty.IValue;
import com.cyderex.ide.ui.dialogs.EditUnitProperty.XSDProviderValue;
import com.cyderex.ide.ui.dialogs.EditUnitProperty.XSDTypeValue;
import com.cyderex.ide.ui.properties.items.XSDTypePropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IEnumPluginProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IPath;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EditSubUnitsDialog extends AbstractMultiEditDialog<EditSubUnitsHelper>
{
	/**
	 * Holds the dialog's input: the unit whose sub-units are edited, its top plugin type, and the
	 * sub-unit type. The top type is resolved from the sub-unit type's plugin model type. The
	 * constructor throws NullPointerException if any of the three is null.
	 */
	public static final class EditSubUnitsDialogInput
	{

		public EditSubUnitsDialogInput(IPluginComponent<?> unit, ISubPluginType subUnitType)
		{
			this.unit = unit;
			// subUnitType is dereferenced here, so it must be non-null before the precondition
			// checks below run; a null result from getTopPluginType is caught by the check on
			// unitType.
			this.unitType = UnitHelper.getTopPluginType(unit, subUnitType.getPluginModel().getType());
			this.subUnitType = subUnitType;

			Preconditions.checkNotNull(this.unit);
			Preconditions.checkNotNull(this.unitType);
			Preconditions.checkNotNull(this.subUnitType);
		}

		public final IPluginComponent<?> unit;

		public final ITopPluginType unitType;

		public final ISubPluginType subUnitType;

	}

	/**
	 * Column descriptors in display order (name, unit properties, comment), wrapped as an
	 * unmodifiable list.
	 */
	private final List<EditUnitParametersTableProperty> fTableProperties;
	/**
	 * Keyed by each descriptor's Property; null until createProperties fills it, after which it is
	 * unmodifiable.
	 */
	private Map<AbstractMultiEditDialog.Property, EditUnitParametersTableProperty> fTablePropertyByProperty;

	public EditSubUnitsDialog(Shell parent, EditSubUnitsDialogInput dialogInput, String title, String description, String helpId)
	{
		super(parent, new EditSubUnitsHelper(dialogInput.unit, dialogInput.subUnitType), title, description, helpId, "com.cyderex.ide.ui.CommentDialog", dialogInput.subUnitType.getLabel().toLowerCase());
		// Built from the helper that was created in the super call, so it reflects the helper's
		// edit-unit properties at construction time.
		this.fTableProperties = createTableProperties(getEditHelper());
	}

	/**
	 * Picks the editor from the property type. STRING and INTEGER share one text editor, and ENUM
	 * and XSD_PROVIDER_PROPERTY get combo boxes whose labels are resolved against the unit's root
	 * element. FILE and XSD_TYPE open external choosers from a button, and BOOLEAN gets a check
	 * box. The two delete markers get a button that clears another property.
	 */
	private final CellEditor buildCellEditor(EditUnitProperty editUnitProperty, TableViewer viewer)
	{
		Table table = viewer.getTable();
		IPluginComponent<?> unit = (IPluginComponent<?>) getEditHelper().getElement();
		if (editUnitProperty.type.content instanceof IPluginProperty)
		{
			IPluginProperty unitProperty = (IPluginProperty) editUnitProperty.type.content;
			IPluginProperty.IPropertyType propertyType = unitProperty.getPropertyType();
			if (IComponentProperty.Type.STRING == propertyType || IComponentProperty.Type.INTEGER == propertyType)
			{
				return new GenericTextCellEditor(this, table);
			}
			if (IComponentProperty.Type.ENUM == propertyType)
			{
				IEnumPluginProperty enumProp = (IEnumPluginProperty) unitProperty;
				EditUnitProperty.EnumerationValues values = new EditUnitProperty.EnumerationValues(enumProp, unit.getRootElement());
				String[] labels = values.getLabels();
				return new DefaultComboBoxCellEditor(this, table, labels);
			}
			if (IComponentProperty.Type.FILE == propertyType)
			{
				return new FileCellEditor(viewer, editUnitProperty);
			}
			if (IComponentProperty.Type.XSD_TYPE == propertyType)
			{
				return new XSDTypeCellEditor(viewer, editUnitProperty);
			}
			if (IComponentProperty.Type.XSD_PROVIDER_PROPERTY == propertyType)
			{
				EditUnitProperty.XSDProviderValues values = new EditUnitProperty.XSDProviderValues(unitProperty, unit.getRootElement());
				String[] labels = values.getLabels();
				return new DefaultComboBoxCellEditor(this, table, labels);
			}
			if (IComponentProperty.Type.BOOLEAN == propertyType)
			{
				return new CheckBoxCellEditor(this, table, true, true);
			}
		}
		else if (EditUnitProperty.DELETE_FILE_PROPERTY == editUnitProperty.type.content || EditUnitProperty.DELETE_XSD_TYPE_PROPERTY == editUnitProperty.type.content)
		{
			// A delete column carries the property it clears as data under this key; the cast
			// assumes that data is an EditUnitProperty.
			EditUnitProperty referencedEditUnitProperty = (EditUnitProperty) editUnitProperty.getData("REFERENCED_EDIT_UNIT_PROPERTY");
			return new ClearAttributeCellEditor(viewer, referencedEditUnitProperty);
		}

		// Reached by any content that matched none of the branches above, including a plugin
		// property whose type is not listed; such columns still get a plain text editor.
		MFDebugHelper.printOutTraceLine("PENDING: buildCellEditor for " + editUnitProperty.type + MFDebugHelper.MULTI_SPACE);
		return new GenericTextCellEditor(this, table);
	}

	
	/**
	 * Describes one table column and routes each cell operation either to the name or comment
	 * handling (chosen by getSpecialId) or to its EditUnitProperty. The Property id is the simple
	 * class name plus '#' plus the index, e.g. "EditUnitParametersTableProperty#2" for index 2.
	 */
	private class EditUnitParametersTableProperty
	{
		private static final String NAME = "NAME";
		private static final String COMMENT = "COMMENT";

		public final Property property;
		public final EditUnitProperty editUnitProperty;

		EditUnitParametersTableProperty(EditUnitProperty editUnitProperty, int index, String label, int width, boolean isEditable, boolean resizable)
		{
			// A zero width forces the column to be neither editable nor resizable, whatever the
			// flags say; e.g. width 0 with isEditable true gives a read-only fixed column.
			this.property = new Property(EditUnitParametersTableProperty.class.getSimpleName() + '#' + index,
					index, label, width, isEditable && width > 0, resizable && width > 0);
			this.editUnitProperty = editUnitProperty;
			// The name and comment subclasses override getSpecialId to return a constant, so this
			// call from the constructor already sees their id and lets them pass a null
			// EditUnitProperty; plain property columns must supply one.
			if (getSpecialId() == null)
			{
				Preconditions.checkNotNull(this.editUnitProperty);
			}
		}

		// Identifies the built-in name and comment columns; null for unit property columns
		String getSpecialId()
		{
			return null;
		}

		/**
		 * The name column gets a name editor and the comment column a comment editor labelled with
		 * the generic IComment text; other columns are built by buildCellEditor.
		 */
		public CellEditor createCellEditor(TableViewer viewer)
		{
			if (NAME.equals(getSpecialId()))
			{
				return new NameCellEditor(EditSubUnitsDialog.this, viewer.getTable());
			}
			if (COMMENT.equals(getSpecialId()))
			{
				return new CommentCellEditor(EditSubUnitsDialog.this, viewer, WebMLElementLabelProvider.getGenericText(IComment.class));
			}

			if (this.editUnitProperty == null)
			{
				return null;
			}
			return buildCellEditor(this.editUnitProperty, viewer);
		}

		/**
		 * For the name and comment columns, editability comes only from having a non-empty special
		 * id and ignores property.isEditable; property columns use isEditable, which already folds
		 * in the width check.
		 */
		public final boolean canModify(EditSubUnitInfo editSubUnitInfo)
		{
			if (this.editUnitProperty == null)
			{
				return !Strings.isNullOrEmpty(getSpecialId());
			}
			return this.property.isEditable;
		}

		public final Object getValueToModify(EditSubUnitInfo editSubUnitInfo)
		{
			if (NAME.equals(getSpecialId()))
			{
				return editSubUnitInfo.getName();
			}
			if (COMMENT.equals(getSpecialId()))
			{
				// The comment editor starts from the current comment.
				return StringUtils.defaultString(editSubUnitInfo.getComment());
			}
			if (this.editUnitProperty == null)
			{
				return null;
			}
			return this.editUnitProperty.getValueToModify(editSubUnitInfo);
		}

		/**
		 * Name and comment values are cast to String and stored directly, always reporting a
		 * change; property columns pass the value on and return whatever EditUnitProperty.modify
		 * reports.
		 */
		public final boolean modify(EditSubUnitInfo editSubUnitInfo, Object value)
		{
			if (NAME.equals(getSpecialId()))
			{
				final String name = (String) value;
				editSubUnitInfo.setName(name);
				return true;
			}
			if (COMMENT.equals(getSpecialId()))
			{
				final String comment = (String) value;
				editSubUnitInfo.setComment(comment);
				return true;
			}
			if (this.editUnitProperty == null)
			{
				return false;
			}
			return this.editUnitProperty.modify(editSubUnitInfo, value);
		}

		public final String getColumnText(EditSubUnitInfo editSubUnitInfo)
		{
			if (NAME.equals(getSpecialId()))
			{
				return editSubUnitInfo.getName();
			}
			if (COMMENT.equals(getSpecialId()))
			{
				// The comment column shows no text; only its icon tells whether a comment is
				// present.
				return null;
			}
			if (this.editUnitProperty == null)
			{
				return null;
			}
			return this.editUnitProperty.getColumnText(editSubUnitInfo);
		}

		public final Image getColumnImage(EditSubUnitInfo editSubUnitInfo)
		{
			if (NAME.equals(getSpecialId()))
			{
				return editSubUnitInfo.getSubUnitType().getIcon();
			}
			if (COMMENT.equals(getSpecialId()))
			{
				// A null or empty comment gets the disabled variant of the comment icon, any other
				// text the normal one.
				if (!StringUtils.isEmpty(editSubUnitInfo.getComment()))
				{
					return MFImages.COMMENT_VALUE.get();
				}
				else
				{
					return MFImages.COMMENT_VALUE.getDisabled();
				}
			}
			if (this.editUnitProperty == null)
			{
				return null;
			}
			return this.editUnitProperty.getColumnImage(editSubUnitInfo);
		}

		/**
		 * Only property columns supply colours; the name and comment columns return null here and
		 * below.
		 */
		public Color getBackgroundColor(EditSubUnitInfo editSubUnitInfo)
		{
			if (this.editUnitProperty == null)
			{
				return null;
			}
			return this.editUnitProperty.getBackgroundColor(editSubUnitInfo);
		}

		public Color getForegroundColor(EditSubUnitInfo editSubUnitInfo)
		{
			if (this.editUnitProperty == null)
			{
				return null;
			}
			return this.editUnitProperty.getForegroundColor(editSubUnitInfo);
		}

	}

	
	/**
	 * Button cell editor for delete columns. The old value wraps the whole row, so getNewValue can
	 * reach the referenced property's value and set it to null. It always yields an empty string,
	 * and any error is logged rather than thrown.
	 */
	private final class ClearAttributeCellEditor extends AbstractActionButtonCellEditor
	{
		private final TableViewer fTableViewer;
		private final EditUnitProperty propertyInfo;

		public ClearAttributeCellEditor(TableViewer viewer, EditUnitProperty propertyInfo)
		{
			super(viewer);
			this.propertyInfo = propertyInfo;
			Preconditions.checkNotNull(this.propertyInfo);
			this.fTableViewer = viewer;
		}

		@Override
		protected Object getOldValue(EditChildInfo editChildInfo)
		{
			return new EditChildInfoToClear((EditSubUnitInfo) editChildInfo);
		}

		@SuppressWarnings("unchecked")
		@Override
		protected Object getNewValue(Object oldValue)
		{
			try
			{
				EditChildInfoToClear editChildInfoToClear = (EditChildInfoToClear) oldValue;
				IValue value = editChildInfoToClear.info.getValueFor(propertyInfo);
				value.modify(null);
				// The cleared value belongs to another column, so the viewer is refreshed to
				// repaint that cell and not just this one.
				fTableViewer.refresh();
			}
			catch (Throwable exception)
			{
				Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
			}
			return "";
		}

		@Override
		protected Object doGetValue()
		{
			return "";
		}

		@Override
		protected void doSetValue(Object value)
		{
		}

	}

	
	/**
	 * Wraps the row so the clear editor's old value carries the EditSubUnitInfo itself rather than
	 * a property value.
	 */
	private static final class EditChildInfoToClear
	{
		public final EditSubUnitInfo info;

		public EditChildInfoToClear(EditSubUnitInfo info)
		{
			this.info = info;
			Preconditions.checkNotNull(this.info);
		}
	}

	
	/**
	 * Base for button editors that fetch a new value from an external chooser; it only keeps the
	 * value the framework sets and hands it back unchanged.
	 */
	private abstract class AbstractDirectExternalCellEditor extends AbstractActionButtonCellEditor
	{
		protected final EditUnitProperty propertyInfo;
		private Object currentValue;

		public AbstractDirectExternalCellEditor(TableViewer viewer, EditUnitProperty propertyInfo)
		{
			super(viewer);
			this.propertyInfo = propertyInfo;
			Preconditions.checkNotNull(this.propertyInfo);
		}

		@Override
		protected Object doGetValue()
		{
			return currentValue;
		}

		@Override
		protected void doSetValue(Object value)
		{
			this.currentValue = value;
		}

	}

	
	private final class FileCellEditor extends AbstractDirectExternalCellEditor
	{
		private final String extension;

		public FileCellEditor(TableViewer viewer, EditUnitProperty propertyInfo)
		{
			super(viewer, propertyInfo);
			// The "extension" attribute of the unit property, trimmed, filters the file chooser; a
			// missing or empty attribute becomes "".
			this.extension = StringUtils.defaultIfEmpty(propertyInfo.getUnitProperty().get("extension"), "").trim();
		}

		@Override
		protected final Object getOldValue(EditChildInfo editChildInfo)
		{
			IValue<?> value = ((EditSubUnitInfo)editChildInfo).getValueFor(propertyInfo);
			return value.getValueToModify();
		}

		@Override
		protected Object getNewValue(Object oldValue)
		{
			try
			{
				String oldFilePath = ((String) oldValue);
				Button btn = (Button) getControl();
				// The button is shaded before the modal chooser opens.
				btn.setBackground(SystemColor.WIDGET_LIGHT_SHADOW.get());

				IMFRootElement rootElement = ((IMFElement) EditSubUnitsDialog.this.getEditHelper().getElement()).getRootElement();
				WorkspaceFileSelectionDialog.DialogResult path_file = WorkspaceFileSelectionDialog.chooseFileWithInitialValue(rootElement, oldFilePath,
					extension, EditSubUnitsDialog.this.getShell(), "Select a file:", true, true, null, null, null, "File Selection", true, true);
				// A cancelled chooser (null result or null path) keeps the previous path.
				IPath path = path_file != null? path_file.path : null;
				if (path == null)
				{
					return oldValue;
				}
				else
				{
					String ret = path.toString();
					// The chosen workspace path is returned in IPath string form, with '/'
					// separators.
					return org.apache.commons.lang.ObjectUtils.toString((ret), "");
				}
			}
			catch (Throwable exception)
			{
				Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
				return oldValue;
			}
		}
	}

	/**
	 * Button editor for XSD_TYPE columns. Its old value is the XSDTypeValue object, not a string,
	 * so getNewValue can read its filter and its linked provider property. It returns the chosen
	 * type name as a String.
	 */
	private final class XSDTypeCellEditor extends AbstractDirectExternalCellEditor
	{

		public XSDTypeCellEditor(TableViewer viewer, EditUnitProperty propertyInfo)
		{
			super(viewer, propertyInfo);
		}

		@Override
		protected final Object getOldValue(EditChildInfo editChildInfo)
		{
			return ((EditSubUnitInfo)editChildInfo).getValueFor(propertyInfo);
		}

		@Override
		protected Object getNewValue(Object oldValue)
		{
			XSDTypeValue xsdTypeValue = (XSDTypeValue) oldValue;
			String oldCurrentValue = xsdTypeValue.getCurrentValue();
			try
			{
				// The schema file comes from the same row's XSD provider column; with no linked
				// provider property the chooser gets a null schema path.
				EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo)getSingleEditChildInfo(getViewer());

				IMFRootElement rootElement = ((IMFElement) EditSubUnitsDialog.this.getEditHelper().getElement()).getRootElement();
				EditUnitProperty xsdProviderProperty = xsdTypeValue.getXSDProviderProperty();
				String schemaFilePath;
				if (xsdProviderProperty == null)
				{
					schemaFilePath = null;
				}
				else
				{
					XSDProviderValue providerValue = (XSDProviderValue)editSubUnitInfo.getValueFor(xsdProviderProperty);
					schemaFilePath = providerValue.getCurrentValue();
				}
				String newXSDType = XSDTypePropertyItem.chooseXSDType(rootElement, schemaFilePath, oldCurrentValue, null, false, xsdTypeValue.filter);
				// A cancelled chooser keeps the previous type name; errors below do the same after
				// logging.
				if (newXSDType == null)
				{
					return oldCurrentValue;
				}
				else
				{
					return newXSDType;
				}
			}
			catch (Throwable exception)
			{
				Logs.logError(exception, null, WRUIPlugin.getDefault().getBundle());
				return oldCurrentValue;
			}
		}
	}

	/**
	 * Assigns column indexes in sequence. For example, a helper with two edit properties gives
	 * Name at index 0 (width 42), the properties at 1 and 2, and the comment column at 3. The
	 * comment column has a null label and width 4, and is editable but not resizable.
	 */
	private final List<EditUnitParametersTableProperty> createTableProperties(EditSubUnitsHelper helper)
	{
		Preconditions.checkNotNull(helper);

		List<EditUnitParametersTableProperty> tProps = Lists.newArrayList();

		int index = 0;
		EditUnitParametersTableProperty nameTableProp = new EditUnitParametersTableProperty(null, index++, "Name", 42, true, true)
		{
			@Override
			String getSpecialId()
			{
				return EditUnitParametersTableProperty.NAME;
			}
		};
		tProps.add(nameTableProp);
		
		for (EditUnitProperty editUnitProperty : helper.getEditUnitProperties())
		{
			EditUnitParametersTableProperty ptp = new EditUnitParametersTableProperty(editUnitProperty, index++, editUnitProperty.type.label, editUnitProperty.width, editUnitProperty.isEditable, editUnitProperty.resizable);
			tProps.add(ptp);
		}
		
		EditUnitParametersTableProperty commentTableProp = new EditUnitParametersTableProperty(null, index++, null, 4, true, false)
		{
			@Override
			String getSpecialId()
			{
				return EditUnitParametersTableProperty.COMMENT;
			}
		};
		tProps.add(commentTableProp);
		
		return Collections.unmodifiableList(tProps);
	}

	@Override
	protected List<Button> createAddButtons(Composite buttonComposite)
	{
		EditSubUnitsHelper editUnitParametersHelper = getEditHelper();
		List<Button> btns = new ArrayList<Button>();
		final ISubPluginType subUnitType = editUnitParametersHelper.getSubUnitType();

		// One creation-data object is built per dialog and reused by every click of the Add
		// button.
		final SubUnitCreationData subUnitCreationData = new SubUnitCreationData(subUnitType);

		// In SWT button text '&' marks the following character, the first letter of the sub-unit
		// label, as the mnemonic.
		Button addButton = DialogUtils.createButton(buttonComposite, "Add &" + subUnitType.getLabel());
		GridData addButtonGridData = new GridData(GridData.FILL_HORIZONTAL);
		addButtonGridData.verticalAlignment = GridData.BEGINNING;
		addButton.setLayoutData(addButtonGridData);
		addButton.setEnabled(false);
		addButton.addSelectionListener(new SelectionAdapter()
		{
			public void widgetSelected(SelectionEvent e)
			{
				addRow(false, subUnitCreationData);
			}
		});
		btns.add(addButton);
		return btns;
	}

	@Override
	protected List<Property> createProperties()
	{
		// Fails with IllegalStateException on a second call, so the map is built only once.
		Preconditions.checkState(this.fTablePropertyByProperty == null);

		Map<Property, EditUnitParametersTableProperty> map = Maps.newHashMap();
		List<Property> properties = new ArrayList<Property>();
		for (EditUnitParametersTableProperty propertyDescr : this.fTableProperties)
		{
			properties.add(propertyDescr.property);
			// A repeated Property would make one descriptor unreachable through the map, so it is
			// rejected.
			Preconditions.checkState(!map.containsKey(propertyDescr.property));
			map.put(propertyDescr.property, propertyDescr);
		}
		this.fTablePropertyByProperty = Collections.unmodifiableMap(map);
		return properties;
	}

	/**
	 * Only rows holding an EditSubUnitInfo get a tooltip; for any other row data none is shown.
	 */
	@Override
	protected String computeToolTipText(TableItem item, TableColumn tableColumn, int columnIndex) {
		Object data = item.getData();
		if (!(data instanceof EditSubUnitInfo)) {
			return null;
		}
		else {
			return super.computeToolTipText(item, tableColumn, columnIndex);
		}
	}
	
	/**
	 * A Property missing from the map gets no cell editor.
	 */
	@Override
	protected CellEditor createCellEditor(TableViewer viewer, Property property) 
	{
		EditUnitParametersTableProperty editUnitParametersTableProperty = this.fTablePropertyByProperty.get(property);
		if (editUnitParametersTableProperty == null)
		{
			return null;
		}
		return editUnitParametersTableProperty.createCellEditor(viewer);
	}

	@Override
	protected int getFirstEditableColumn() 
	{
		// Column 0 is the name column.
		return 0;
	}

	@Override
	protected boolean useMovingButtons() 
	{
		return false;
	}

	/**
	 * This and the callbacks below share one pattern: cast the row to EditSubUnitInfo, find the
	 * descriptor for the Property, return false or null if there is none, and otherwise delegate
	 * to it.
	 */
	@Override
	public boolean canModify(EditChildInfo editChildInfo, Property property)
	{
		EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo) editChildInfo;
		EditUnitParametersTableProperty editUnitParametersTableProperty = this.fTablePropertyByProperty.get(property);
		if (editUnitParametersTableProperty == null)
		{
			return false;
		}
		return editUnitParametersTableProperty.canModify(editSubUnitInfo);
	}

	@Override
	public Object getValueToModify(EditChildInfo editChildInfo, Property property) 
	{
		EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo) editChildInfo;
		EditUnitParametersTableProperty editUnitParametersTableProperty = this.fTablePropertyByProperty.get(property);
		if (editUnitParametersTableProperty == null)
		{
			return null;
		}
		return editUnitParametersTableProperty.getValueToModify(editSubUnitInfo);
	}

	@Override
	public boolean modify(EditChildInfo editChildInfo, Property property, Object value)
	{
		EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo) editChildInfo;
		EditUnitParametersTableProperty editUnitParametersTableProperty = this.fTablePropertyByProperty.get(property);
		if (editUnitParametersTableProperty == null)
		{
			return false;
		}
		return editUnitParametersTableProperty.modify(editSubUnitInfo, value);
	}

	@Override
	public Color getBackgroundColor(EditChildInfo editChildInfo, Property property)
	{
		EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo) editChildInfo;
		EditUnitParametersTableProperty editUnitParametersTableProperty = this.fTablePropertyByProperty.get(property);
		if (editUnitParametersTableProperty == null)
		{
			return null;
		}
		return editUnitParametersTableProperty.getBackgroundColor(editSubUnitInfo);
	}

	@Override
	public Color getForegroundColor(EditChildInfo editChildInfo, Property property)
	{
		EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo) editChildInfo;
		EditUnitParametersTableProperty editUnitParametersTableProperty = this.fTablePropertyByProperty.get(property);
		if (editUnitParametersTableProperty == null)
		{
			return null;
		}
		return editUnitParametersTableProperty.getForegroundColor(editSubUnitInfo);
	}

	@Override
	public String getColumnText(EditChildInfo editChildInfo, Property property)
	{
		EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo) editChildInfo;
		EditUnitParametersTableProperty editUnitParametersTableProperty = this.fTablePropertyByProperty.get(property);
		if (editUnitParametersTableProperty == null)
		{
			return null;
		}
		return editUnitParametersTableProperty.getColumnText(editSubUnitInfo);
	}

	@Override
	public Image getColumnImage(EditChildInfo editChildInfo, Property property)
	{
		EditSubUnitInfo editSubUnitInfo = (EditSubUnitInfo) editChildInfo;
		EditUnitParametersTableProperty editUnitParametersTableProperty = this.fTablePropertyByProperty.get(property);
		if (editUnitParametersTableProperty == null)
		{
			return null;
		}
		return editUnitParametersTableProperty.getColumnImage(editSubUnitInfo);
	}

}
