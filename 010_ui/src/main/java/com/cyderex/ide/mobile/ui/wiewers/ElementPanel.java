/*
 * Builds a two-sided detail view for one selected sync node. A horizontal sash holds a left and a
 * right scrolled form, and each form has a two-column grid topped by a title header. Subclasses
 * add their widgets through createLeftFormItems and createRightFormItems during construction.
 * setInput then stores the node, lets fillItems fill those widgets and retitles both headers from
 * the text and image hooks. Protected factory helpers give subclasses read-only fields, check
 * boxes, tables, sections and text areas laid out for that grid, and setDirty highlights changed
 * values.
 */
package com.cyderex.ide.mobile.ui.wiewers;

import com.cyderex.commons.base.ImmutablePair;
import com.cyderex.ide.mobile.ui.model.MobileSyncModel;
import com.cyderex.ide.mobile.ui.model.SyncNode;
import com.cyderex.ide.mobile.ui.wizard.SynchronizationPage;
import com.cyderex.ide.mobile.ui.wizard.WizardContext;

import org.eclipse.jface.dialogs.DialogPage;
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
import org.eclipse.ui.forms.IFormColors;
import org.eclipse.ui.forms.widgets.FormToolkit;
import org.eclipse.ui.forms.widgets.ScrolledForm;
import org.eclipse.ui.forms.widgets.Section;

public abstract class ElementPanel<T extends SyncNode> extends Composite {

	private SashForm sashForm;

	private ScrolledForm leftForm;
	private ScrolledForm rightForm;

	protected TitleSection leftHeader;
	protected TitleSection rightHeader;

	/**
	 * Source of the model returned by getSyncModel.
	 */
	private final WizardContext context;

	/**
	 * Created per panel from the parent's display and freed in dispose, so the colors it hands out
	 * live only as long as this panel.
	 */
	protected FormToolkit toolkit;
	protected SynchronizationPage page;

	private T element;

	/**
	 * The left form and its subclass hook are built before the right form and its hook. Both hooks
	 * run inside this constructor, before the subclass's own field initializers and constructor
	 * body run. Fields that the hooks set must therefore have no initializer of their own, or it
	 * would overwrite them.
	 */
	public ElementPanel(SynchronizationPage page, Composite parent, WizardContext context) {
		super(parent,SWT.NONE);
		this.context = context;
		this.page = page;
		GridLayout gridLayout = new GridLayout();
		// Zero margins let the sash fill the panel edge to edge.
		gridLayout.marginHeight = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);

		this.toolkit = new FormToolkit(parent.getDisplay());
		toolkit.paintBordersFor(parent);

		sashForm = new SashForm(this, SWT.HORIZONTAL);
		sashForm.setLayout(new FillLayout());
		sashForm.setLayoutData(new GridData(GridData.FILL_BOTH));

		leftForm = toolkit.createScrolledForm(sashForm);
		GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		leftForm.getBody().setLayout(layout);
		{
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			gd.grabExcessHorizontalSpace = true;
			// A zero width hint keeps long titles from setting the form's preferred width;
			// FILL_HORIZONTAL with grab still stretches the header across both columns.
			gd.widthHint = 0;
			leftHeader = new TitleSection(leftForm.getBody(), toolkit);
			leftHeader.setLayoutData(gd);
		}
		// Called after the header is created, so subclass widgets come after it in the grid and
		// fill the two columns row by row.
		createLeftFormItems(leftForm.getBody());

