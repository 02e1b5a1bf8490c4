/*
 * Lists the parameters the shared wizard context offers for the chosen component as a sorted
 * checklist and stores the checked ones back into that context. The rows are loaded in setVisible
 * rather than in createControl, because the offered parameters depend on choices made on earlier
 * pages. Each check change and each Select All or Deselect All click goes through update, which
 * rebuilds the context's parameter list from the checked rows and then runs validate. The page is
 * complete when at least one parameter is checked. When nothing is offered, both buttons are
 * disabled and a warning is shown.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.BasicTableLabelProvider;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.AbstractPortDefinitionWizard.IContext;
import com.cyderex.ide.ui.wizards.AbstractPortDefinitionWizard.ParameterInfo;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.PlatformUI;

final class PortDefinitionParametersSelectionPage extends WizardPage {
	
	public PortDefinitionParametersSelectionPage(
			AbstractPortDefinitionWizard<?, ?> wizard, String title,
			String description) {
		super(PortDefinitionParametersSelectionPage.class.getName());
		setTitle(title);
		setDescription(description);
		setPageComplete(false);
		// Only the context is kept. A null wizard fails here with NullPointerException, on the
		// getWizardContext call.
		fWizardContext = Preconditions.checkNotNull(wizard.getWizardContext());
	}

	//
	// Wizard page
	//

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL).grab(true, true).applyTo(panel);
		// The grid has two columns: the checklist on the left and the button column on the right.
		GridLayoutFactory.swtDefaults().numColumns(2).applyTo(panel);
		
		Composite viewerPanel = new Composite(panel, SWT.NONE);
		viewerPanel.setFont(viewerPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(true, true).applyTo(viewerPanel);
		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(viewerPanel);
		
		viewer = CheckboxTableViewer.newCheckList(viewerPanel, SWT.BORDER | SWT.MULTI | SWT.H_SCROLL | SWT.V_SCROLL);
		Table table = viewer.getTable();
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(true, true).applyTo(table);
		table.setLinesVisible(false);
		table.setHeaderVisible(false);
		// Only one 80-character column is used, and its header is hidden; the label provider
		// returns the same text for any column index.
		TableColumn tc = new TableColumn(table, SWT.NONE, 0);
		tc.setWidth(convertWidthInCharsToPixels(80));
		viewer.setLabelProvider(new _LabelProvider(fWizardContext));
		viewer.setContentProvider(new ArrayContentProvider());
		viewer.setComparator(new ViewerComparator());
		// The viewer starts empty; setViewerInput fills it each time the page becomes visible.
		viewer.setInput(Collections.emptySet());
		viewer.addCheckStateListener(new ICheckStateListener() {
			
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				PortDefinitionParametersSelectionPage.this.checkStateChanged();
			}
		});
		
		Composite buttonsPanel = new Composite(panel, SWT.NONE);
		buttonsPanel.setFont(buttonsPanel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(true, true).span(1, 1).applyTo(buttonsPanel);
		GridLayoutFactory.swtDefaults().margins(0, 0).applyTo(buttonsPanel);
		
		selectAllButton = DialogUtils.createButton(buttonsPanel, "Select All");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING)
				.grab(false, false).applyTo(selectAllButton);
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				performAllButton(true);
			}
		});
		
		deselectAllButton = DialogUtils.createButton(buttonsPanel, "Deselect All");
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.BEGINNING)
				.grab(false, false).applyTo(deselectAllButton);
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				performAllButton(false);
			}
		});
		// This empty label grabs the leftover vertical space, which keeps the two buttons at the
		// top of their column.
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(false, true).applyTo(new Label(buttonsPanel, SWT.NONE));

		setControl(panel);
		// The help context is chosen by the page title: a title starting with "Input" gets the
		// InputCollector parameters-page id, and any other title gets the OutputCollector one.
		if(getTitle().startsWith("Input")){
			PlatformUI.getWorkbench().getHelpSystem().setHelp(panel, "com.cyderex.ide.ui.InputCollectorWizardParametersPage");
		}else{
			PlatformUI.getWorkbench().getHelpSystem().setHelp(panel, "com.cyderex.ide.ui.OutputCollectorWizardParametersPage");
		}
		// Runs before any rows are loaded, so the buttons and the warning already match the
		// parameters the context currently offers.
		validate();
	}
	
	/**
	 * The button state and the warning depend on the offered parameters, while completeness
	 * depends only on the checked parameters stored in the context. The error message is cleared
	 * on every call.
	 */
	private void validate() {
		if (fWizardContext.getAvailableParameterInfos().isEmpty()) {
			selectAllButton.setEnabled(false);
			deselectAllButton.setEnabled(false);
			setMessage("No parameters to add has been found for the selected component.",
					IMessageProvider.WARNING);
		} else {
			selectAllButton.setEnabled(true);
			deselectAllButton.setEnabled(true);			
			setMessage(null);
		}
		setPageComplete(!fWizardContext.getParameterInfos().isEmpty());
		setErrorMessage(null);
	}

	private void checkStateChanged() {
		update();
	}

	/**
	 * Checking items through TableItem.setChecked raises no check-state event, so update is called
	 * here to push the new state into the context.
	 */
	private void performAllButton(boolean checked) {
		TableItem[] items = viewer.getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			items[i].setChecked(checked);
		}
		update();
	}

	@Override
	public void setVisible(boolean visible) {
		// Showing the page reloads the rows from the context first and then runs update, so the
		// context's parameter list matches the checkboxes currently shown. Hiding the page changes
		// nothing.
		if (visible) {
			setViewerInput();
			update();
		}
		super.setVisible(visible);
	}

	private void update() {
		List<ParameterInfo> parameters = Lists.newArrayList();
		// Item i and viewer.getElementAt(i) refer to the same row, so each checked item is paired
		// with its own ParameterInfo.
		TableItem[] items = viewer.getTable().getItems();
		for (int i = 0; i < items.length; i++) {
			if (items[i].getChecked()) {
				ParameterInfo p = (ParameterInfo) viewer.getElementAt(i);
				parameters.add(p);
			}
		}
		// The new list replaces the context's previous list; it is empty when no row is checked,
		// which makes the page incomplete.
		fWizardContext.setParameterInfo(parameters);
		validate();
	}

	private void setViewerInput() {
		Collection<ParameterInfo> intput = fWizardContext.getAvailableParameterInfos();
		viewer.setInput(intput);
	}

	//
	// Utils
	//

	public static class _LabelProvider extends BasicTableLabelProvider {
		
		private final IContext<?> fWizardContext;

		public _LabelProvider(IContext<?> wizardContext) {
			fWizardContext = Preconditions.checkNotNull(wizardContext);
		}

		@SuppressWarnings("deprecation")
		public Image getColumnImage(Object element, int columnIndex) {
			ParameterInfo parameterInfo = (ParameterInfo) element;
			// The icon is chosen in order: if refId resolves to an element in the port definition,
			// that element's icon is used; else the type "xml" gets the DOM icon; else the
			// parameter-binding icon is used. The context's port definition must be an
			// IPortDefinition, or the cast throws ClassCastException.
			IMFElement refElement = ((IPortDefinition) fWizardContext.getPortDefinition()).getElementById(parameterInfo.refId);
			if (refElement != null) {
				return WebMLElementLabelProvider.INSTANCE.getImage(refElement);
			}
			if ("xml".equals(parameterInfo.type)) {
				return WebMLImages.get(WebMLImages.Key.DOM_TYPE);
			}
			return WebMLImages.get(WebMLImages.Key.PARAMETER_BINDING);
		}

		/**
		 * The label is the only text shown, whatever the column index.
		 */
		public String getColumnText(Object element, int columnIndex) {
			return ((ParameterInfo) element).label;
		}
	}

	//
	// Members
	//

	private final IContext<?> fWizardContext;	
	/**
	 * These three fields are set in createControl; validate and update use them, so they can only
	 * run after the control exists.
	 */
	private CheckboxTableViewer viewer;
	private Button selectAllButton;
	private Button deselectAllButton;

}
