/*
 * Offers the flow/component pairs from the port-definition wizard's shared context in a sorted,
 * two-column, single-selection table and writes the chosen pair back into that context. Selection
 * changes and double-clicks both go through setFlowInfo, which stores the pair in the context and
 * then revalidates. The page is complete only while the context holds a non-null flow info. A
 * double-click also moves the wizard to its next page once the page is complete.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.ui.viewers.Selections;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.viewers.BasicTableLabelProvider;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.wizards.AbstractPortDefinitionWizard.FlowInfo;
import com.cyderex.ide.ui.wizards.AbstractPortDefinitionWizard.IContext;

import java.util.Collection;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.ui.PlatformUI;

final class PortDefinitionFlowSelectionPage extends WizardPage {

	/**
	 * A null wizard or a null wizard context fails with NullPointerException, and an empty or null
	 * column name fails with IllegalArgumentException. The page starts incomplete, so the wizard
	 * cannot advance until a flow is stored.
	 */
	public PortDefinitionFlowSelectionPage(
			AbstractPortDefinitionWizard<?, ?> wizard, String title,
			String description, String flowColumnName, String componentColumnName) {
		super(PortDefinitionFlowSelectionPage.class.getName());
		setTitle(title);
		setDescription(description);
		setPageComplete(false);
		fWizard = Preconditions.checkNotNull(wizard);
		fWizardContext = Preconditions.checkNotNull(wizard.getWizardContext());
		fFlowColumnName = flowColumnName;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(flowColumnName));
		fComponentColumnName = componentColumnName;
		Preconditions.checkArgument(!Strings.isNullOrEmpty(componentColumnName));
	}

	//
	// wizard page
	//

	public void createControl(Composite parent) {
		// Must run before the convertWidthInCharsToPixels and convertHeightInCharsToPixels calls
		// below, because those conversions use the font metrics computed here.
		initializeDialogUnits(parent);

		Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.swtDefaults().align(SWT.FILL, SWT.FILL)
				.grab(true, true).span(1, 1).applyTo(panel);
		GridLayoutFactory.swtDefaults().numColumns(1).equalWidth(false)
				.spacing(0, 0).margins(0, 0).applyTo(panel);

		// SWT.SINGLE allows at most one selected row, so each listener below works on a single
		// FlowInfo or on none.
		Table table = DialogUtils.createTable(panel, SWT.BORDER | SWT.SINGLE | SWT.FULL_SELECTION
				| SWT.H_SCROLL | SWT.V_SCROLL);

		table.setHeaderVisible(true);

		TableColumn col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText(fFlowColumnName);
		// Each column is 40 characters wide, so the two columns together fill the 80-character
		// width hint set on the table below.
		col.setWidth(convertWidthInCharsToPixels(40));

		col = new TableColumn(table, SWT.NONE);
		col.setResizable(true);
		col.setText(fComponentColumnName);
		col.setWidth(convertWidthInCharsToPixels(40));

		table.setFont(JFaceResources.getDialogFont());
		
		GridData gd= new GridData(GridData.FILL_BOTH);
		gd.widthHint = convertWidthInCharsToPixels(80);
		gd.heightHint =convertHeightInCharsToPixels(20);
		
		table.setLayoutData(gd);

		viewer = new TableViewer(table);
		viewer.setLabelProvider(new _LabelProvider());
		viewer.setContentProvider(new ArrayContentProvider());
		
		// The flow list is read once, when the control is created; this page never calls setInput
		// again.
		final Collection<FlowInfo> input = fWizardContext.getAvailableFlowInfos();
		viewer.setInput(input);
		// The plain ViewerComparator orders rows by the label provider's getText, which is the
		// flow column's text.
		viewer.setComparator(new ViewerComparator());
		viewer.addDoubleClickListener(new IDoubleClickListener() {

			@Override
			public void doubleClick(DoubleClickEvent event) {
				// If the selection yields no element, the null is stored and the page turns
				// incomplete, so the check below keeps the wizard on this page.
				FlowInfo flowInfo = (FlowInfo) Selections
						.getSingleElement(viewer.getSelection());
				setFlowInfo(flowInfo);
				if (isPageComplete()) {
					// The wizard is asked for the page after this one and the container shows it
					// directly, the same as pressing Next.
					fWizard.getContainer().showPage(
							fWizard.getNextPage(PortDefinitionFlowSelectionPage.this));
				}
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				FlowInfo flowInfo = (FlowInfo) Selections
						.getSingleElement(viewer.getSelection());
				setFlowInfo(flowInfo);
			}
		});
		setMessage(null);
		setControl(panel);
		// The help context is chosen by the flow column's caption: a caption starting with
		// "Outgoing" gets the InputCollector unit-page id, and any other caption gets the
		// OutputCollector one.
		if(fFlowColumnName.startsWith("Outgoing")){
			PlatformUI.getWorkbench().getHelpSystem().setHelp(panel, "com.cyderex.ide.ui.InputCollectorWizardUnitPage");
		}else{
		PlatformUI.getWorkbench().getHelpSystem().setHelp(panel, "com.cyderex.ide.ui.OutputCollectorWizardUnitPage");
		}
		// Sets completeness from whatever flow info the context already holds, so a flow chosen
		// before the control was built keeps the page complete.
		validate();
	}

	private void setFlowInfo(FlowInfo flowInfo) {
		fWizardContext.setFlowInfo(flowInfo);
		validate();
	}

	/**
	 * Completeness is exactly "the context holds a flow info". An error message is cleared only
	 * when the page is complete; otherwise any existing error message stays.
	 */
	private void validate() {
		setPageComplete(fWizardContext.getFlowInfo() != null);
		if (isPageComplete()) {
			setErrorMessage(null);
		}
	}

	//
	// Members
	//

	private final String fFlowColumnName;
	private final String fComponentColumnName;
	private final IContext<?> fWizardContext;	
	private final AbstractPortDefinitionWizard<?, ?> fWizard;
	
	/**
	 * Assigned in createControl; both listeners read it to get the current selection.
	 */
	private TableViewer viewer;

	//
	// Utils
	//

	public static class _LabelProvider extends BasicTableLabelProvider {
		
		/**
		 * Column 0 maps to the flow and column 1 to its parameter holder. Any other index throws
		 * RuntimeException, so the table must keep exactly these two columns.
		 */
		private static IMFElement getElement(Object element, int columnIndex) {
			FlowInfo flowInfo = (FlowInfo) element;
			if (columnIndex == 0) {
				return flowInfo.flow;
			}
			if (columnIndex == 1) {
				return flowInfo.parameterHolder;
			}
			throw new RuntimeException("Unsupported column index "
					+ columnIndex);
		}

		public Image getColumnImage(Object element, int columnIndex) {
			IMFElement modelElement = getElement(element, columnIndex);
			return WebMLElementLabelProvider.INSTANCE.getImage(modelElement);
		}

		/**
		 * The single-label text is the flow column's text; the comparator sorts by it.
		 */
		public String getText(Object element) {
			return getColumnText(element, 0);
		}
		
		public String getColumnText(Object element, int columnIndex) {
			IMFElement modelElement = getElement(element, columnIndex);
			return WebMLElementLabelProvider.INSTANCE.getText(modelElement);
		}
		
	}
}
