/*
 * Shows a resizable dialog with a checkbox tree built from the context lists of a collection of
 * GeneratedPath entries, and returns the entries whose nodes stay checked.
 * createSelectionComponent turns each context element into a TreeNode and lets addContext expand
 * it into its chain of ancestors up to the web model's root node. It then merges all chains level
 * by level into a parent-to-children map that feeds the viewer, and records the last node of each
 * chain in entriesMap. Every check change, both buttons and the initial all-checked state go
 * through updateResult, and getChoosedEntries reads that result back through entriesMap.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.mf.ui.dialogs.StaticCheckboxTreeViewerFactory;
import com.cyderex.commons.startup.commons.dialogs.DialogUtils;
import com.cyderex.generator.GeneratedPath;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.dom4j.Element;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTreeViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.dialogs.SelectionDialog;

public class ChooseGeneratedCodeDialog extends SelectionDialog {

	private CheckboxTreeViewer treeViewer;
	private final Collection<GeneratedPath> entries;
	/**
	 * Cast to IWebProject when the area is built, so it must be one.
	 */
	private final IMFRootElement rootElement;
	/**
	 * Maps the last node of each entry's chain to that entry. Intermediate nodes have no key, so
	 * they never yield an entry. When two entries end on the same node, the one visited later in
	 * the level loop replaces the other.
	 */
	private Map<TreeNode, GeneratedPath> entriesMap = Maps.newHashMap();

	public ChooseGeneratedCodeDialog(
			Shell parent,
			Collection<GeneratedPath> entries,
			IMFRootElement rootElement) {
		super(parent);
		setTitle("Choose Module");
		setShellStyle(getShellStyle() | SWT.RESIZE);
		setHelpAvailable(false);
		this.rootElement = rootElement;
		this.entries = entries;
	}

    @Override
    protected Control createDialogArea(Composite parent) {
        Composite area = (Composite) super.createDialogArea(parent);
        createSelectionComponent(area);
        return area;
    }
	
	private Composite createSelectionComponent(Composite parent) {
		Composite mainComposite = DialogUtils.createComposite(parent, SWT.NONE);
		mainComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		mainComposite.setLayout(layout);
		
		DialogUtils.createLabel(mainComposite, "Select the components", SWT.NONE);
		Composite selComponent = DialogUtils.createComposite(mainComposite, SWT.NONE);
		selComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout(2, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		selComponent.setLayout(layout);

		// The web model's DOM element becomes the tree root; addContext stops climbing when it
		// reaches a node holding this same element.
		IWebModel webModel = ((IWebProject) rootElement).getWebModel();
		final TreeNode root = new TreeNode(((MFElement) webModel).getDOMElement(), webModel);
		Map<Element, TreeNode> treeNodes = Maps.newHashMap();
		treeNodes.put(root.element, root);
		// Holds each entry's flattened chain, ordered from the top-most ancestor down. The chains
		// of an entry's several context elements are appended one after another, and an entry with
		// an empty context gets an empty list.
		Map<GeneratedPath, List<TreeNode>> newContextMap = Maps.newHashMap();
		for (GeneratedPath entry : entries) {
			List<Element> context = entry.getContext();
			List<TreeNode> newContext = Lists.newArrayList();
			newContextMap.put(entry, newContext);
			for (Element ctx : context) {
				TreeNode treeNode = TreeNode.get(ctx, webModel, treeNodes);
				treeNodes.put(ctx, treeNode);
				addContext(treeNode, newContext, root, webModel, treeNodes);
			}
		}
		// Parent-to-children map built one level per pass: pass i links the i-th node of each
		// chain under the node before it, or under root when i is 0. Example: chains [A,B,C] and
		// [A,D] give root->{A}, then A->{B,D} with D mapped to the second entry, then B->{C} with
		// C mapped to the first; the fourth pass finds no chain that long and ends the loop.
		final Map<TreeNode, Set<TreeNode>> map = Maps.newHashMap();
		boolean goOn = true;
		int i = 0;
		// Limits the passes: the check throws IllegalStateException on the 9001st pass, which a
		// chain of 9000 or more nodes reaches.
		int loop = 9000;
		while (goOn) {
			goOn = false;
			for (Map.Entry<GeneratedPath, List<TreeNode>> e : newContextMap.entrySet()) {
				GeneratedPath entry = e.getKey();
				List<TreeNode> newContext = e.getValue();
				if (newContext.size() <= i)
					continue;
				goOn = true;
				TreeNode ctx = newContext.get(i);
				TreeNode pCtx = i > 0 ? newContext.get(i - 1) : root;
				Set<TreeNode> children = map.get(pCtx);
				if (children == null) {
					map.put(pCtx, children = Sets.newHashSet());
				}
				if (!children.contains(ctx))
					children.add(ctx);
				if (newContext.size() - 1 == i)
					entriesMap.put(ctx, entry);
			}
			i++;
			Preconditions.checkState(loop-- > 0, "Loop occurred");
		}
		
		// Leaves have no key in map, so getChildren returns null for them.
		StaticCheckboxTreeViewerFactory.IChildrenProvider childrenProvider = new StaticCheckboxTreeViewerFactory.IChildrenProvider() {
			public Collection<?> getChildren(Object element) {
				return map.get(element);
			}

			public Object getRoot() {
				return root;
			}
		};
		
		// Each check change recomputes the dialog result at once.
		treeViewer = StaticCheckboxTreeViewerFactory.createCheckboxTreeViewer(selComponent, SWT.SINGLE | SWT.BORDER, new ICheckStateListener() {
			public void checkStateChanged(CheckStateChangedEvent event) {
				ChooseGeneratedCodeDialog.this.updateResult();
			}
		}, _LabelProvider.INSTANCE, childrenProvider);
		treeViewer.expandAll();
		
		Tree tree = treeViewer.getTree();
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.heightHint = convertHeightInCharsToPixels(30);
		gd.widthHint = convertWidthInCharsToPixels(60);
		tree.setLayoutData(gd);
		tree.setFont(selComponent.getFont());
		
		MenuManager popupMenuManager = new MenuManager();
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, true));
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(treeViewer, false));
		treeViewer.getTree().setMenu(popupMenuManager.createContextMenu(treeViewer.getTree()));
		
		Composite rightComponent = DialogUtils.createComposite(selComponent, SWT.NONE);
		rightComponent.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		layout = new GridLayout(1, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		rightComponent.setLayout(layout);
		
		Button selectAllButton = DialogUtils.createButton(rightComponent, "Select All");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		selectAllButton.setLayoutData(gd);
		selectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ChooseGeneratedCodeDialog.this.setAllChecked(true);
			}
		});
		Button deselectAllButton = DialogUtils.createButton(rightComponent, " Deselect All ");
		gd = new GridData(GridData.FILL_HORIZONTAL);
		gd.verticalAlignment = GridData.BEGINNING;
		deselectAllButton.setLayoutData(gd);
		deselectAllButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				ChooseGeneratedCodeDialog.this.setAllChecked(false);
			}
		});
		
		// Starts with everything checked, so accepting right away returns every entry that ends a
		// chain; entries with an empty context end none and are never returned.
		setAllChecked(true);
		updateResult();
		
		return mainComposite;
	}

	/**
	 * Appends ctx and its ancestors to newContext, inserting each at the size the list had on
	 * entry, so the final order runs from the top-most ancestor down to ctx. Example: with C under
	 * B under A under root, the list grows [C], then [B,C], then [A,B,C].
	 */
	private static void addContext(TreeNode ctx, List<TreeNode> newContext, TreeNode root, IWebModel webModel, Map<Element, TreeNode> treeNodes) {
		int index = newContext.size();
		TreeNode e = ctx;
		while (e != null && e != root) {
			newContext.add(index, e);
			Element p = e.element.getParent();
			String qualifiedName = p.getQualifiedName();
			String id = p.attributeValue("id");
			// skip ViewComponents and Operations containers
			if ("ViewComponents".equals(qualifiedName) || "Operations".equals(qualifiedName)) {
				p = p.getParent();
			}
			// skip model default contexts
			else if ("tlmds0".equals(id) || "tlads0".equals(id)) {
				p = p.getParent();
			}
			// TreeNode.get never returns null, so the walk ends only at root. It throws if an
			// ancestor's id resolves to no model element.
			e = TreeNode.get(p, webModel, treeNodes);
		}
	}

	/**
	 * The result holds every checked TreeNode, intermediate ancestors included; the viewer wraps
	 * each one in a factory Node, whose object field is unwrapped here.
	 */
	protected void updateResult() {
		List<TreeNode> newResult = Lists.newArrayList();
		for (Object node : treeViewer.getCheckedElements()) {
			TreeNode treeNode = (TreeNode) ((StaticCheckboxTreeViewerFactory.Node) node).object;
			newResult.add(treeNode);
		}
		setResult(newResult);
	}

	/**
	 * Keeps only the checked nodes that end a chain, in result order; checked ancestors that end
	 * no chain are dropped.
	 */
	public List<GeneratedPath> getChoosedEntries() {
		List<GeneratedPath> res = Lists.newArrayList();
		for (Object r : this.getResult()) {
			GeneratedPath entry = entriesMap.get(r);
			if (entry != null)
				res.add(entry);
		}
		return res;
	}
	
	/**
	 * Clears the viewer's checked set, then calls check(state) on every node the root Node
	 * reports, and refreshes the result so getChoosedEntries reflects the change.
	 */
	private void setAllChecked(boolean state) {
		StaticCheckboxTreeViewerFactory.Node rootNode = (StaticCheckboxTreeViewerFactory.Node) treeViewer.getInput();
		Set<?> nodes = rootNode.getNodes();
		treeViewer.setCheckedElements(ArrayUtils.EMPTY_OBJECT_ARRAY);
		for (Object n : nodes) {
			((StaticCheckboxTreeViewerFactory.Node) n).check(state);
		}
		updateResult();
	}

	private static final class _LabelProvider extends LabelProvider {
		
		public static final ILabelProvider INSTANCE = new _LabelProvider();
		
		@Override
		public String getText(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getText(((TreeNode) element).mfElement);
		}
		@Override
		public Image getImage(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getImage(((TreeNode) element).mfElement);
		}
	}

	/**
	 * Pairs a DOM element with the model element for it. Equality and hashing depend only on
	 * element, compared by identity in equals, so the nodes can serve as keys in map, treeNodes
	 * and entriesMap.
	 */
	private static final class TreeNode {
		
		private final Element element;
		private final IMFElement mfElement;
		
		public TreeNode(Element element, IMFElement mfElement) {
			this.element = Preconditions.checkNotNull(element);
			this.mfElement = Preconditions.checkNotNull(mfElement);
			// Throws unless the model element wraps this exact DOM element.
			Preconditions.checkArgument(element == ((MFElement) mfElement).getDOMElement());
		}
		
		/**
		 * Returns the cached node for element, or builds one from the model element found under
		 * its id attribute and caches it; an id the model doesn't resolve makes the constructor
		 * throw.
		 */
		public static TreeNode get(Element element, IWebModel webModel, Map<Element, TreeNode> treeNodes) {
			TreeNode treeNode = treeNodes.get(element);
			if (treeNode != null)
				return treeNode;
			IMFElement mfElement = webModel.getElementById(element.attributeValue("id"));
			treeNodes.put(element, treeNode = new TreeNode(element, mfElement));
			return treeNode;
		}
		
		@Override
		public int hashCode() {
			return element.hashCode();
		}

		@Override
		public final boolean equals(Object obj) {
			if (!(obj instanceof TreeNode))
				return false;
			TreeNode other = (TreeNode) obj;
			if (other.element == this.element)
				return true;
			return false;
		}
		
	}
	
}