		rightForm = toolkit.createScrolledForm(sashForm);
		layout = new GridLayout();
		layout.numColumns = 2;
		rightForm.getBody().setLayout(layout);
		{
			GridData gd = new GridData(GridData.FILL_HORIZONTAL);
			gd.horizontalSpan = 2;
			gd.grabExcessHorizontalSpace = true;
			rightHeader = new TitleSection(rightForm.getBody(), toolkit);
			rightHeader.setLayoutData(gd);
		}
		createRightFormItems(rightForm.getBody());
	}

	protected MobileSyncModel getSyncModel() {
		return context.getSyncModel();
	}

	/**
	 * The casts are unchecked, so a node of the wrong type only fails when the subclass's
	 * fillItems receives it. The widgets are filled before the headers are retitled.
	 */
	public void setInput(SyncNode element) {
		this.element = (T) element;
		fillItems((T)element);
		updateHeaders((T)element);
	}

	/**
	 * Both headers read the overridable hooks. By default both titles are the node's name, with
	 * its mobile image on the left and its server image on the right.
	 */
	protected void updateHeaders(T element) {
		leftHeader.setTitle(getLeftText(element), getLeftImage(element));
		rightHeader.setTitle(getRighText(element), getRightImage(element));
	}

	protected abstract void createLeftFormItems(Composite toolkit);

	protected abstract void createRightFormItems(Composite toolkit);

	protected abstract void fillItems(T element);

	protected String getLeftText(T element) {
		return element.getName();
	}

	protected String getRighText(T element) {
		return element.getName();
	}

	protected Image getLeftImage(T element) {
		return element.getMobileImage();
	}

	protected Image getRightImage(T element) {
		return element.getServerImage();
	}

	/**
	 * Puts a label in the first grid column and a single-line text in the second. The text is
	 * read-only and disabled, and it grabs spare width so the value column stretches. The returned
	 * pair also hands back the label.
	 */
	protected ImmutablePair<Label, Text> createTextField(String name, Composite form) {
		Label label = toolkit.createLabel(form, name);
		Text text = toolkit.createText(form, "", SWT.SINGLE);
		text.setEditable(false);
		text.setEnabled(false);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.FILL;
		text.setLayoutData(gridData);
		return ImmutablePair.of(label, text);
	}

	/**
	 * Spans both grid columns because a check box carries its own label; it is disabled so the
	 * user cannot toggle it.
	 */
	protected Button createCheckBox(String name, Composite form) {
		Button check = toolkit.createButton(form, name, SWT.CHECK);
		check.setEnabled(false);

		GridData gridData = new GridData();
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.verticalAlignment = GridData.CENTER;
		gridData.horizontalAlignment = SWT.FILL;
		check.setLayoutData(gridData);
		return check;
	}

	/**
	 * A dirty field takes the toolkit's title-bar border color. Passing false restores the normal
	 * form background, so a field can be reset when another node is shown.
	 */
	protected void setDirty(Text text, boolean dirty) {
		if (dirty) {
			text.setBackground(toolkit.getColors().getColor(IFormColors.TB_BORDER));
		} else {
			text.setBackground(toolkit.getColors().getBackground());
		}
	}

	protected void setDirty(TableItem tableItem, boolean dirty) {
		if (dirty) {
			tableItem.setBackground(toolkit.getColors().getColor(IFormColors.TB_BORDER));
		} else {
			tableItem.setBackground(toolkit.getColors().getBackground());
		}
	}

	protected Table createPropertySection(Composite form) {
		Table table = toolkit.createTable(form, SWT.NONE);
		table.setHeaderVisible(true);
		table.setLinesVisible(true);

		String cols[] = { "Name", "Value" };
		// With two columns the extra size is 50 - 20 = 30 characters. "Name" therefore gets 34 and
		// "Value" 35 characters' worth of pixels, converted through the page's font metrics.
		int colExtraSize = 50 - cols.length * 10;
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
	 * The 20-pixel top indent separates the section from the rows above it; the section spans both
	 * columns.
	 */
	protected Section createSection(Composite form, String label) {
		Section section = toolkit.createSection(form, Section.TITLE_BAR | Section.DESCRIPTION | Section.EXPANDED);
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
	 * Unlike createTextField's fields, the area stays enabled while read-only. rowCount sets how
	 * many grid rows it spans vertically.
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

	@Override
	public void dispose() {
		if (this.toolkit != null){
			toolkit.dispose();
		}
		if (!leftHeader.isDisposed()){
			leftHeader.dispose();
		}
		if (!rightHeader.isDisposed()){
			rightHeader.dispose();
		}
		element = null;
		super.dispose();
	}
	
	/**
	 * Shown on the wizard page as a warning, not as an error.
	 */
	protected void showWarning(String message){
		page.setMessage(message, DialogPage.WARNING);
	}
	
	protected void showErrror(String message){
		page.setErrorMessage(message);
	}
}
