/*
 * Shows a dialog that lists, as a tree, the conditional elements of the web model whose condition
 * id is in the first list passed in, and lets the user pick one. The constructor builds a TreeRoot
 * map from parent to children, and the tree's content provider reads only that map. Selecting a
 * node stores a ConditionalVisibilityInfo or clears it, shows the node's script read-only and
 * re-enables or disables OK through refresh. On OK, computeResult returns the stored info as the
 * single result.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.ide.core.operations.VisibilityConditionTypes;
import com.cyderex.ide.core.operations.VisibilityConditionTypes.Type;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionStatusDialog;

public class ConditionalVisibilityImportDialog extends SelectionStatusDialog {

	/**
	 * Status passed to updateButtonsEnableState by refresh while nothing valid is selected, so OK
	 * stays disabled.
	 */
	private static final IStatus ERROR_STATUS = Statuses.getErrorStatus(null, "", WRUIPlugin.getDefault().getBundle());
	
	private Text scriptText;
	private ConditionalVisibilityInfo selectedInfo;
	private Pair<String[], String[]> conds;
	private IMFElement element;
	private VisibilityConditionTypes.Type type;
	private TreeRoot treeRoot;

	public ConditionalVisibilityImportDialog(final Shell parent, Pair<List<String>, List<String>> conds, IMFElement element, Type type) {
		super(parent);
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setTitle("Import Conditional " + type.state);
		this.type = type;
		// The lists become arrays so createTreeRoot can test membership with ArrayUtils.contains.
		this.conds = new Pair<String[], String[]>(conds.first.toArray(ArrayUtils.EMPTY_STRING_ARRAY), conds.second.toArray(ArrayUtils.EMPTY_STRING_ARRAY));
		this.element = element;
		// This must run last, because createTreeRoot reads element, type and conds, which are
		// assigned above.
		createTreeRoot();
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		final Composite area = (Composite) super.createDialogArea(parent);
		final Composite selComponent = createSelectionComponent(area);
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		selComponent.setLayoutData(gd);
		return area;
	}

	private Composite createSelectionComponent(final Composite parent) {
		final Composite composite = DialogUtils.createComposite(parent, SWT.NONE);
		final GridLayout layout = new GridLayout();
		layout.numColumns = 2;
		layout.marginHeight = 5;
		layout.marginWidth = 5;
		composite.setLayout(layout);
		GridData gd = null;
		
		final Label label = new Label(composite, SWT.LEFT);
		label.setFont(parent.getFont());
		label.setText("Select Conditional " + type.state + ":");
		
		final TreeViewer treeViewer = new TreeViewer(composite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL | SWT.H_SCROLL);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.grabExcessVerticalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint = DialogUtils.convertHeightInCharsToPixels(composite, 25);
		// Opens the first three levels of the tree when it is shown.
		treeViewer.setAutoExpandLevel(3);
		treeViewer.getTree().setLayoutData(gd);
		treeViewer.getTree().addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				treeViewer.getSelection();
				String condId = "";
				String script = "";		
				final IStructuredSelection viewerSelection = (IStructuredSelection) treeViewer.getSelection();
				Object sel = viewerSelection.getFirstElement();
				// Only nodes that Type.isConditionalVisibility accepts produce a selection;
				// selecting an ancestor node such as the model clears selectedInfo.
				if(sel instanceof IMFElement && Type.isConditionalVisibility((IMFElement) sel)) {
					final IMFElement cond = (IMFElement) sel;
					condId = cond.valueOf("@condition");
					script = cond.getText();
					// The info takes the condition id and script from the selected node, but the
					// root of the dialog's own element rather than the node's root.
					selectedInfo = new ConditionalVisibilityInfo(condId, script, element.getRootElement());
				} else {
					selectedInfo = null;
				}
				// For a non-conditional node the script is still empty here, so the text area is
				// cleared.
				scriptText.setText(script); 
				refresh();
			}
		});
		treeViewer.getTree().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDoubleClick(final MouseEvent e) {
				// Double-clicking an ancestor node does nothing, because selectedInfo is null for
				// it.
				if (selectedInfo != null) {
					okPressed();
				}
			}
		});
		treeViewer.setLabelProvider(WebMLElementLabelProvider.INSTANCE);
		treeViewer.setContentProvider(new ITreeContentProvider() {
			@Override
			public Object[] getChildren(final Object parentElement) {
				// Root elements and children come from the same map; the input is the TreeRoot
				// itself, whose entry holds the registered models.
				return getElements(parentElement);
			}

			@Override
			public Object getParent(final Object element) {
				if (element instanceof IMFElement) {
					return ((IMFElement) element).getParentElement();
				}
				return null;
			}

			@Override
			public boolean hasChildren(final Object element) {
				Object[] children = getElements(element);
				if (children != null && children.length > 0) {
					return true;
				}
				return false;
			}

			@Override
			public Object[] getElements(final Object inputElement) {
				Set<IMFElement> children = treeRoot.getChildren(inputElement);
				// Elements never registered as a parent have no entry and yield null, which
				// hasChildren treats as a leaf.
				if (children == null) {
					return null;
				}
				return children.toArray(new IMFElement[0]);
			}
			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(final Viewer viewer, final Object oldInput, final Object newInput) {
			}
		});
		treeViewer.setComparator(new ViewerComparator(WebMLTreeChildrenComparator.INSTANCE));
		treeViewer.setInput(treeRoot);
	
		Label label2 = new Label(composite, SWT.NONE);
		label2.setText("Script:");
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		label2.setLayoutData(gd);
		scriptText = new Text(composite, SWT.BORDER | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL | SWT.WRAP);
		gd = new GridData(GridData.FILL_BOTH);
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		gd.widthHint = DialogUtils.convertWidthInCharsToPixels(composite, 70);
		gd.heightHint= DialogUtils.convertHeightInCharsToPixels(composite, 10);
		scriptText.setLayoutData(gd);
		scriptText.setEditable(false);
		
		// The help context id is built from ConditionalVisibilityDialog's simple name, so this
		// dialog shows that dialog's help topic.
		PlatformUI.getWorkbench().getHelpSystem().setHelp(composite, "com.cyderex.ide.ui." + ConditionalVisibilityDialog.class.getSimpleName());
		return composite;
	}
		
	private void createTreeRoot() {
		treeRoot = new TreeRoot();
		String attrName = "condition";
		// Searches the whole web model for descendants named after the type's conditional element
		// and keeps those whose condition attribute is in conds.first; with conds.first = {"c1"},
		// an element with condition "c2" is skipped.
		for (IMFElement e : ((IWebMLElement) element).getWebProject().getWebModel().selectElements(".//" + type.conditionalElementName)) {
			if (ArrayUtils.contains(conds.first, e.valueOf("@" + attrName)))
				treeRoot.register(e);
		}
	}
	
	/**
	 * Maps each parent to the set of its registered children, using this TreeRoot as the key for
	 * the top level.
	 */
	class TreeRoot {
		private Map<Object, Set<IMFElement>> childrenMap = new HashMap<Object, Set<IMFElement>>();
		
		TreeRoot() {
			Set<IMFElement> set = new HashSet<IMFElement>();
			// Pre-creates the top-level set so that models registered later have a place to go.
			childrenMap.put(this, set);
		}
		
		/**
		 * Registers the parent chain recursively before the element itself: for model > area >
		 * cond, register(cond) calls register(area), which calls register(model); the model lands
		 * in the root set, area in the model's set and cond in area's set. Sets keep shared
		 * ancestors from appearing twice. A non-model element without a parent is not added
		 * anywhere.
		 */
		public void register(IMFElement elem) {
			if (elem == null) {
				return;
			}
			Set<IMFElement> set = null;
			if (elem instanceof IWebModel) {
				set = childrenMap.get(this);
			} else {
				IMFElement parent = elem.getParentElement();
				if (parent != null) {
					register(parent);
					set = childrenMap.get(parent);
					if (set == null) {
						set = new HashSet<IMFElement>();
						childrenMap.put(parent, set);
					}
				}
			}
			if (set != null) {
				set.add(elem);
			}
		}
		
		public Set<IMFElement> getChildren(Object elem) {
			return childrenMap.get(elem);
		}
	}

	@Override
	public void create() {
		super.create();
		// Runs after super.create so the buttons exist; with nothing selected yet, OK starts
		// disabled.
		refresh();
	}

	private void refresh() {
		if (selectedInfo != null) {
			updateButtonsEnableState(Status.OK_STATUS);
		} else {
			updateButtonsEnableState(ERROR_STATUS);
		}
	}

	@Override
	protected void computeResult() {
		setSelectionResult(new Object[] { selectedInfo });
	}
}
