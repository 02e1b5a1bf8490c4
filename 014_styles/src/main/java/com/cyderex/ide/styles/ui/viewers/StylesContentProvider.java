/*
 * Feeds a JFace tree with the style model. The model root yields style projects filtered by nature
 * id, a project yields group nodes for its layout and page types, and groups, component types and
 * layouts yield their own children. Group nodes made for a project are cached per project and
 * type, so getParent can map layouts, pages and component types back to those same objects.
 * inputChanged must run before a project is expanded, because it creates the caches and subscribes
 * to model changes. After that, each change refreshes the viewer on the UI thread.
 */
package com.cyderex.ide.styles.ui.viewers;

import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.core.IStyleComponentType;
import com.cyderex.ide.styles.core.IStyleModel;
import com.cyderex.ide.styles.core.IStyleModelChangedListener;
import com.cyderex.ide.styles.core.IStyleModelElement;
import com.cyderex.ide.styles.core.IStylePage;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.StyleModelChangedEvent;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Control;

public class StylesContentProvider implements ITreeContentProvider, IStyleModelChangedListener {

	private Viewer viewer;
	/**
	 * Rebuilt on each project expansion; only types with at least one child get entries, so
	 * lookups for other types return null.
	 */
	private Map<IStyleProject, Map<IElementLayout.Type, ElementLayoutGroupNode>> layoutGroupNodes;
	private Map<IStyleProject, Map<IStylePage.Type, StylePageGroupNode>> pageGroupNodes;
	private final String natureIdFilter;
	
	public StylesContentProvider(String natureIdFilter) {
		this.natureIdFilter = natureIdFilter;
	}

	@Override
	public Object[] getChildren(Object parentElement) {
		if (parentElement instanceof IStyleModel) {
			return ((IStyleModel) parentElement).getStyleProjects(natureIdFilter, null).toArray();
		} else if (parentElement instanceof IStyleProject) {
			IStyleProject project = (IStyleProject) parentElement;
			Map<IElementLayout.Type, ElementLayoutGroupNode> styleNodes = new EnumMap<IElementLayout.Type, ElementLayoutGroupNode>(IElementLayout.Type.class);
			List<ElementLayoutGroupNode> nodes = new ArrayList<ElementLayoutGroupNode>(8);
			for (IElementLayout.Type type : IElementLayout.Type.values()) {
				// Layout groups are unfiltered, have category 1 and are dropped when empty, so a
				// project with no layouts of a type shows no folder for it.
				ElementLayoutGroupNode groupNode = new ElementLayoutGroupNode(type, project, 1, null, false);
				if (groupNode.getChildren().length > 0) {
					nodes.add(groupNode);
					styleNodes.put(type, groupNode);
				}
			}
			// Replaces any earlier entry for this project, so getParent returns the nodes from the
			// latest expansion.
			layoutGroupNodes.put(project, styleNodes);
			
			Map<IStylePage.Type, StylePageGroupNode> pageNodesByType = 
				new EnumMap<IStylePage.Type, StylePageGroupNode>(IStylePage.Type.class);
			List<StylePageGroupNode> pageNodes = 
				new ArrayList<StylePageGroupNode>(2);
			for (IStylePage.Type type : IStylePage.Type.values()) {
				// Page groups get category 2 and are likewise dropped when empty.
				StylePageGroupNode groupNode = new StylePageGroupNode(type, project, 2);
				if (groupNode.getChildren().length > 0) {
					pageNodes.add(groupNode);
					pageNodesByType.put(type, groupNode);
				}
			}
			pageGroupNodes.put(project, pageNodesByType);
			
			// Layout groups come first, followed by page groups.
			List<Object> allNodes = new ArrayList<Object>(nodes.size()+pageNodes.size());
			allNodes.addAll(nodes);
			allNodes.addAll(pageNodes);
			
			return allNodes.toArray();
		} else if (parentElement instanceof IStyleComponentType) {
			return ((IStyleComponentType) parentElement).getComponentLayouts().toArray();
		} else if (parentElement instanceof ElementLayoutGroupNode) {
			return ((ElementLayoutGroupNode) parentElement).getChildren();
		} else if (parentElement instanceof ElementLayoutGroupNode.ElementComponentLayoutGroupNode){
			return 	((ElementLayoutGroupNode.ElementComponentLayoutGroupNode)parentElement).layouts;
		} else if (parentElement instanceof StylePageGroupNode) {
			return ((StylePageGroupNode) parentElement).getChildren();
		} else if (parentElement instanceof IElementLayout) {
			return ((IElementLayout) parentElement).getLayoutParameterDeclarations().toArray();
		} 
		return ArrayUtils.EMPTY_OBJECT_ARRAY;
	}

