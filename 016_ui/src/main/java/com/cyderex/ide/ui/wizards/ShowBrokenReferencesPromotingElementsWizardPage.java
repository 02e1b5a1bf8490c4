/*
 * A wizard page that shows, in a two-column tree, the model elements whose references point at
 * hidden elements. The constructor inverts the hidden-element-to-usages map into a
 * usage-to-hidden-elements map. It then loads the project's model and builds a tree of nodes, one
 * per usage element plus each of its ancestors up to the project. Each node stores its label, its
 * image and the referenced elements sorted by label. createControl hands that tree to a
 * SimpleTreeTableViewer, so it shows whatever root setProject built before the control existed.
 * Later setProject calls only refresh the selection and expansion.
 */
package com.cyderex.ide.ui.wizards;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableSetMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.AbstractMFIdProvider;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.SimpleTreeTableViewer;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IOperations;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLCaseInsensitiveLabelComparator;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Tree;

final class ShowBrokenReferencesPromotingElementsWizardPage extends WizardPage {

	/**
	 * Headers of the two columns, each paired with an integer that is passed to the viewer's init.
	 */
	private final Pair<String, Integer>[] COLUMNS = new Pair[]{new Pair<String, Integer>("Elements with broken ref.", 40), new Pair<String, Integer>("Referenced elements", 40)};

	private IProject fProject;

	/**
	 * Starts as the shared empty root and stays empty when there is no project or loading the
	 * model fails.
	 */
	private Root fRoot = Root.EMTPY;

	private SimpleTreeTableViewer fTreeViewer;
	private final Map<String, Set<String>> fHiddenElements2usagesMap;

	/**
	 * Maps each usage id to the hidden ids it references, built by the constructor. For example,
	 * {H1:[U1,U2], H2:[U1]} becomes {U1:[H1,H2], U2:[H1]}, and duplicate pairs collapse because
	 * the builder is a set multimap.
	 */
	private final Map<String, Collection<String>> fUsages2HiddenElementsMap;

	public ShowBrokenReferencesPromotingElementsWizardPage(final String title, final String message, final Map<String, Set<String>> hiddenElements2usagesMap, final IProject project) {
		super(title, null, null);
		setTitle(title);
		setMessage(message);
		setPageComplete(true);
		Preconditions.checkNotNull(hiddenElements2usagesMap);
		// An empty map fails here with IllegalStateException, because there would be nothing to
		// show.
		Preconditions.checkState(!hiddenElements2usagesMap.isEmpty());
		fHiddenElements2usagesMap = Collections.unmodifiableMap(hiddenElements2usagesMap);
		final ImmutableSetMultimap.Builder<String, String> builder = ImmutableSetMultimap.builder();
		for(Map.Entry<String, Set<String>> entry : fHiddenElements2usagesMap.entrySet()) {
			final String hiddenElementId = entry.getKey();
			for(String usegeId : entry.getValue()) {
				builder.put(usegeId, hiddenElementId);
			}
		}
		fUsages2HiddenElementsMap = Collections.unmodifiableMap(builder.build().asMap());
		setProject(project);
	}

	protected void mouseDoubleClickPressed() {
		// nothing
	}

	@Override
	public final void createControl(Composite parent) {
		setControl(doCreateControl(parent));
	}

	private Composite doCreateControl(final Composite parent) {
		final Composite panel = new Composite(parent, SWT.NONE);
		panel.setFont(panel.getParent().getFont());
		GridDataFactory.fillDefaults().grab(true, true).applyTo(panel);
		GridLayoutFactory.swtDefaults().applyTo(panel);

		fTreeViewer = new SimpleTreeTableViewer(panel, SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
		// The viewer gets the children of the root as its top level and a map from every container
		// to its children, which Root.asMap builds from the tree as it is now.
		fTreeViewer.init(COLUMNS, fRoot.getRoots(), fRoot.asMap(), WebMLCaseInsensitiveLabelComparator.INSTANCE, new TreeLabelProvider(fRoot), true);

		final Tree tree = fTreeViewer.getTree();
		GridDataFactory.fillDefaults().grab(true, true).applyTo(tree);
		tree.setHeaderVisible(true);
		tree.setLinesVisible(true);
		final MenuManager popupMenuManager = new MenuManager();
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(fTreeViewer, true));
		popupMenuManager.add(SimpleTreeTableViewer.createExpandCollapseAction(fTreeViewer, false));
		tree.setMenu(popupMenuManager.createContextMenu(tree));
		updateTreeViewerInput();
		return panel;
	}

