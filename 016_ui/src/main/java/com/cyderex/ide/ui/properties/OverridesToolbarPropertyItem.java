/*
 * A property item that edits the attribute naming which toolbar the selected toolbar overrides.
 * When its edit link is activated, it gathers the toolbars held by toolbar containers above the
 * edited toolbar. It groups them under their ancestors, up to elements whose parent is the web
 * model, shows that tree in a navigation dialog, and writes the chosen toolbar's id back through
 * the property section. computeMap must fill the views list and ancestor map before the anonymous
 * content provider reads them. The jump button is enabled only when the stored reference resolves
 * to an IToolbar, and the go-to action shows a message when the target is missing.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.dialogs.NavigateTreeSelectionDialog;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.operations.ToolbarClipboardHandler;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IToolbarContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;
import com.cyderex.ide.ui.properties.items.WebMLIdRefPropertyItem;
import com.cyderex.ide.ui.viewers.StaticEPElementsTreeContentProvider;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.draw2d.ColorConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Item to select the id reference of the Toolbar to override.
 */
public final class OverridesToolbarPropertyItem extends WebMLIdRefPropertyItem {

	/**
	 * Fixed at false, so fillMaps stops at any element that EnterpriseCore reports as belonging to
	 * another project, and nothing above it is added through that path.
	 */
	private final boolean fIncludeExternalElements = false;

	/**
	 * One shared image for all instances; the constructor derives the disabled jump icon from it
	 * through MFImages.
	 */
	private static final Image JUMP_IMG = WebMLElementLabelProvider.INSTANCE.getGenericImage(IToolbar.class);

	/**
	 * Attribute name and label both come from ToolbarClipboardHandler.OVERRIDES_PROPERTY, so this
	 * item reads and writes the same attribute the clipboard handler uses.
	 */
	public OverridesToolbarPropertyItem(int externalEditorsCount) {
		super(ToolbarClipboardHandler.OVERRIDES_PROPERTY.getAttributeName(),
				ToolbarClipboardHandler.OVERRIDES_PROPERTY.getLabel(),
				"Choose the Toolbar to override:", 2, //$NON-NLS-1$
				externalEditorsCount, "Go to Toolbar", JUMP_IMG, MFImages.getDisabled(JUMP_IMG));
	}

