/*
 * Builds the breadcrumb and the drop-down tree for an editor's element hierarchy, and subclasses
 * supply the parent and children of each element. createMFBreadcrumbItems walks parent links
 * upward from the input element to build the trail. computeControlInput walks children downward to
 * build parent-to-children and child-to-parent maps for a tree drop-down. Node labels and icons
 * come from GrSysTreeNodePresentation, and generic labels come from WebMLElementLabelProvider,
 * through one shared static label provider. Failures while building the maps and in jumpTo are
 * logged rather than thrown.
 */
package com.cyderex.ide.ui.grid.grsys.views;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractMFBreadcrumbItem;
import com.cyderex.commons.mf.ui.editors.AbstractTreeBreadcrumb;
import com.cyderex.commons.mf.ui.editors.IMFBreadcrumbItem;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.swt.AbstractCustomDropDown;
import com.cyderex.commons.mf.ui.swt.TreeCustomDropDown;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.actions.UpGridAction;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StyledString;
import org.eclipse.swt.graphics.Image;

abstract class GrSysViewPageBreadcrumb extends AbstractTreeBreadcrumb {
	/**
	 * Label provider that casts each element to IMFElement for its text and image, so it must only
	 * receive model elements. Decoration adds nothing, and getLabelProvider returns the instance
	 * itself.
	 */
	private final static class _LabelProvider extends LabelProvider implements IMFElementLabelProvider {
		@Override
		public Image getImage(Object element) {
			return GrSysTreeNodePresentation.INSTANCE.getImage((IMFElement) element);
		}

		@Override
		public String getText(Object element) {
			return GrSysTreeNodePresentation.INSTANCE.getText((IMFElement) element);
		}

		@Override
		public void decorate(StyledString styledString, Object element) {
		}

		@Override
		public String getGenericText(Object object) {
			return WebMLElementLabelProvider.INSTANCE.getGenericText(object);
		}

		@Override
		public Image getGenericImage(Object object) {
			return WebMLElementLabelProvider.INSTANCE.getGenericImage(object);
		}

		@Override
		public String getIdRefsValue(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getIdRefsValue(element);
		}

		@Override
		public String getModelId() {
			return WebMLElementLabelProvider.INSTANCE.getModelId();
		}

		@Override
		public ILabelProvider getLabelProvider() {
			return this;
		}
	}

	/**
	 * The provider holds no state, so one instance is shared by every breadcrumb.
	 */
	private final static IMFElementLabelProvider LABEL_PROVIDER = new _LabelProvider();
	
	public final static boolean SKIP_MAIN_GRID = "".equals("");

	public GrSysViewPageBreadcrumb(MFGraphEditor graphEditor) {
		super(graphEditor, LABEL_PROVIDER);
	}
	
	@Override
	protected boolean useGradientLayout() {
		return false;
	}
	
	@Override
	protected boolean canHaveChildren(IMFElement child) {
		return true;
	}

	@Override
	protected List<IMFBreadcrumbItem> createMFBreadcrumbItems(IMFElement graphEditorElement, IMFElement graphEditorInputElement) {
		List<IMFBreadcrumbItem> items;
		// With no input element there is no trail, and the method returns null rather than an
		// empty list.
		if (graphEditorInputElement == null) {
			items = null;
		}
		else {
			items = new ArrayList<>();
			IMFElement currentElement = graphEditorInputElement;
			// Items run from the input element up to the editor element, so index 0 is the deepest
			// item. For input C whose parent is B, whose parent is the editor element A, the list
			// is [C, B, A]. If A is never reached, the loop stops at the first null parent.
			while (currentElement != null) {
				items.add(createMFBreadcrumbItem(currentElement, getParentElement(currentElement)));
				if (currentElement == graphEditorElement) {
					break;
				}
				currentElement = (currentElement != null ? getParentElement(currentElement) : null);
			}
			// The outermost item drops its left arrow and the deepest item shows its right arrow.
			// With a single item, both settings land on the same item.
			if (!items.isEmpty()) {
				((AbstractMFBreadcrumbItem) items.get(items.size() - 1)).showLeftArrow(false); // last breadcrumb item
				((AbstractMFBreadcrumbItem) items.get(0)).showRightArrow(true); // first breadcrumb item
			}
		}
		return items;
	}

	protected abstract IMFElement getParentElement(IMFElement element);

	protected abstract IMFElement[] getChildrenElements(IMFElement element);

	@Override
	protected AbstractCustomDropDown.ICustomDropDownInput computeControlInput(IMFElement element) {
		final Map<Object, Object[]> parentChildMap = new HashMap<>();
		final Map<Object, Object> childParentMap = new HashMap<>();
		// Any failure, including the parent check in doFillMaps, leaves both maps empty, so the
		// drop-down gets an empty tree instead of a half-filled one.
		try {
			doFillMaps(element, parentChildMap, childParentMap);
		} catch (Throwable throwable) {
			Logs.logError(throwable, throwable.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			parentChildMap.clear();
			childParentMap.clear();
		}
		return new TreeCustomDropDown.TreeUnmodifiableDropDownInput(element, parentChildMap, childParentMap) {
			@Override
			public int getPreferredVisibleRows() {
				// An empty tree asks for 0 rows; otherwise it asks for at least 22, so 5 nodes
				// give 22 and 30 nodes give 30.
				final int s = size();
				return s == 0 ? s : Math.max(s, 22);
			}
		};
	}

	private void doFillMaps(final IMFElement element, final Map<Object, Object[]> parentChildMap, final Map<Object, Object> childParentMap) {
		doFillMaps(element, null, parentChildMap, childParentMap);
	}
	
	/**
	 * Depth-first fill: each element maps to its children array and to the parent it was reached
	 * from, and the start element maps to null. An element reached twice keeps the entries written
	 * last.
	 */
	private void doFillMaps(final IMFElement element, final IMFElement expectedParent, final Map<Object, Object[]> parentChildMap, final Map<Object, Object> childParentMap) {
		if (element == null) {
			return;
		}
		else {
			final IMFElement parent = getParentElement(element);
			// The check runs only when both parents are known. A mismatch throws
			// IllegalStateException, which computeControlInput catches.
			if (parent != null && expectedParent != null) {
				Preconditions.checkState(expectedParent == parent, "Invalid parent %s instead of %s for element %s", expectedParent, parent, element);
			}
			IMFElement[] children = getChildrenElements(element);
			// Null children are stored as an empty array, so the map holds no null arrays and the
			// loop below always has an array to iterate.
			if (children == null) {
				children = new IMFElement[] {};
			}
			parentChildMap.put(element, children);
			childParentMap.put(element, expectedParent);
			for (IMFElement currentChild : children) {
				doFillMaps(currentChild, element, parentChildMap, childParentMap);
			}
		}
	}
	
	@Override
	public void jumpTo(IMFElement outputElement) {
		// Navigation is handed to UpGridAction along with the owning multi-page editor; any error
		// is logged and swallowed.
		try {
			UpGridAction.perform(outputElement, graphEditor.getMultiEditor());
		} catch (Throwable throwable) {
			Logs.logError(throwable, throwable.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
	}
}
