/*
 * Builds the breadcrumb trail for a definitions graph editor and the drop-down tree that each
 * crumb opens. createMFBreadcrumbItems climbs from the editor's input element through doGetParent
 * until it reaches the editor's own element, and makes one item per step, innermost first.
 * doGetParent maps model parents onto the breadcrumb hierarchy: a definitions bag maps to its web
 * model, and a child of the web model or of a top-level generic module container maps to the
 * editor element. computeControlInput wraps one element as a tree input whose children depend on
 * whether the editor element is a module bag or an action definitions bag.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.ui.editors.AbstractMFBreadcrumbItem;
import com.cyderex.commons.mf.ui.editors.IMFBreadcrumbItem;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.mf.ui.swt.TreeCustomDropDown;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IActionDefinitionsBag;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IModuleDefinitionsBag;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;

import java.util.Collections;
import java.util.List;

public final class DefinitionsEditorBreadcrumb extends WebMLTreeBreadcrumb {

	private static boolean DEBUG = "".equals("xx");

	public DefinitionsEditorBreadcrumb(MFGraphEditor graphEditor) {
		super(graphEditor);
		if (DEBUG) {
			MFDebugHelper.printOutPending();
			System.err.println("Create new "
					+ DefinitionsEditorBreadcrumb.class.getSimpleName());
		}
	}

	@Override
	protected List<IMFBreadcrumbItem> createMFBreadcrumbItems(
			IMFElement graphEditorElement, IMFElement graphEditorInputElement) {
		// A missing element yields null rather than an empty list, so callers must handle null.
		if ((graphEditorElement == null) || (graphEditorInputElement == null))
			return null;
		if (DEBUG) {
			System.err.println("CreateMFBreadcrumbItems: "
					+ graphEditorElement.getQualifiedName() + "@"
					+ graphEditorElement.valueOf("@id") + " ; "
					+ graphEditorInputElement.getQualifiedName() + "@"
					+ graphEditorInputElement.valueOf("@id"));
		}
		// A differing input must sit under the editor element, or under its parent when that
		// element is a bag, because doGetParent sends a bag to the web model; otherwise no trail
		// is built.
		if (graphEditorInputElement != graphEditorElement) {
			IMFElement ancestor = graphEditorElement;
			if (ancestor instanceof IDefinitionsBag)
				ancestor = doGetParent(ancestor);
			if (!MFElementHelper.hasAsAncestorOrSelf(graphEditorInputElement,
					ancestor))
				return null;
		}
		List<IMFBreadcrumbItem> items = Lists.newArrayList();
		// The climb ends at the editor element or when doGetParent returns null. For example, with
		// the chain input X, then Y, then bag B, the items are X, Y and B, in that order.
		for (IMFElement element = graphEditorInputElement; element != null;) {
			IMFElement parent = doGetParent(element);
			if (DEBUG) {
				System.err.println("add item: "
						+ element.getQualifiedName()
						+ "@"
						+ element.valueOf("@id")
						+ " ; "
						+ parent.getQualifiedName()
						+ "@"
						+ parent.valueOf("@id"));
			}
			items.add(createMFBreadcrumbItem(element, parent));
			if (element == graphEditorElement)
				break;
			element = parent;
		}
		// Items run from innermost to outermost, so the last one is the outer end: its left arrow
		// is hidden and the first item shows a right arrow.
		if (!items.isEmpty()) {
			((AbstractMFBreadcrumbItem) items.get(items.size() - 1))
					.showLeftArrow(false);
			((AbstractMFBreadcrumbItem) items.get(0)).showRightArrow(true);
		}
		return items;
	}

	@Override
	protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(final IMFElement element) {
		return new TreeCustomDropDown.ITreeCustomDropDownInput() {

			@Override
			public boolean isEmpty() {
				// Emptiness comes from the root's child count, so a root that gets no children
				// makes the drop-down empty.
				if (size() <= 0)
					return true;
				return false;
			}

			@Override
			public int size() {
				Object[] rootChildren = getChildren(getRoot());
				if (rootChildren == null)
					return 0;
				return rootChildren.length;
			}

			@Override
			public int getPreferredVisibleRows() {
				return size();
			}

			@Override
			public Object getRoot() {
				return element;
			}

			@Override
			public Object[] getChildren(Object parentElement) {
				List<IMFElement> children = Lists.newArrayList();
				// A top-level generic module definitions container lists no children in the
				// drop-down.
				if ((parentElement instanceof IModuleView)
						&& ((IModuleView) parentElement)
								.isTopLevelGenericModuleDefinitionsContainer()) {
					return new Object[0];
				}
				if (parentElement instanceof IDefinitionsBag) {
					IDefinitionsBag bag = (IDefinitionsBag) parentElement;
					children.addAll(bag.getGraphGenericModularizationElementList());
				} else if (parentElement instanceof IModuleDefinitionContainer) {
					IModuleDefinitionContainer moduleDefinitionContainer = (IModuleDefinitionContainer) parentElement;
					children.addAll(moduleDefinitionContainer
							.getModulePackageList());
					// Packages are always listed, but which definitions join them depends on the
					// editor element's bag type; without a bag editor element nothing is listed.
					IMFElement graphEditorElement = graphEditor
							.getGraphEditorElement();
					if (!(graphEditorElement instanceof IDefinitionsBag))
						return new Object[0];
					IDefinitionsBag genericModuleDefinitionsBag = (IDefinitionsBag) graphEditorElement;
					if (genericModuleDefinitionsBag instanceof IModuleDefinitionsBag) {
						children.addAll(moduleDefinitionContainer
								.getContentModuleDefinitionList());
						children.addAll(moduleDefinitionContainer
								.getHybridModuleDefinitionList());
					} else if (genericModuleDefinitionsBag instanceof IActionDefinitionsBag) {
						children.addAll(moduleDefinitionContainer
								.getActionDefinitionList());
					} else
						throw new RuntimeException(
								"Missing definitions bag");
				} else
					return new Object[0];
				// Sorting with the shared comparator keeps the drop-down order independent of
				// model list order.
				Collections.sort(children,
						WebMLTreeChildrenComparator.INSTANCE);
				return children.toArray();
			}

			@Override
			public Object getParent(Object element) {
				// Returning null at the root stops upward navigation at the element the drop-down
				// was opened for.
				if (element == getRoot())
					return null;
				if (!(element instanceof IMFElement))
					return null;
				return doGetParent((IMFElement) element);
			}
		};
	}

	/**
	 * Returns the breadcrumb parent of an element, which is not always its model parent, so that
	 * the trail passes through the editor element.
	 */
	private IMFElement doGetParent(IMFElement element) {
		IMFElement graphEditorElement = graphEditor.getGraphEditorElement();
		// When the editor element is not a definitions bag there is no parent, which ends the
		// breadcrumb climb after one item.
		if (!(graphEditorElement instanceof IDefinitionsBag))
			return null;
		if (element instanceof IDefinitionsBag) {
			return ((IDefinitionsBag) element).getWebProject().getWebModel();
		}
		IMFElement parent = element.getParentElement();
		if ((parent instanceof IModuleView)
				&& (((IModuleView) parent)
						.isTopLevelGenericModuleDefinitionsContainer()))
			return graphEditorElement;
		if (parent instanceof IWebModel)
			return graphEditorElement;
		return parent;
	}

}