	private final void setProject(final IProject project) {
		// Passing the same project again returns early, so the model is not reloaded.
		if(Objects.equal(fProject, project)) {
			return;
		}
		fProject = project;
		fRoot = Root.EMTPY;
		try {
			if(project != null) {
				final IWebProject webProject = (IWebProject) MFUIPlugin.getDefault().createModel(fProject.getFile("Model.wr"), "webml", false, null);
				((AbstractMFIdProvider) webProject.getIdProvider()).removeListeners();
				// Only keys of the usage map are looked up, so the tree holds usage elements and
				// their ancestors and never the hidden elements themselves.
				fRoot = createRoot(webProject, fUsages2HiddenElementsMap);
			}
		} catch (final Throwable e) {
			// Any failure, including errors, is only logged, and the page goes on with the empty
			// root.
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		updateTreeViewerInput();
	}

	/**
	 * Resets to no project, which drops the root back to the empty one.
	 */
	public void release() {
		setProject(null);
	}

	private void updateTreeViewerInput() {
		if(fTreeViewer == null) {
			return;
		}
		ISelection preselection = null;
		// The first child is preselected only when the viewer's input is the empty root and the
		// current root has children.
		if(fTreeViewer.getInput() == Root.EMTPY && fRoot.getChildren().length > 0) {
			preselection = new StructuredSelection(fRoot.getChildren()[0]);
		}
		if(preselection != null) {
			fTreeViewer.setSelection(preselection, true);
		}
		fTreeViewer.expandAll();
	}

	/**
	 * Each element's node is created when it is first requested from the cache. Its loader first
	 * requests the element's parent, so ancestors are built from the top down and every element
	 * gets exactly one node, even when several ids share ancestors. For example, a usage inside a
	 * view-components group of page P loads P first, and P loads its own parents up to the
	 * project, whose entry is the Root.
	 */
	private static Root createRoot(final IWebProject webProject, final Map<String, Collection<String>> refsMap) {
		final IMFElement startingElement = webProject;
		// Each element's node is created lazily under the container of its (non-grouping) parent
		final LoadingCache<IMFElement, NodesContainer> cache[] = new LoadingCache[1];
		cache[0] = CacheBuilder.newBuilder().build(new CacheLoader<IMFElement, NodesContainer>() {
			@Override
			public NodesContainer load(IMFElement element) throws Exception {
				if(element == startingElement) {
					return new Root();
				}
				IMFElement parent = element.getParentElement();
				// Grouping containers get no node of their own, so their children hang directly
				// under the grouping's parent.
				if(parent instanceof IViewComponents || parent instanceof IOperations) {
					parent = parent.getParentElement();
				}
				final NodesContainer nodesContainer = cache[0].getUnchecked(parent);
				return nodesContainer.addNode(element, refsMap);
			}

		});
		for(final String id : refsMap.keySet()) {
			final IMFElement element = webProject.getElementById(id);
			if(element != null) {
				cache[0].getUnchecked(element);
			} else {
				// Ids with no matching element in the model are logged and left out of the tree.
				Logs.logError("Null element for id " + id);
			}
		}
		// The starting element always loads a Root, which makes the cast hold.
		return (Root) cache[0].getUnchecked(startingElement);
	}

	/**
	 * A container of child nodes. Children are collected in a hash set, so their order is not
	 * fixed, and the first call to getChildrenAsList or getChildren freezes them in cached copies.
	 */
	private static abstract class NodesContainer {
		private NodesContainer[] fChildren;
		private List<NodesContainer> fChildrenAsList;

		private final Set<NodesContainer> nodes = Sets.newHashSet();

		public Node addNode(IMFElement element, Map<String, Collection<String>> refsMap) {
			// No node may be added once getChildren has cached the children array.
			Preconditions.checkState(fChildren == null);
			final List<IWebMLElement> refElements = Lists.newArrayList();
			// An ancestor that is not itself a usage finds no entry here, so it gets an empty
			// reference list.
			final Collection<String> refs = refsMap.get(element.valueOf("@id"));
			if(refs != null && !refs.isEmpty()) {
				for(String ref : refs) {
					final IMFElement refElement = element.getElementById(ref);
					if(refElement instanceof IWebMLElement) {
						// Each referenced element is kept once, and only if it is an
						// IWebMLElement, before the list is sorted by label ignoring case.
						if(!refElements.contains(refElement)) {
							refElements.add((IWebMLElement) refElement);
						}
					}
				}
				Collections.sort(refElements, WebMLCaseInsensitiveLabelComparator.INSTANCE);
			}
			final Node node = new Node(element, this, refElements);
			nodes.add(node);
			return node;
		}

		protected final List<NodesContainer> getChildrenAsList() {
			if(fChildrenAsList == null) {
				fChildrenAsList = Lists.newArrayList(nodes);
			}
			return fChildrenAsList;
		}

		public NodesContainer[] getChildren() {
			if(fChildren == null) {
				fChildren = getChildrenAsList().toArray(new Node[0]);
			}
			return fChildren;
		}

	}

	private static final class Root extends NodesContainer {

		public static final Root EMTPY = new Root();

		private Root() {
			// nothing
		}

		public Map<NodesContainer, Collection<NodesContainer>> asMap() {
			final Map<NodesContainer, Collection<NodesContainer>> map = Maps.newHashMap();
			fillMap(this, map);
			return Collections.unmodifiableMap(map);
		}

		/**
		 * Walks the tree depth first, mapping each container to its children. The check fails if a
		 * container is reached twice.
		 */
		private final static void fillMap(NodesContainer container, Map map) {
			Preconditions.checkState(!map.containsKey(container));
			final Collection<NodesContainer> children = container.getChildrenAsList();
			map.put(container, children);
			for(NodesContainer child : children) {
				fillMap(child, map);
			}
		}

		public Collection<?> getRoots() {
			return getChildrenAsList();
		}
	}

	private static final class Node extends NodesContainer {
		public final String label;
		public final Image image;
		public final List<IWebMLElement> refElements;
		public final NodesContainer parent;

		/**
		 * Label and image are computed once from the element, and the element itself is not kept.
		 */
		private Node(final IMFElement element, final NodesContainer parent, final List<IWebMLElement> refElements) {
			Preconditions.checkNotNull(element);
			this.label = WebMLElementLabelProvider.INSTANCE.getText(element);
			this.image = WebMLElementLabelProvider.INSTANCE.getImage(element);
			this.parent = parent;
			this.refElements = Collections.unmodifiableList(refElements);
		}
	}

	private static final class TreeLabelProvider extends LabelProvider implements ITableLabelProvider {

		private final Root fRoot;

		public TreeLabelProvider(Root root) {
			this.fRoot = root;
			Preconditions.checkNotNull(fRoot);
		}

		@Override
		public Image getImage(Object element) {
			return getColumnImage(element, 0);
		}

		@Override
		public String getText(Object element) {
			return getColumnText(element, 0);
		}

		/**
		 * Column 0 shows the node's own image. Column 1 shows only the image of the first
		 * referenced element, or none when the list is empty.
		 */
		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			if(columnIndex == 0) {
				if(element instanceof Node) {
					return ((Node) element).image;
				}
				return null;
			} else if(columnIndex == 1) {
				if(element instanceof Node) {
					final Node node = (Node) element;
					// image of the first referenced element only
					for(IMFElement ref : node.refElements) {
						return WebMLElementLabelProvider.INSTANCE.getImage(ref);
					}
				}
				return null;
			}
			return null;
		}

		@Override
		public String getColumnText(Object element, int columnIndex) {
			if(columnIndex == 0) {
				if(element instanceof Node) {
					return ((Node) element).label;
				}
				return null;
			} else if(columnIndex == 1) {
				// Joins the breadcrumbs of all referenced elements with three spaces, and trim
				// drops the trailing separator.
				if(element instanceof Node) {
					final Node node = (Node) element;
					final StringBuilder sb = new StringBuilder();
					for(IMFElement ref : node.refElements) {
						String txt = getTextAsBreadCrumb(ref);
						sb.append(txt + "   ");
					}
					return sb.toString().trim();
				}
				return null;
			}
			return null;
		}

		/**
		 * Walks up from the element to the IWebModel, or to the top when there is none, joining
		 * labels with "/" innermost first and skipping grouping containers. For example, element C
		 * in page P in area A reads "C/P/A".
		 */
		private static String getTextAsBreadCrumb(IMFElement element) {
			final StringBuilder sb = new StringBuilder();
			while(element != null && !(element instanceof IWebModel)) {
				if(sb.length() > 0) {
					sb.append("/");
				}
				final String txt = WebMLElementLabelProvider.INSTANCE.getText(element);
				sb.append(txt);
				element = element.getParentElement();
				if(element instanceof IViewComponents || element instanceof IOperations) {
					element = element.getParentElement();
				}
			}
			return sb.toString().trim();
		}

	}

}