	/**
	 * {@inheritDoc}
	 */
	protected boolean computeJumpEnableState(List<IMFElement> models, IMFElement model, IMFElement commonParent, Object data) {
		// With no single model there is nothing to resolve, so jumping is disabled.
		if (model == null) {
			return false;
		}
		// Reads the attribute as "@" plus its name and enables the jump only when that id resolves
		// to an IToolbar; an id that points nowhere or at another element type gives false.
		String attrValue = model.valueOf(new StringBuilder().append('@').append(getAttributeName()).toString());
		return model.getElementById(attrValue) instanceof IToolbar;
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void editLinkActivated(MFPropertySection propSection) {
		// The cast requires the selected model to be an IWebMLElement, and getAvailableToolbars
		// later casts it to IToolbar.
		IWebMLElement elem = (IWebMLElement) propSection.getSingleModel();
		if (elem == null) {
			return;
		}
		String oldIdRef = elem.valueOf(new StringBuilder().append('@').append(getAttributeName()).toString());
		// A blank reference means there is no current toolbar to preselect in the dialog.
		IMFElement currentToolbar = StringUtils.isBlank(oldIdRef) ? null : elem.getElementById(oldIdRef);

		// Filled by computeMap with the top-level ancestors and read later by the content provider
		// as the root's children.
		final List<IMFElement> views = new ArrayList<IMFElement>();
		final Map<IMFElement, Set<IMFElement>> availableToolbars = computeMap(elem, views, fIncludeExternalElements);
		final StaticEPElementsTreeContentProvider contentProvider = 
			new StaticEPElementsTreeContentProvider(false, true) {
			
			@Override
			protected List<? extends IMFElement> doComputeChildrenFor(IMFElement parent) {
				// The dialog input is the root element, and its children are the collected
				// top-level elements; every other node gets its entry from the ancestor map, and
				// null when it has none, such as a toolbar leaf.
				if(getCurrentInput() == parent) {
					return views;
				}
				Set<IMFElement> set = availableToolbars.get(parent);
				if(set == null) {
					return null;
				}
				// The set is copied into a list, so sibling order follows HashSet iteration and
				// may differ between openings.
				return Lists.newArrayList(set);
			}
		};
		
		// The path from the root to the current toolbar preselects it; null, for example when the
		// reference was blank, becomes an empty path.
		List<IMFElement> initialSelectionPath = contentProvider.computePath(currentToolbar);

		if (initialSelectionPath == null) {
			initialSelectionPath = Lists.newArrayList(); 
		}
		
		// The root element is passed as the input, which is what the provider compares against
		// getCurrentInput.
		NavigateTreeSelectionDialog selDialog = new NavigateTreeSelectionDialog(Workbenches.getActiveShell(), 
				getTitleDialog(), getDescriptionDialog(), new _LabelProvider(), contentProvider, elem.getRootElement(), initialSelectionPath);
		// Gives "com.cyderex.ide.ui.OverridesToolbarPropertyItemDialog", because the class is
		// final and its simple name is fixed.
		selDialog.setHelpContextId("com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog"); //$NON-NLS-1$ //$NON-NLS-2$
		
		selDialog.setWidthChars(50);
		selDialog.setAutoExpandLevel(true);
		// OK is allowed only for a selection of exactly one IToolbar. Containers and views can be
		// expanded but cannot be chosen.
		selDialog.setSelectionValidation(new Predicate() {
			public boolean evaluate(Object object) {
				if (object instanceof IStructuredSelection) {
					IStructuredSelection sSel = (IStructuredSelection) object;
					if (sSel != null && sSel.size() == 1 && sSel.getFirstElement() instanceof IToolbar) {
						return true;
					}
				}
				return false;
			}
		});
		selDialog.setHelpContextId("com.cyderex.ide.ui." + getClass().getSimpleName() + "Dialog"); //$NON-NLS-1$ //$NON-NLS-2$
		if (selDialog.open() == Window.OK) {
			Object[] res = selDialog.getResult();
			if (res != null && res.length > 0 && res[0] instanceof IMFElement ) {
				// The new reference is the chosen element's id attribute.
				String newIdRef = ((IMFElement) res[0]).valueOf("@id"); //$NON-NLS-1$
				// A change is sent only when the id differs, with the undo label "Change " plus
				// this item's label.
				if (! oldIdRef.equals(newIdRef)) {
					propSection.valueChanged(getAttributeName(), 
							newIdRef, new StringBuilder().append("Change ").append(getLabelText()).toString()); //$NON-NLS-1$
				}
			}
		}
		
	}

	/**
	 * Text and images come from the shared WebML label provider; toolbars are drawn black and the
	 * intermediate navigation nodes gray, so the selectable entries stand out.
	 */
	private static final class _LabelProvider extends LabelProvider implements IColorProvider {

		@Override
		public Image getImage(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getImage(element);
		}

		@Override
		public String getText(Object element) {
			return WebMLElementLabelProvider.INSTANCE.getText(element);
		}

		public Color getForeground(Object element) {
			if (element instanceof IToolbar) {
				return ColorConstants.black;
			} else {
				return ColorConstants.gray;
			}
		}

		/**
		 * null keeps the viewer's default background.
		 */
		public Color getBackground(Object element) {
			return null;
		}
	}

	/**
	 * The search starts at the grandparent, skipping the toolbar's own parent. Example: toolbar T
	 * in A, A in container B, B in container C, C in non-container D collects the toolbars of B
	 * and C and stops at D.
	 */
	private static Set<IToolbar> getAvailableToolbars(IMFElement elem) {
		Set<IToolbar> toolbars = Sets.newHashSet();
		IToolbar toolbar = (IToolbar) elem;
		IMFElement parent = toolbar.getParentElement();
		fillList(toolbars, parent.getParentElement());
		return toolbars;
	}
	
	/**
	 * Recursion ends at the first ancestor that is not an IToolbarContainer, which includes a null
	 * parent.
	 */
	private static void fillList(Set<IToolbar> toolbars, IMFElement element) {
		if(!(element instanceof IToolbarContainer)) {
			return;
		}
		
		toolbars.addAll(((IToolbarContainer)element).getToolbarList());
		fillList(toolbars, element.getParentElement());
	}
	
	/**
	 * Each candidate toolbar is walked upward, and every element on the way is recorded under its
	 * parent; the walk is repeated for each toolbar even when ancestors are shared.
	 */
	private static final Map<IMFElement, Set<IMFElement>> computeMap(IMFElement elem, List<IMFElement> views, boolean includeExternalElements){
		Set<IToolbar> toolbars = getAvailableToolbars(elem);
		Map<IMFElement, Set<IMFElement>> availableToolbars = Maps.newHashMap();
		for(IMFElement toolbar: toolbars) {
			fillMaps(toolbar, availableToolbars, views, includeExternalElements);
		}
		return availableToolbars;
	}

	/**
	 * Upward walk with three cases. A toolbar is always recorded under its parent. A non-toolbar
	 * whose parent is the IWebModel is added once to views and ends the walk. Any other element is
	 * recorded under its parent, and the walk continues from there.
	 */
	private static void fillMaps(IMFElement element, Map<IMFElement, Set<IMFElement>> availableToolbars, List<IMFElement> views, boolean includeExternalElements) {
		if(!includeExternalElements && EnterpriseCore.belongsToOtherProject(element)) {
			return;
		}
		IMFElement parent = null;
		if (element instanceof IToolbar) {
			parent = element.getParentElement();
		} else {
			if(element != null && element.getParentElement() instanceof IWebModel) {
				if(!views.contains(element)) {
					views.add(element);
				}
			} else {
				parent = element.getParentElement();
			}
		}
		// top-level views are collected in the list, not in the map
		if(parent == null) {
			return;
		}
		// The parent's child set is created on first use; sets keep a shared ancestor from being
		// listed twice.
		Set<IMFElement> set = availableToolbars.get(parent);
		if(set == null) {
			availableToolbars.put(parent, set = Sets.newHashSet());
		}
		set.add(element);
		fillMaps(parent, availableToolbars, views, includeExternalElements);
	}
	
	/**
	 * The action is bound to this item's attribute name through the inner class.
	 */
	protected GoToMFElementAction createAction(IWorkbenchPart part, IMFElement element) throws IllegalArgumentException, SecurityException, InstantiationException, IllegalAccessException, InvocationTargetException, NoSuchMethodException {
		return new GoToToolbarAction(part, element);
	}

	/**
	 * An inner, non-static class, so it can read the enclosing item's attribute name.
	 */
	private final class GoToToolbarAction extends GoToElementByIdRefAction {

		public GoToToolbarAction(IWorkbenchPart part) {
			super(part, OverridesToolbarPropertyItem.this.getAttributeName());
		}

		public GoToToolbarAction(IWorkbenchPart part, IMFElement element) {
			super(part, element, OverridesToolbarPropertyItem.this.getAttributeName());
		}

		/**
		 * The go-to action applies only to toolbar models.
		 */
		protected boolean isAvailable(IMFElement model) {
			return model instanceof IToolbar;
		}

		@Override
		protected void notifyTargetElementNotFound(IMFElement model,
				String xpath) {
			// After the base handling, the user is told that the toolbar reference is unset or
			// wrong.
			super.notifyTargetElementNotFound(model, xpath);
			MessageDialog.openInformation(Workbenches.getActiveShell(), "Missing Toolbar", "The toolbar is undefined or not correctly set");
		}
	}
}
