/*
 * Provides the shared frame for the wizard's read-only detail panels: a horizontal sash with two
 * scrolled forms, each topped by a title header and then filled by a subclass. Subclasses add
 * their widgets in createLeftFormItems and createRightFormItems, which the constructor calls. They
 * show a node in fillItems, which setInput calls before refreshing both headers from the node's
 * name and its model or XSD image. The create helpers place widgets in the forms' two-column grids
 * so each label and field share a row, and all widgets come from one form toolkit that dispose
 * releases.
 */
package com.cyderex.ide.xsd.ui.wiewers;

import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.xsd.ui.model.SyncNode;
import com.cyderex.ide.xsd.ui.model.XsdSyncModel;
import com.cyderex.ide.xsd.ui.wizard.SynchronizationPage;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.widgets.ExpandableComposite;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public abstract class ElementPanel<T extends SyncNode> extends Composite {
	
	private SashForm sashForm;
	private ScrolledForm leftForm;
	private ScrolledForm rightForm;
	protected TitleSection leftHeader;
	protected TitleSection rightHeader;
	protected final XsdSyncModel syncModel;

	protected FormToolkit toolkit;
	protected SynchronizationPage page;
	
	/**
	 * Holds the node last passed to setInput; it is cleared on dispose.
	 */
	private T element;

	public ElementPanel(SynchronizationPage page, Composite parent, XsdSyncModel syncModel) {
		super(parent, SWT.NONE);
		this.syncModel = syncModel;
		this.page = page;
		GridLayout gridLayout = new GridLayout();
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		setLayout(gridLayout);
		// One toolkit per panel supplies all widgets and colors and is disposed with the panel.
		toolkit = new FormToolkit(parent.getDisplay());
	    toolkit.paintBordersFor(parent);
		sashForm = new SashForm(this, SWT.HORIZONTAL);
		sashForm.setLayout(new FillLayout());
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));
		leftForm = toolkit.createScrolledForm(sashForm);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		leftForm.getBody().setLayout(layout);
		// The left header spans both grid columns; a width hint of zero lets it take its width
		// from the form rather than from its title.
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 0;
		leftHeader = new TitleSection(leftForm.getBody(), toolkit);
		leftHeader.setLayoutData(gd);
		// The hooks run inside this constructor, before the subclass constructor body. Subclass
		// fields they assign must therefore have no initializers, since those would run afterwards
		// and reset them.
		createLeftFormItems(leftForm.getBody());
		rightForm = toolkit.createScrolledForm(sashForm);
		layout = new GridLayout();
		layout.numColumns = 2;
		rightForm.getBody().setLayout(layout);
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 2;
		gd.grabExcessHorizontalSpace = true;
		rightHeader = new TitleSection(rightForm.getBody(), toolkit);
		rightHeader.setLayoutData(gd);
		createRightFormItems(rightForm.getBody());
	}
	
	/**
	 * Callers must pass a node of the panel's type T, since it is cast to T. Widgets are filled
	 * before the headers are retitled.
	 */
	public void setInput(SyncNode element) {
		this.element = (T) element;
		fillItems((T) element);
		updateHeaders((T) element);
	}

	protected void updateHeaders(T element) {
		leftHeader.setTitle(getLeftText(element), getLeftImage(element));
		rightHeader.setTitle(getRighText(element), getRightImage(element));
	}

	protected abstract void createLeftFormItems(Composite form);

	protected abstract void createRightFormItems(Composite form);

	protected abstract void fillItems(T node);

	protected String getLeftText(T element) {
		return element.getName();
	}

	protected String getRighText(T element) {
		return element.getName();
	}

	protected Image getLeftImage(T element) {
		return element.getModelImage();
	}

	protected Image getRightImage(T element) {
		return element.getXsdImage();
	}

	/**
	 * Adds a label and a disabled, non-editable single-line field that fills the rest of the row.
	 * Both are returned so a caller can hide the label as well as the field.
	 */
	protected Pair<Label, Text> createTextField(String name, Composite form) {
		Label label = toolkit.createLabel(form, name);
		Text text = toolkit.createText(form, "", SWT.SINGLE);
		text.setEditable(false);
		text.setEnabled(false);
		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = GridData.FILL;
		text.setLayoutData(gridData);
		return new Pair<Label, Text>(label, text);
	}

	protected Button createCheckBox(String name, Composite form) {
		Button check = toolkit.createButton(form, name, SWT.CHECK);
		check.setEnabled(false);
		return check;
	}

	/**
	 * Dirty fields get the toolkit's registered border color as background and clean ones the form
	 * background; the TableItem overload does the same for table rows.
	 */
	protected void setDirty(Text text, boolean dirty) {
		if (dirty) {
			text.setBackground(toolkit.getColors().getColor("org.eclipse.ui.forms.TB_BORDER"));
		} else {
			text.setBackground(toolkit.getColors().getBackground());
		}
	}

	protected void setDirty(TableItem tableItem, boolean dirty) {
		if (dirty) {
			tableItem.setBackground(toolkit.getColors().getColor("org.eclipse.ui.forms.TB_BORDER"));
		} else {
			tableItem.setBackground(toolkit.getColors().getBackground());
		}
	}

	/**
	 * Builds a Name/Value table spanning both columns. Each column gets its title length plus 50 -
	 * 10 * 2 = 30 characters, so "Name" is 34 and "Value" 35 characters wide, converted to pixels
	 * by the page.
	 */
	protected Table createPropertySection(Composite form) {
		Table table = toolkit.createTable(form, SWT.NONE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);
		String[] cols = new String[] { "Name", "Value" };
		int colExtraSize = 50 - 10 * cols.length;
		for (int i = 0; i < cols.length; i++) {
			TableColumn tc = new TableColumn(table, SWT.NONE, i);
			tc.setResizable(true);
			tc.setText(cols[i]);
			tc.setWidth(page.convertWidthInCharsToPixels(cols[i].length() + colExtraSize));
		}
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.verticalIndent = 0;
		gd.horizontalSpan = 2;
		table.setLayoutData(gd);
		return table;
	}

	/**
	 * Creates an expanded title-bar section spanning both columns, indented 20 pixels below the
	 * previous row, used as a heading above a table or text area.
	 */
	protected Section createSection(Composite form, String label) {
		Section section = toolkit.createSection(form, ExpandableComposite.TITLE_BAR | Section.DESCRIPTION
				| ExpandableComposite.EXPANDED);
		section.setText(label);
		GridData gd = new GridData();
		gd.verticalAlignment = SWT.BOTTOM;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.verticalIndent = 20;
		gd.horizontalAlignment = GridData.FILL;
		section.setLayoutData(gd);
		return section;
	}

	/**
	 * Unlike the single-line fields, the multi-line area stays enabled but is not editable. It
	 * spans both columns and rowCount grid rows.
	 */
	protected Text createTextArea(Composite form, int rowCount) {
		Text text = toolkit.createText(form, "", SWT.MULTI | SWT.V_SCROLL);
		text.setEditable(false);
		text.setEnabled(true);
		GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true);
		gridData.horizontalSpan = 2;
		gridData.verticalSpan = rowCount;
		text.setLayoutData(gridData);
		return text;
	}
	
	public T getElement() {
		return element;
	}

	/**
	 * Releases the toolkit, disposes each header only if it is not already disposed, and drops the
	 * node before the composite itself is disposed.
	 */
	public void dispose() {
		if (toolkit != null) {
			toolkit.dispose();
		}
		if (!leftHeader.isDisposed()) {
			leftHeader.dispose();
		}
		if (!rightHeader.isDisposed()) {
			rightHeader.dispose();
		}
		element = null;
		super.dispose();
	}

	/**
	 * Messages go to the owning wizard page: a warning through setMessage, an error through
	 * setErrorMessage.
	 */
	protected void showWarning(String message) {
		page.setMessage(message, IMessageProvider.WARNING);
	}

	protected void showErrror(String message) {
		page.setErrorMessage(message);
	}

}
