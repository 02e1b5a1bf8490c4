/*
 * Shows the wizard choices in a table and records the selected one as the JFace selection node;
 * super.getNextPage then reaches the chosen wizard's pages. Each choice is a WizardNode that
 * creates its wizard lazily by reflection. Before that happens, getNextPage gives the node this
 * dialog's container and the owning SelectionWizard's context map, so the new wizard runs in the
 * same dialog and shares the map. The selected index is updated by select calls and by table
 * selection events, and is pushed into the table when the control is created.
 */
package com.cyderex.commons.startup.commons.wizards;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.IWizardNode;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardSelectionPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/** The list of wizards of a {@link SelectionWizard}; Next goes on with the selected one. */
public class SelectionWizardPage extends WizardSelectionPage {

	/** A wizard that can be chosen: made when first chosen, with the shared context. */
	public static class WizardNode implements IWizardNode {
		/**
		 * Must have an accessible no-argument constructor; otherwise getWizard wraps the
		 * reflection failure in a RuntimeException.
		 */
		private final Class<? extends IWizard> wizardClass;
		private final String label;
		private final String description;
		private final Object data;
		/**
		 * Null until the first getWizard and again after dispose. container and wizardContext must
		 * be set before that first call to take effect.
		 */
		private IWizard wizard;
		private IWizardContainer container;
		private Map<String, Object> wizardContext;

		public WizardNode(Class<? extends IWizard> wizardClass, String label, String description) {
			this(wizardClass, label, description, null);
		}

		public WizardNode(Class<? extends IWizard> wizardClass, String label, String description, Object data) {
			this.wizardClass = wizardClass;
			this.label = label;
			this.description = description;
			this.data = data;
		}

		public String getLabel() {
			return label;
		}

		public String getDescription() {
			return description;
		}

		/** What the caller attached to this choice. */
		public Object getData() {
			return data;
		}

		@Override
		public IWizard getWizard() {
			if (wizard == null) {
				try {
					wizard = wizardClass.getDeclaredConstructor().newInstance();
				} catch (Exception e) {
					throw new RuntimeException("Could not create the wizard " + wizardClass.getName(), e);
				}
				// The context is passed only to wizards that accept one, and only when the page
				// has set it; otherwise the wizard keeps its own map.
				if (wizard instanceof ISelectionableWizard && wizardContext != null) {
					((ISelectionableWizard) wizard).setWizardContext(wizardContext);
				}
				// The container is set even when it is still null, which happens if getWizard runs
				// before getNextPage has filled it.
				wizard.setContainer(container);
			}
			return wizard;
		}

		@Override
		public boolean isContentCreated() {
			return wizard != null;
		}

		@Override
		public Point getExtent() {
			return new Point(-1, -1);
		}

		@Override
		public void dispose() {
			if (wizard != null) {
				wizard.dispose();
				// Container and context stay on the node, so a later getWizard builds a fresh
				// wizard with them.
				wizard = null;
			}
		}
	}

	private final List<WizardNode> wizardNodes;
	private final SelectionWizard selectionWizard;
	private int selectedIndex;
	private TableViewer viewer;

	SelectionWizardPage(String pageName, String title, String description, List<WizardNode> wizardNodes,
			int selectedIndex, SelectionWizard selectionWizard) {
		super(pageName);
		setTitle(title);
		setDescription(description);
		// Copied so that later changes to the caller's list cannot shift the indices or the table
		// contents.
		this.wizardNodes = new ArrayList<WizardNode>(wizardNodes);
		this.selectionWizard = selectionWizard;
		// The viewer does not exist yet, so this only records the index and the selected node.
		select(selectedIndex);
	}

	void select(int index) {
		// Out-of-range indices are ignored and keep the previous choice; with an empty list
		// nothing is ever selected and selectedIndex stays 0.
		if (index < 0 || index >= wizardNodes.size()) {
			return;
		}
		selectedIndex = index;
		WizardNode node = wizardNodes.get(index);
		setSelectedNode(node);
		if (viewer != null) {
			viewer.setSelection(new StructuredSelection(node), true);
		}
	}

	/** The chosen wizard is made in this dialog, with the shared context. */
	@Override
	public IWizardPage getNextPage() {
		IWizardNode node = getSelectedNode();
		// Container and context reach the node only before its wizard exists; after creation, the
		// wizard keeps what it was given.
		if (node instanceof WizardNode && !node.isContentCreated()) {
			((WizardNode) node).container = getContainer();
			((WizardNode) node).wizardContext = selectionWizard.getWizardContext();
		}
		return super.getNextPage();
	}

	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NONE);
		composite.setFont(parent.getFont());
		composite.setLayout(new GridLayout(1, false));
		selectionWizard.fillFirstRow(composite);
		viewer = new TableViewer(composite, SWT.SINGLE | SWT.BORDER | SWT.FULL_SELECTION);
		viewer.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
		viewer.setContentProvider(ArrayContentProvider.getInstance());
		viewer.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				// The cast holds because the table's only input is wizardNodes.
				return ((WizardNode) element).getLabel();
			}
		});
		viewer.setInput(wizardNodes);
		final Label descriptionLabel = new Label(composite, SWT.WRAP);
		descriptionLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				Object selected = ((IStructuredSelection) event.getSelection()).getFirstElement();
				if (selected instanceof WizardNode) {
					// WizardNode keeps identity equality, so if the same node instance appears
					// twice, indexOf yields its first index.
					selectedIndex = wizardNodes.indexOf(selected);
					setSelectedNode((WizardNode) selected);
					descriptionLabel.setText(((WizardNode) selected).getDescription());
				}
			}
		});
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			@Override
			public void doubleClick(DoubleClickEvent event) {
				// A double-click acts as Next, but only when flipping is allowed, for example when
				// a node is selected.
				if (canFlipToNextPage()) {
					getContainer().showPage(getNextPage());
				}
			}
		});
		// Guards the empty list, where the default index 0 has no node.
		if (selectedIndex < wizardNodes.size()) {
			viewer.setSelection(new StructuredSelection(wizardNodes.get(selectedIndex)), true);
		}
		setControl(composite);
	}
}
