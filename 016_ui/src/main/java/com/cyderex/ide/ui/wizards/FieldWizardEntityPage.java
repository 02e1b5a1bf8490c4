/*
 * Wizard page where the user picks the domain class that new fields will be bound to. It reads the
 * unit from the shared wizard context and shows the unit's web project as a filterable tree of
 * packages and domain classes. Selecting or double-clicking an element writes the chosen class
 * back into the context under class, or null for anything else, and sets page completion from that
 * value. A double-click on a class also moves straight to the next page.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.ShowChildrenPatternFilter;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.viewers.DoubleClickEvent;
import org.eclipse.jface.viewers.IDoubleClickListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.FilteredTree;
import org.eclipse.ui.dialogs.PatternFilter;

public class FieldWizardEntityPage extends WizardPage {
	
	private IViewComponent unit;
	private TreeViewer viewer;
	private Map<String,Object> wizardContext;

	/**
	 * The context must already hold the unit, which FieldWizard.init stores before pages are
	 * added; the page starts incomplete until a class is chosen.
	 */
	protected FieldWizardEntityPage(Map<String,Object> wizardContext) {
		super("EntityPage");
		this.wizardContext = wizardContext;
		this.unit = (IViewComponent)wizardContext.get("unit");
		setTitle("Class Selection");
		setDescription("Select the class to modify/create.");
		setPageComplete(false);
	}

	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topComponent = DialogUtils.createComposite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.numColumns = 1;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		topComponent.setLayout(layout);

		Label label = DialogUtils.createLabel(topComponent, "Choose a class:", SWT.NONE);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.horizontalSpan = 1;
		label.setLayoutData(gd);
		
		// The pattern filter keeps the children of matching elements visible, and SINGLE limits
		// the tree to one selected element.
		PatternFilter filter = new ShowChildrenPatternFilter();
		FilteredTree tree = new FilteredTree(topComponent,
				SWT.SINGLE
						| SWT.H_SCROLL
						| SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION, filter, true);
		viewer = tree.getViewer();
		tree.setFont(JFaceResources.getDialogFont());
		gd = new GridData(GridData.FILL_BOTH);
		// Reserves room for about twenty lines of text.
		gd.heightHint = convertHeightInCharsToPixels(20);
		tree.setLayoutData(gd);
		viewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
		viewer.setAutoExpandLevel(2);
		// The domain model is captured once, when the control is built, and the tree reflects that
		// model from then on.
		final IDomainModel dataModel = unit.getWebProject().getDomainModel();
		viewer.setContentProvider(new StaticEPElementsTreeContentProvider(
				true, true) {

			@Override
			protected List<? extends IMFElement> doComputeChildrenFor(IMFElement parent) {
				// No input yet means an empty tree.
				if (getCurrentInput() == null)
					return Collections.emptyList();

				List<IMFElement> children = Lists.newArrayList();
				// The input (the web project) shows the domain model's top-level packages and
				// classes, and a package shows its sub-packages and classes; classes and all other
				// elements are leaves.
				if (parent == getCurrentInput()) {
					children.addAll(dataModel.getPackageList());
					children.addAll(dataModel.getDomainClassList());
				} else if (parent instanceof IPackage) {
					children.addAll(((IPackage) parent).getPackageList());
					children.addAll(((IPackage) parent).getDomainClassList());
				}
				return children;
			}
		});
		viewer.setComparator(WebMLTreeChildrenComparator.INSTANCE
				.asViewerComparator());
		viewer.setInput(unit.getWebProject());
		viewer.addDoubleClickListener(new IDoubleClickListener() {
			public void doubleClick(DoubleClickEvent event) {
				// Same rule as the selection listener: a package or any other non-class element
				// stores null and leaves the page incomplete.
				Object selectedObject =  ((IStructuredSelection)viewer.getSelection()).getFirstElement();
				if(!(selectedObject instanceof IDomainClass)) {
					selectedObject = null;
				}
				wizardContext.put("class", selectedObject);
				setPageComplete(selectedObject != null);
				if(selectedObject == null) {
					return;
				}
				// The wizard is fetched from the context, where init stored it, so the page can
				// jump to the page after this one.
				FieldWizard wizard = (FieldWizard)wizardContext.get("wizard");
				wizard.getContainer().showPage(wizard.getNextPage(FieldWizardEntityPage.this));
			}
		});
		viewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				Object selectedObject =  ((IStructuredSelection)viewer.getSelection()).getFirstElement();
				if(!(selectedObject instanceof IDomainClass)) {
					selectedObject = null;
				}
				// Overwrites any earlier choice, so performFinish sees only the latest selection.
				wizardContext.put("class", selectedObject);
				setPageComplete(selectedObject != null);
			}
		});

		setControl(topComponent);
		// Runs after setControl, and every control below topComponent receives the page's font.
		applyFont(topComponent, getFont());
		// The help context id is the prefix plus the simple class name, e.g.
		// "com.cyderex.ide.ui.FieldWizardEntityPage".
		PlatformUI.getWorkbench().getHelpSystem()
				.setHelp(
						topComponent,
						"com.cyderex.ide.ui.".concat(getClass().getSimpleName()));

	}
	
	/**
	 * Walks the control tree below the given control.
	 * 
	 * @param control
	 * @param font
	 */
	private static void applyFont(Control control, Font font) {
		// The font is set before descending, and only composites are walked further, so leaf
		// controls end the recursion.
		control.setFont(font);
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren()) {
				applyFont(child, font);
			}
		}
	}

}
