package com.cyderex.mf.ui.editors;

import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.forms.widgets.TableWrapLayout;

/**
 * Layouts of the form editors' pages.
 */
public final class FormEditors {

	private FormEditors() {
	}

	/** A grid of numColumns with the form margins. */
	public static void setGridLayout(Composite composite, int numColumns) {
		GridLayout layout = new GridLayout(numColumns, false);
		layout.marginWidth = 6;
		layout.marginHeight = 6;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 6;
		composite.setLayout(layout);
	}

	/** A grid of numColumns separated like the sections of a sash form (no outer margin). */
	public static void setGridLayoutSashBorder(Composite composite, int numColumns) {
		GridLayout layout = new GridLayout(numColumns, true);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		layout.horizontalSpacing = 12;
		composite.setLayout(layout);
	}

	/** A table wrap layout of numColumns with the form margins. */
	public static void setTableWrapLayout(Composite composite, int numColumns) {
		TableWrapLayout layout = new TableWrapLayout();
		layout.numColumns = numColumns;
		layout.makeColumnsEqualWidth = false;
		layout.leftMargin = 6;
		layout.rightMargin = 6;
		layout.topMargin = 6;
		layout.bottomMargin = 6;
		layout.horizontalSpacing = 10;
		layout.verticalSpacing = 6;
		composite.setLayout(layout);
	}
}
