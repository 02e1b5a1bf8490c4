/*
 * Shows the domain model as a checkbox tree of packages, classes and attributes, and collects the
 * checked attributes grouped by the class that owns them. The children provider builds the tree
 * from the model root downward and sorts each level. Every check change runs updateResult, which
 * rebuilds the map from the viewer and marks the page complete only when at least one attribute is
 * checked. The map is created once and refilled in place, so anyone holding the result of
 * getCheckedElements sees it change with each check.
 */
package com.cyderex.ide.ui.wizards;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory.IChildrenProvider;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory.Node;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IPackage;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.PlatformUI;

public class ChooseAdapterTemplateElementsWizardPage extends WizardPage {

	private final IDomainModel dataModel;
	private CheckboxTreeViewer treeViewer;
	/**
	 * Maps each class to its checked attributes. A class with no checked attributes has no entry,
	 * so an empty map means nothing usable is selected.
	 */
	private final Map<IDomainClass, Set<IAttribute>> checkedElements = new HashMap<IDomainClass, Set<IAttribute>>();
	private final String helpId;

	public ChooseAdapterTemplateElementsWizardPage(IDomainModel dataModel, IWizard wizard,
			String description, String helpId) {
		super(ChooseAdapterTemplateElementsWizardPage.class.getSimpleName());
		this.dataModel = dataModel;
		this.helpId = helpId;
		setTitle("Class and Attribute Selection");
		setDescription(description);
	}

	@Override
	public void createControl(Composite parent) {
		initializeDialogUnits(parent);

		Composite topLevel = DialogUtils.createComposite(parent, SWT.NONE);
		topLevel.setLayout(new GridLayout());
		topLevel.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.HORIZONTAL_ALIGN_FILL));

		// Fires on every check or uncheck, keeping the result map and the page's completeness in
		// step with the tree.
		ICheckStateListener checkStateListener = new ICheckStateListener() {
			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				updateResult();
			}
		};

		IChildrenProvider childrenProvider = new IChildrenProvider() {

			@Override
			public Collection<?> getChildren(Object element) {
				List<IMFElement> children = new ArrayList<IMFElement>();

				if (element instanceof IDomainModel) {
					children.addAll(((IDomainModel) element)
							.getDomainClassList());
					children.addAll(((IDomainModel) element).getPackageList());
				} else if (element instanceof IPackage) {
					children.addAll(((IPackage) element).getDomainClassList());
					children.addAll(((IPackage) element).getPackageList());
				} else if (element instanceof IDomainClass) {
					children.addAll(((IDomainClass) element)
							.getAllAttributeList());
				}
				Collections.sort(children, WebMLTreeChildrenComparator.INSTANCE);
				return children;
			}

			@Override
			public Object getRoot() {
				return dataModel;
			}
		};

		treeViewer = StaticCheckboxTreeViewerFactory.createCheckboxTreeViewer(topLevel, SWT.BORDER
				| SWT.SINGLE, checkStateListener,
				WebMLElementLabelProvider.INSTANCE, childrenProvider);
		// Turns off sorting by the viewer, so the displayed order comes from the sort done in
		// getChildren.
		treeViewer.setComparator(null);

		final Tree treeWidget = treeViewer.getTree();
		GridData treeViewerDataLayout = new GridData(GridData.VERTICAL_ALIGN_FILL
				| GridData.GRAB_VERTICAL | GridData.HORIZONTAL_ALIGN_FILL | GridData.GRAB_HORIZONTAL);
		treeViewerDataLayout.widthHint = convertWidthInCharsToPixels(60);
		treeViewerDataLayout.heightHint = convertHeightInCharsToPixels(18);
		treeWidget.setLayoutData(treeViewerDataLayout);
		treeWidget.setFont(topLevel.getFont());

		// Starts incomplete because nothing is checked yet.
		setPageComplete(false);
		setErrorMessage(null);
		setMessage(null);
		setControl(topLevel);
		PlatformUI.getWorkbench().getHelpSystem().setHelp(topLevel, helpId);
	}

	/**
	 * updates checked element sets from the CheckboxTreeViewer
	 */
	protected void computeResult() {
		// Rebuilds from scratch, so unchecked attributes drop out, and a class loses its entry
		// once its last attribute is unchecked.
		checkedElements.clear();
		for (Object obj : treeViewer.getCheckedElements()) {
			Node checkedNode = (Node) obj;
			Object object = checkedNode.object;
			// Only attribute nodes in the CHECKED state count. Checked package or class nodes add
			// nothing by themselves, and nodes the viewer reports as checked in any other state
			// are skipped. Attributes are only ever children of class nodes, so the cast of the
			// parent holds.
			if (checkedNode.getState() == Node.State.CHECKED && object instanceof IAttribute) {
				IDomainClass entity = (IDomainClass) checkedNode.parent.object;
				Set<IAttribute> set = checkedElements.get(entity);
				if (set == null) {
					set = new HashSet<IAttribute>();
					checkedElements.put(entity, set);
				}
				set.add((IAttribute) object);
			}
		}
	}

	/**
	 * Update current result of the page (getCheckedElements method) consistently from current TreeViewer state.
	 */
	protected final void updateResult() {
		computeResult();

		setPageComplete(!checkedElements.isEmpty());

	}

	public Map<IDomainClass, Set<IAttribute>> getCheckedElements() {
		return checkedElements;
	}

}
