/*
 * Shows an id-list attribute as a table with one row per id, in stored order, each row labeled by
 * the compare label provider in the model of its element. createControls returns the table inside
 * a titled group, and updateControls rebuilds its rows from getContent on every call. Content and
 * copy are those of the attribute, so a change in order alone counts as a difference.
 */
package com.cyderex.commons.mf.ui.compare.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;
import com.cyderex.commons.mf.ui.compare.IMFCompareManager;
import com.cyderex.commons.mf.ui.compare.MFContentMergeComposite;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

/**
 * An attribute holding an ordered list of ids; the order counts in the compare, and the ids are
 * shown one per row.
 */
public class OrderPropertyDescriptor extends AttributePropertyDescriptor {

	/** One id of the list, with the model it belongs to. */
	public static final class Data {

		public final String idRef;

		/**
		 * The root of the model the id is resolved in, kept for each row so each side's labels
		 * come from its own model.
		 */
		public final IMFRootElement rootElement;

		public final IProject project;

		public Data(String idRef, IMFRootElement rootElement, IProject project) {
			this.idRef = idRef;
			this.rootElement = rootElement;
			this.project = project;
		}
	}

	public OrderPropertyDescriptor(String id, String labelText, boolean enabled, IMFCompareManager compareManager) {
		super(id, labelText, enabled, compareManager);
	}

	/** The text of a row: the label of the element of the id. */
	@SuppressWarnings("unchecked")
	protected String getColumnText(Data data) {
		if (data == null) {
			return "";
		}
		IMFCompareLabelProvider<IMFElement> lp = getCompareManager().getCompareLabelProvider();
		// With no label provider the row shows the raw id.
		return lp != null ? lp.getTextByIdRef(data.rootElement, data.idRef, data.project) : data.idRef;
	}

	@Override
	public Control createControls(Composite parent, TabbedPropertySheetWidgetFactory toolkit,
			PropertyColorPainterHandler colorHandler, boolean showLeftButton, boolean showRightButton,
			MFContentMergeComposite.EditableType editableType) {
		Composite group = createGroup(parent, toolkit, getLabelText(), colorHandler);
		Table table = toolkit.createTable(group, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION);
		GridData data = new GridData(SWT.FILL, SWT.FILL, true, true);
		data.heightHint = 80;
		table.setLayoutData(data);
		// The table, not the group, is returned, so updateControls receives the Table.
		return table;
	}

	@Override
	public void updateControls(Control controls, IMFElement elem, IProject project, IMFElement secondaryElem,
			IProject secondaryProject) {
		// A disposed table goes to the base method, which only fills a Text, so the table is left
		// alone.
		if (!(controls instanceof Table) || controls.isDisposed()) {
			super.updateControls(controls, elem, project, secondaryElem, secondaryProject);
			return;
		}
		Table table = (Table) controls;
		// Rows are cleared first so repeated updates do not pile up, and a null elem leaves the
		// table empty.
		table.removeAll();
		if (elem == null) {
			return;
		}
		// Splits like getLastIdRefsList but on the defaulted content: "b a" gives a row for b,
		// then a row for a.
		for (String token : getContent(elem, project).trim().split("\\s+")) {
			if (!token.isEmpty()) {
				new TableItem(table, SWT.NONE).setText(getColumnText(new Data(token, elem.getRootElement(), project)));
			}
		}
	}
}
