/*
 * Edits the parameters of a port definition in a two-column table: a name column and a narrow
 * comment column. Each column is described by an inner EditParametersTableProperty. The
 * constructor builds these descriptors into fTableProperties, and createProperties hands their
 * framework Property objects to the superclass and records which descriptor owns each one. The
 * per-cell callbacks (canModify, getValueToModify, modify, colours, text, image) look up the
 * descriptor for the given Property and delegate to it, casting the row to the helper's
 * EditPortDefinitionParameterInfo. createProperties may run only once, and every delegating method
 * dereferences the map it fills.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand.EditChildInfo;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IComment;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.ui.dialogs.EditPortDefinitionParametersHelper.EditPortDefinitionParameterInfo;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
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
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

public class EditPortDefinitionParametersDialog
		extends AbstractMultiEditDialog<EditPortDefinitionParametersHelper> {

	/**
	 * Column descriptor whose behaviour is chosen only by getSpecialId, which the anonymous
	 * subclasses override to return NAME or COMMENT. The base version returns null, so a plain
	 * instance gets no editor, text or image and cannot be modified.
	 */
	private class EditParametersTableProperty {

		private static final String NAME = "NAME"; //$NON-NLS-1$
		private static final String COMMENT = "COMMENT"; //$NON-NLS-1$

		/**
		 * Framework column object handed out by createProperties; it is also the key under which
		 * this descriptor is stored in fTablePropertyByProperty.
		 */
		public final Property property;

		@SuppressWarnings("synthetic-access")
		EditParametersTableProperty(int index, String displayHeader,
				int displayWidth, boolean displayEditable, boolean displayResizable) {
			// The id is the simple class name, '#' and the index, so index 1 gives
			// "EditParametersTableProperty#1". Editable and resizable are forced false when the
			// width is not positive.
			this.property = new Property(
					new StringBuilder(EditParametersTableProperty.class.getSimpleName()).append('#').append(index).toString(), 
					index,
					displayHeader,
					displayWidth, 
					displayEditable && displayWidth > 0, 
					displayResizable && displayWidth > 0
			);
		}
		
		String getSpecialId() {
			return null;
		}
		
		/**
		 * NAME gets a NameCellEditor on the table. COMMENT gets a CommentCellEditor on the viewer,
		 * labelled with the generic IComment text.
		 */
		public CellEditor createCellEditor(final TableViewer viewer) {
			if (NAME.equals(getSpecialId())) {
				return new NameCellEditor(EditPortDefinitionParametersDialog.this, viewer.getTable());
			} else if (COMMENT.equals(getSpecialId())) {
				return new CommentCellEditor(EditPortDefinitionParametersDialog.this, viewer, WebMLElementLabelProvider.getGenericText(IComment.class));
			}
			return null;
		}
		
		/**
		 * Any column with a non-empty special id is modifiable; the row itself is not consulted.
		 */
		public final boolean canModify(EditPortDefinitionParameterInfo editPortDefinitionParameterInfo) {
			return !Strings.isNullOrEmpty(getSpecialId());
		}

		public final Object getValueToModify(EditPortDefinitionParameterInfo editPortDefinitionParameterInfo) {
			if (NAME.equals(getSpecialId())) {
				return editPortDefinitionParameterInfo.getName();
			} else if (COMMENT.equals(getSpecialId())) {
				// A null comment is handed to the editor as "".
				return StringUtils.defaultString(editPortDefinitionParameterInfo.getComment());
			}
			return null;
		}

		/**
		 * newValue is cast to String, so the editors must return strings. The result is true after
		 * a NAME or COMMENT write and false for any other column.
		 */
		public final boolean modify(EditPortDefinitionParameterInfo editPortDefinitionParameterInfo, Object newValue) {
			if (NAME.equals(getSpecialId())) {
				final String name = (String)newValue;

				editPortDefinitionParameterInfo.setName(name);
				return true;
			} else if (COMMENT.equals(getSpecialId())) {
				final String comment = (String)newValue;
				
				editPortDefinitionParameterInfo.setComment(comment);
				return true;
			}
			return false;
		}

		/**
		 * The comment column shows no text; its state is conveyed only by the image from
		 * getColumnImage.
		 */
		public final String getColumnText(EditPortDefinitionParameterInfo editPortDefinitionParameterInfo) {
			if (NAME.equals(getSpecialId())) {
				return editPortDefinitionParameterInfo.getName();
			} else if (COMMENT.equals(getSpecialId())) {
				return null;
			}
			return null;
		}
		
		public final Image getColumnImage(EditPortDefinitionParameterInfo editPortDefinitionParameterInfo) {
			if (NAME.equals(getSpecialId())) {
				return WebMLElementLabelProvider.INSTANCE.getGenericImage(IPortDefinitionParameter.class);
			} else if (COMMENT.equals(getSpecialId())) {
				// Shows the normal comment icon when the row has a comment and the disabled
				// variant when it is empty, so the four-pixel column still signals whether a
				// comment exists.
				if (!StringUtils.isEmpty(editPortDefinitionParameterInfo.getComment())) {
					return MFImages.COMMENT_VALUE.get();
				}
				return MFImages.COMMENT_VALUE.getDisabled();
			}
			return null;
		}
		
		/**
		 * Null colours leave the table's defaults in place.
		 */
		public Color getBackgroundColor(EditPortDefinitionParameterInfo editPortDefinitionParameterInfo) {
			return null;
		}
		
		public Color getForegroundColor(EditPortDefinitionParameterInfo editPortDefinitionParameterInfo) {
			return null;
		}
	}

	/**
	 * Descriptors in column order, built once in the constructor and wrapped as unmodifiable.
	 */
	private final List<EditParametersTableProperty> fTableProperties;
	/**
	 * Null until createProperties fills it; after that it is read-only.
	 */
	private Map<Property, EditParametersTableProperty> fTablePropertyByProperty;

	public EditPortDefinitionParametersDialog(Shell shell, final IPortDefinition<?> portDefinition,
			String windowTitle, String tabText, String helpContextId) {
		// The helper wrapping the port definition is created here, and the generic parameter label
		// is passed to the superclass.
		super(shell, new EditPortDefinitionParametersHelper(portDefinition), windowTitle,
				tabText, helpContextId,
				null,
				WebMLElementLabelProvider.getGenericText(IPortDefinitionParameter.class));
		fTableProperties = createTableProperties(getEditHelper());
	}

	private final List<EditParametersTableProperty> createTableProperties(EditPortDefinitionParametersHelper helper) {
		Preconditions.checkNotNull(helper);

		final List<EditParametersTableProperty> tProps = Lists.newArrayList();

		// The index increments per column, so Name is column 0 and the comment column is 1,
		// matching getFirstEditableColumn.
		int index = 0;

		// Name column: header "Name", width 62, editable and resizable.
		tProps.add(new EditParametersTableProperty(index++, "Name", 62, true, true){
			@SuppressWarnings("synthetic-access")
			@Override
			String getSpecialId() {
				return EditParametersTableProperty.NAME;
			}
		});
		
		// Comment column: no header, width 4, editable, not resizable. Because 4 is positive, the
		// editable flag survives the width check in the descriptor.
		tProps.add(new EditParametersTableProperty(index++, null, 4, true, false){
			@SuppressWarnings("synthetic-access")
			@Override
			String getSpecialId() {
				return EditParametersTableProperty.COMMENT;
			}
		});

		return Collections.unmodifiableList(tProps);
	}

	@Override
	protected List<Button> createAddButtons(Composite buttonComposite) {
		final List<Button> btns = new ArrayList<Button>();
		Button addButton = DialogUtils.createButton(buttonComposite, "Add &Parameter");
		GridData addButtonGridData = new GridData(GridData.FILL_HORIZONTAL);
		addButtonGridData.verticalAlignment = GridData.BEGINNING;
		addButton.setLayoutData(addButtonGridData);
		addButton.setEnabled(false);
		// A click calls the superclass addRow with false and null.
		addButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent evt) {
				addRow(false, null);
			}
		});
		btns.add(addButton);
		return btns;
	}

	protected List<Property> createProperties() {
		// Guards against a second call, which would throw IllegalStateException instead of
		// rebuilding the map.
		Preconditions.checkState(fTablePropertyByProperty == null);

		final Map<Property, EditParametersTableProperty> map = Maps.newHashMap();
		final List<Property> properties = new ArrayList<Property>();

		for (EditParametersTableProperty propertyDescr : fTableProperties) {
			properties.add(propertyDescr.property);
			// Each Property must be distinct; a duplicate throws before the map is published, so
			// fTablePropertyByProperty stays null.
			Preconditions.checkState(!map.containsKey(propertyDescr.property));
			map.put(propertyDescr.property, propertyDescr);
		}
		fTablePropertyByProperty = Collections.unmodifiableMap(map);
		return properties;
	}

	@Override
	protected String computeToolTipText(
			TableItem item, TableColumn tableColumn, int tableColumnIndex){
		final Object data = item.getData();
		// Items whose data is not a parameter info, including null data, get no tooltip; all other
		// items use the superclass text.
		if (!(data instanceof EditPortDefinitionParameterInfo)) {
			return null;
		}
		return super.computeToolTipText(item, tableColumn, tableColumnIndex);
	}
	
	/**
	 * An unknown Property yields no cell editor.
	 */
	protected CellEditor createCellEditor(final TableViewer viewer, final Property property) {
		final EditParametersTableProperty editParametersTableProperty = fTablePropertyByProperty.get(property);
		if (editParametersTableProperty == null) {
			return null;
		}
		return editParametersTableProperty.createCellEditor(viewer);
	}

	@Override
	protected int getFirstEditableColumn() {
		// Column 0, the Name column, is the first editable one.
		return 0;
	}

	@Override
	protected boolean useMovingButtons() {
		// No move buttons are offered.
		return false;
	}

	/**
	 * The cast throws ClassCastException for any other EditChildInfo type; the helper creates only
	 * EditPortDefinitionParameterInfo rows.
	 */
	public boolean canModify(final EditChildInfo editChildInfo, final Property property){
		final EditPortDefinitionParameterInfo editPortDefinitionParameterInfo = (EditPortDefinitionParameterInfo)editChildInfo;

		final EditParametersTableProperty editParametersTableProperty = fTablePropertyByProperty.get(property);
		if (editParametersTableProperty == null) {
			return false;
		}
		return editParametersTableProperty.canModify(editPortDefinitionParameterInfo);
	}
	
	/**
	 * Unknown columns yield null; otherwise the descriptor supplies the name, or the comment with
	 * null mapped to "".
	 */
	public Object getValueToModify(final EditChildInfo editChildInfo, final Property property){
		final EditPortDefinitionParameterInfo editPortDefinitionParameterInfo = (EditPortDefinitionParameterInfo)editChildInfo;

		final EditParametersTableProperty editParametersTableProperty = fTablePropertyByProperty.get(property);
		if (editParametersTableProperty == null) {
			return null;
		}
		return editParametersTableProperty.getValueToModify(editPortDefinitionParameterInfo);
	}

	/**
	 * Unknown columns report false, meaning nothing was changed.
	 */
	public boolean modify(final EditChildInfo editChildInfo, final Property property, final Object newValue){
		final EditPortDefinitionParameterInfo editPortDefinitionParameterInfo = (EditPortDefinitionParameterInfo)editChildInfo;

		final EditParametersTableProperty editParametersTableProperty = fTablePropertyByProperty.get(property);
		if (editParametersTableProperty == null) {
			return false;
		}
		return editParametersTableProperty.modify(editPortDefinitionParameterInfo, newValue);
	}

	/**
	 * Every known descriptor returns null, so rows keep the default background.
	 */
	public Color getBackgroundColor(final EditChildInfo editChildInfo, final Property property){
		final EditPortDefinitionParameterInfo editPortDefinitionParameterInfo = (EditPortDefinitionParameterInfo)editChildInfo;

		final EditParametersTableProperty editParametersTableProperty = fTablePropertyByProperty.get(property);
		if (editParametersTableProperty == null) {
			return null;
		}
		return editParametersTableProperty.getBackgroundColor(editPortDefinitionParameterInfo);
	}

	/**
	 * Same lookup as the background; every known descriptor returns null.
	 */
	public Color getForegroundColor(final EditChildInfo editChildInfo, final Property property){
		final EditPortDefinitionParameterInfo editPortDefinitionParameterInfo = (EditPortDefinitionParameterInfo)editChildInfo;

		final EditParametersTableProperty editParametersTableProperty = fTablePropertyByProperty.get(property);
		if (editParametersTableProperty == null) {
			return null;
		}
		return editParametersTableProperty.getForegroundColor(editPortDefinitionParameterInfo);
	}
	
	/**
	 * Only the Name column produces text.
	 */
	public String getColumnText(final EditChildInfo editChildInfo, final Property property){
		final EditPortDefinitionParameterInfo editPortDefinitionParameterInfo = (EditPortDefinitionParameterInfo)editChildInfo;

		final EditParametersTableProperty editParametersTableProperty = fTablePropertyByProperty.get(property);
		if (editParametersTableProperty == null) {
			return null;
		}
		return editParametersTableProperty.getColumnText(editPortDefinitionParameterInfo);
	}

	/**
	 * Name shows the generic parameter image, and the comment column shows the comment icon in its
	 * enabled or disabled form.
	 */
	public Image getColumnImage(final EditChildInfo editChildInfo, final Property property){
		final EditPortDefinitionParameterInfo editPortDefinitionParameterInfo = (EditPortDefinitionParameterInfo)editChildInfo;

		final EditParametersTableProperty editParametersTableProperty = fTablePropertyByProperty.get(property);
		if (editParametersTableProperty == null) {
			return null;
		}
		return editParametersTableProperty.getColumnImage(editPortDefinitionParameterInfo);
	}
}