	@Override
	public Object getParent(Object element) {
		if (element instanceof IElementLayout) {
			IElementLayout layout = (IElementLayout) element;
			// Component layouts sit under their component type; other layouts sit under the cached
			// group for their type, which is null if the project has not been expanded yet.
			if (layout.getType().equals(IElementLayout.Type.COMPONENT)) {
				return layout.getParent();
			}
			return getElementLayoutGroupNode((IStyleProject) layout.getParent(), layout.getType());
		} else if (element instanceof IStylePage) {
			IStylePage page = (IStylePage) element;
			return getStylePageGroupNode((IStyleProject) page.getParent(),
					page.getType());
		} else if (element instanceof IStyleComponentType) {
			IStyleComponentType unitType = (IStyleComponentType) element;
			// Component types sit inside the project's COMPONENT layout group.
			return getElementLayoutGroupNode((IStyleProject) unitType.getParent(), IElementLayout.Type.COMPONENT);
		} else if (element instanceof ElementLayoutGroupNode) {
			return ((ElementLayoutGroupNode) element).getStyleProject();
		} else if (element instanceof IStyleModelElement) {
			return ((IStyleModelElement) element).getParent();
		}
		return null;
	}
	
	private ElementLayoutGroupNode getElementLayoutGroupNode(IStyleProject project, IElementLayout.Type type) {
		Map<IElementLayout.Type, ElementLayoutGroupNode> styleNodes = layoutGroupNodes.get(project);
		if (styleNodes != null) {
			return styleNodes.get(type);
		}
		return null;
	}

	private StylePageGroupNode getStylePageGroupNode(IStyleProject project, IStylePage.Type type) {
		Map<IStylePage.Type, StylePageGroupNode> styleNodes = pageGroupNodes.get(project);
		if (styleNodes != null) {
			return styleNodes.get(type);
		}
		return null;
	}

	public boolean hasChildren(Object element) {
		// Builds the whole child array to answer, so for a project this also rebuilds and
		// re-caches its group nodes.
		if (getChildren(element).length > 0) {
			return true;
		}
		return false;
	}

	public Object[] getElements(Object inputElement) {
		return getChildren(inputElement);
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		this.viewer = viewer;
		// Fresh caches for each new input; the old group nodes are discarded.
		this.layoutGroupNodes = new HashMap<IStyleProject, Map<IElementLayout.Type,ElementLayoutGroupNode>>();
		this.pageGroupNodes = new HashMap<IStyleProject, Map<IStylePage.Type,StylePageGroupNode>>();
		// Registers this provider as a model listener every time the input changes; dispose
		// removes it.
		StylesPlugin.getDefault().getStyleModelManager().addModelChangedListener(this);
	}

	@Override
	public void styleModelChanged(StyleModelChangedEvent event) {
		Control ctrl = viewer.getControl();
		// Refreshes at once on the display thread; from other threads it queues the refresh on the
		// display and skips it if the control was disposed in the meantime.
		if (ctrl.getDisplay().getThread() == Thread.currentThread()) {
			viewer.refresh();
		} else {
			ctrl.getDisplay().asyncExec(new Runnable() {

				@Override
				public void run() {
					Control ctrl = viewer.getControl();
					if (ctrl == null || ctrl.isDisposed())
						return;
					viewer.refresh();
				}
			});
		}
	}

	public void dispose() {
		StylesPlugin.getDefault().getStyleModelManager().removeModelChangedListener(this);
	}
	
}
