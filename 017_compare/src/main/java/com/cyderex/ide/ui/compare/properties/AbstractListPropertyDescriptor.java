/*
 * Shows a repeated child element as a table in a compare view, with one row per child selected by
 * this descriptor's id and one column per configured attribute. Subclasses must call
 * setAttributeInfos before createControls, getContent, getRowInfos or copy, because all of them
 * read the attribute list. getRowInfos wraps each selected child in a RowInfo. getContent joins
 * the rows' serialized text for comparison, updateControls passes rows to the TableViewer stored
 * in the table's data, and copy replaces the target's children with new copies of the source's
 * children while collecting undo operations.
 */
package com.cyderex.ide.ui.compare.properties;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.compare.UndoManager;
import com.cyderex.commons.mf.ui.compare.properties.AbstractPropertyDescriptor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IUnitSubElement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

public abstract class AbstractListPropertyDescriptor extends
		AbstractPropertyDescriptor {

	/**
	 * Ends each field (attribute name, id-ref flag, value) in the text built by
	 * RowInfo.getContent, so adjacent fields stay distinguishable.
	 */
	private final static char VALUE_SEP = '\002';

	/**
	 * Column definitions in display order: entry i names table column i and is the attribute read
	 * by RowInfo.getValue(i).
	 */
	private List<AttributeInfo> attributeInfos;

	public AbstractListPropertyDescriptor(String id, String labelText,
			boolean enabled, IMFCompareManager compareManager) {
		super(id, labelText, enabled, compareManager);
	}

	protected final void setAttributeInfos(List<AttributeInfo> attributeInfos) {
		this.attributeInfos = attributeInfos;
	}

	/**
	 * Joins each row's getContent in child order with no extra separator; a null element yields an
	 * empty string because getRowInfos returns no rows.
	 */
	public final String getContent(IMFElement elem, IProject project) {
		RowInfo[] rows = getRowInfos(elem, project);
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < rows.length; i++) {
			RowInfo row = rows[i];
			String c = row.getContent();
			sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Returns null because createControls puts the label text on the group it creates.
	 */
	public final Control createLabel(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler) {
		return null;
	}

	public final Control createControls(Composite parent,
			TabbedPropertySheetWidgetFactory toolkit,
			final PropertyColorPainterHandler colorHandler,
			boolean showLeftButton, boolean showRightButton,
			MFContentMergeComposite.EditableType editableType) {
		Composite comp = createGroup(parent, toolkit, getLabelText(),
				colorHandler);

		Table table = toolkit.createTable(comp, SWT.BORDER | SWT.MULTI
				| SWT.V_SCROLL | SWT.H_SCROLL | SWT.FULL_SELECTION);
		table.setFont(parent.getFont());
		table.setLinesVisible(true);

		GridData gridData = new GridData(GridData.FILL_BOTH
				| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL);
		// Sizes the table to about six text lines.
		gridData.heightHint = DialogUtils.convertHeightInCharsToPixels(table,
				6);
		table.setLayoutData(gridData);

		int columnCount = attributeInfos.size();
		// Splits a width of 70 characters evenly across the columns, so three attributes give each
		// column a third of it.
		int cw = DialogUtils.convertWidthInCharsToPixels(table, 70)
				/ columnCount;
		CellEditor[] editors = new CellEditor[columnCount];
		String[] columnProperties = new String[columnCount];
		for (int i = 0; i < columnCount; i++) {
			AttributeInfo attributeInfo = attributeInfos.get(i);
			String attributeName = attributeInfo.getAttributeName();
			TableColumn column = new TableColumn(table, SWT.LEFT, i);
			column.setText(attributeName);
			column.setWidth(cw);
			columnProperties[i] = attributeName;
			editors[i] = new TextCellEditor(table);
		}

		TableViewer viewer = new TableViewer(table);
		// updateControls gets the viewer back from the table's data, so this link must be set
		// before any update.
		table.setData(viewer);
		viewer.setColumnProperties(columnProperties);
		viewer.setCellEditors(editors);
		viewer.setLabelProvider(new TableLabelProvider());

		viewer.setContentProvider(new ArrayContentProvider());
		// Starts with an empty array, since getRowInfos returns no rows for a null element; real
		// rows arrive through updateControls.
		viewer.setInput(getRowInfos(null, null));

		return table;
	}

	/**
	 * Returns a new RowInfo for each child that elem.selectElements(getId()) selects, in that
	 * order, and all of them share this descriptor's attribute list.
	 */
	protected final RowInfo[] getRowInfos(IMFElement elem, IProject project) {
		if (elem == null) {
			return new RowInfo[0];
		}
		List<IMFElement> subElems = elem.selectElements(getId());
		int count = subElems.size();
		RowInfo[] res = new RowInfo[count];
		for (int i = 0; i < count; i++) {
			IMFElement subElem = subElems.get(i);
			res[i] = new RowInfo(attributeInfos, subElem, project,
					getCompareManager());
		}
		return res;
	}

	public final void updateControls(Control controls, IMFElement elem,
			IProject project, IMFElement secondaryElem, IProject secondaryProject) {
		RowInfo[] rows = getRowInfos(elem, project);
		Table table = (Table) controls;
		TableViewer viewer = (TableViewer) table.getData();
		viewer.setInput(rows);
	}

	public final UndoManager.CompoundOperation copy(IMFElement sourceElem,
			IProject sourceProject, IMFElement targetElem, IProject targetProject) {
		List<IMFElement> subElemsToRemove = targetElem.selectElements(getId());
		UndoManager.CompoundOperation compOp = new UndoManager.CompoundOperation();

		// Removes the target's existing children last-to-first, building each toggle operation
		// before removeChild while the child is still attached.
		Collections.reverse(subElemsToRemove);
		for (IMFElement subElem : subElemsToRemove) {
			UndoManager.Operation op = UndoManager.Factory.getToggleElementOperation(
					subElem, (MFElement) targetElem, false);
			((MFElement) targetElem).removeChild(subElem);
			if (op != null) {
				compOp.add(op);
			}
		}

		List<IMFElement> subElemsToCopy = sourceElem.selectElements(getId());
		// Each copy is a new generic element named by the id, and it gets only the configured
		// attributes whose value is not empty; other attributes and nested children are not
		// copied.
		for (IMFElement subElem : subElemsToCopy) {
			MFElement newElem = (MFElement) MFRegistry.getModelFactory(
					getCompareManager().getModelId()).createGenericElement(
					IUnitSubElement.class, getId());
			for (AttributeInfo info : attributeInfos) {
				String attributeName = info.getAttributeName();
				String value = subElem.valueOf("@" + attributeName);
				if (!"".equals(value)) {
					newElem.setAttribute(attributeName, value);
				}
			}
			((MFElement) targetElem).addChild(newElem, null);

			UndoManager.Operation op = UndoManager.Factory.getToggleElementOperation(
					newElem, (MFElement) targetElem, true);
			if (op != null) {
				compOp.add(op);
			}
		}
		// Returns null when no operation was recorded, for example when both sides have no such
		// children.
		return compOp.isEmpty() ? null : compOp;
	}

	/**
	 * Describes one column: the attribute name, plus whether its value is an id reference that
	 * should be resolved to a label.
	 */
	public static final class AttributeInfo {

		private String attributeName;

		private boolean idRefFlag;

		public AttributeInfo(String attributeName, boolean idRefFlag) {
			this.attributeName = attributeName;
			this.idRefFlag = idRefFlag;
		}

		public String getAttributeName() {
			return attributeName;
		}

		public boolean isIdRef() {
			return idRefFlag;
		}
	}

	/**
	 * Ties one child element to the shared attribute list, the project and the compare manager, so
	 * label and content lookups can resolve id references.
	 */
	public static final class RowInfo {

		private List<AttributeInfo> attributeInfos;

		private final IMFElement elem;

		private final IProject project;

		private final IMFCompareManager compareManager;

		public RowInfo(List<AttributeInfo> attributeInfos, IMFElement elem,
				IProject project, IMFCompareManager compareManager) {
			this.attributeInfos = attributeInfos;
			this.elem = elem;
			this.project = project;
			this.compareManager = compareManager;
		}

		public List<AttributeInfo> getAttributeInfos() {
			return attributeInfos;
		}

		public String getValue(int index) {
			AttributeInfo attributeInfo = attributeInfos.get(index);
			String attributeName = attributeInfo.getAttributeName();
			return elem.valueOf("@" + attributeName);
		}

		public boolean isIdRef(int index) {
			AttributeInfo attributeInfo = attributeInfos.get(index);
			return attributeInfo.isIdRef();
		}

		public IMFElement getWebMLElement() {
			return elem;
		}

		/**
		 * For each attribute in turn, appends the name, separator, "1" or "0" for the id-ref flag,
		 * separator, the value, then a separator. Id-ref values are first replaced by
		 * getIdRefsContent. One plain attribute "name" with value "a" gives name, sep, 0, sep, a,
		 * sep.
		 */
		public String getContent() {
			StringBuffer sb = new StringBuffer();
			for (AttributeInfo info : attributeInfos) {
				String attributeName = info.getAttributeName();
				sb.append(attributeName);
				boolean isIdRefFlag = info.isIdRef();
				String value = elem.valueOf("@" + attributeName);
				if (isIdRefFlag) {
					value = getIdRefsContent(elem, project, value,
							compareManager);
				}
				sb.append(VALUE_SEP);
				sb.append(isIdRefFlag ? "1" : "0");
				sb.append(VALUE_SEP);
				sb.append(value);
				sb.append(VALUE_SEP);
			}
			return sb.toString();
		}

		/**
		 * Gathers ids only from id-ref attributes, parsing each raw attribute value with
		 * getLastIdRefsList.
		 */
		public List<String> getLastIdRefs() {
			List<String> list = new ArrayList<String>();
			for (AttributeInfo info : attributeInfos) {
				if (info.isIdRef()) {
					String attributeName = info.getAttributeName();
					String value = elem.valueOf("@" + attributeName);
					list.addAll(AbstractListPropertyDescriptor
							.getLastIdRefsList(value));
				}
			}
			return list;
		}
	}

	private class TableLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		public TableLabelProvider() {
		}

		/**
		 * Id-ref columns show the resolved label, or "-" when it is empty, followed by the raw
		 * value in brackets: an empty label for "x1" gives "- [x1]". Other columns show the value,
		 * with null turned into "".
		 */
		public String getColumnText(Object element, int columnIndex) {
			RowInfo info = (RowInfo) element;
			String value = info.getValue(columnIndex);
			if (info.isIdRef(columnIndex)) {
				IMFElement elem = info.getWebMLElement();
				String label = getCompareManager().getCompareLabelProvider()
						.getTextByIdRef(elem.getRootElement(), value,
								info.project);
				return StringUtils.defaultIfEmpty(label, "-") + " [" + value
						+ "]";
			} else {
				return StringUtils.defaultString(value);
			}
		}

		/**
		 * The table shows no images in any column.
		 */
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}

	}
}
