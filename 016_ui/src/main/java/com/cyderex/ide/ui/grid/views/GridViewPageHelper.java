/*
 * Links grid-view layout elements to the web model elements they reference, and picks the node the
 * pool tree should select for a model element. Layout lookups build query strings from an
 * element's reference attribute. They run them with selectElements on the top-level panel-like
 * container that WebModelHelper resolves for that element. When no container, id or known element
 * type is found, the lookups return an empty list or null instead of throwing. getPoolNodeToSelect
 * first resolves the components project type from the model's file. It then branches on the
 * model's type and returns the model itself, the element it references, or a new GridTreeNodes
 * wrapper.
 */
package com.cyderex.ide.ui.grid.views;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IBoundaryEvent;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILayoutAttribute;
import com.cyderex.ide.model.ILayoutComponent;
import com.cyderex.ide.model.ILayoutComponentPart;
import com.cyderex.ide.model.ILayoutEvent;
import com.cyderex.ide.model.ILayoutField;
import com.cyderex.ide.model.ILayoutModule;
import com.cyderex.ide.model.IModule;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.ISubPage;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IViewElement;
import com.cyderex.ide.model.IWebMLElement;

import java.util.Collections;
import java.util.List;

public final class GridViewPageHelper {

	/**
	 * Package-private constructor; every member is static, so callers never need an instance.
	 */
	GridViewPageHelper() {
	}

	/**
	 * From the specified layout element get all the layout children elements
	 * that refer the same web model element.
	 * 
	 * @param elem   Layout element
	 * @return All the layout children elements that refer the same web model
	 *         element.
	 */
	static final List<IMFElement> getReferredChildrenLayoutElements(IMFElement elem) {

		// Returns an immutable empty list rather than null, so callers can iterate the result
		// without checks but must not add to it.
		if (elem == null) {
			return Collections.emptyList();
		}

		// The search scope is the top-level panel-like container; without one there is nothing to
		// query.
		IGenericPanelLike page = WebModelHelper.getTopLevelGenericPanelLike(elem);
		if (page == null) {
			return Collections.emptyList();
		}

		// Each branch matches elements with the same qualified name and the same value of the
		// attribute that carries the reference. For example, with componentId 'vc1' the query is
		// .//Q[@componentId = 'vc1'], where Q is elem's qualified name.
		if (elem instanceof ILayoutComponent) {
			String ref = elem.valueOf("@componentId");
			return page.selectElements(".//" + elem.getQualifiedName() + "[@" + "componentId"
					+ " = '" + ref + "']");
		} else if (elem instanceof ILayoutModule) {
			String ref = elem.valueOf("@moduleId");
			return page.selectElements(".//" + elem.getQualifiedName() + "[@" + "moduleId" + " = '" + ref
					+ "']");
		} else if (elem instanceof ISubPage) {
			String ref = elem.valueOf("@pageId");
			return page.selectElements(".//" + elem.getQualifiedName() + "[@" + "pageId" + " = '" + ref
					+ "']");
		} else if (elem instanceof ILayoutComponentPart) {
			ILayoutComponentPart layoutComponentPart = (ILayoutComponentPart) elem;
			String viewElementId = layoutComponentPart.getInteractionElementId();
			String refAttrName = layoutComponentPart.getReferenceAttributeName();
			return page.selectElements(".//" + elem.getQualifiedName() + "[((@" + "componentId"
					+ " = '" + viewElementId + "') or (@" + "panelId" + " = '" + viewElementId
					+ "')) and @" + refAttrName + " = '" + elem.valueOf("@" + refAttrName) + "']");
		}

		// Any other layout type has no reference attribute handled here.
		return Collections.emptyList();
	}

	/**
	 * From the specified layout element get all the layout elements that refer the
	 * same web model element.
	 * 
	 * @param elem   Layout element
	 * @return All the layout elements that refer the same web model element.
	 */
	static final List<IMFElement> getReferredLayoutElements(IMFElement elem) {

		if (elem == null) {
			return Collections.emptyList();
		}

		// Unlike the children lookup, this scope also covers the content page, and an element
		// without an id cannot be referred to.
		IGenericPanelLike page = WebModelHelper.getTopLevelGenericPanelLikeIncludingContentPage(elem);
		String id = elem.valueOf("@id");
		if (page == null || Strings.isNullOrEmpty(id)) {
			return Collections.emptyList();
		}

		// Boundary events are referred to only by layout:Event elements, through their event
		// attribute.
		if (elem instanceof IBoundaryEvent) {
			return page.selectElements(".//layout:Event[@event = '" + id + "']");
		} else {
			List<IMFElement> res = Lists.newArrayList();
			// An alternative gathers the layout elements that refer to each of its pages, in page
			// order; each recursive call resolves its own scope and id.
			if (elem instanceof IAlternative) {
				for (IPage p : ((IAlternative) elem).getPageList()) {
					res.addAll(getReferredLayoutElements(p));
				}
				return res;
			} else {
				// The id may appear in seven element and attribute pairs, so the results of the
				// seven queries are appended in this fixed order.
				res.addAll(page.selectElements(".//layout:Component[@componentId = '" + id + "']"));
				res.addAll(page.selectElements(".//layout:Attribute[@componentId = '" + id + "']"));
				res.addAll(page.selectElements(".//layout:Field[@componentId = '" + id + "']"));
				res.addAll(page.selectElements(".//layout:Event[@componentId = '" + id + "']"));
				res.addAll(page.selectElements(".//layout:Event[@panelId = '" + id + "']"));
				res.addAll(page.selectElements(".//layout:Module[@moduleId = '" + id + "']"));
				res.addAll(page.selectElements(".//layout:SubPage[@pageId = '" + id + "']"));
				return res;
			}
		}
	}

	/**
	 * From the specified layout element get the referred Web Model element
	 * 
	 * @param elem   Layout element
	 * @return The referred Web Model element.
	 */
	static final IMFElement getReferredWebModelElement(IMFElement elem) {
		// Follows the reference in the opposite direction; a null elem matches no instanceof test
		// and yields null.
		if (elem instanceof ILayoutComponent) {
			return ((ILayoutComponent) elem).getReferenceElement();
		} else if (elem instanceof ILayoutModule) {
			return ((ILayoutModule) elem).getReferenceElement();
		} else if (elem instanceof ISubPage) {
			return ((ISubPage) elem).getReferenceElement();
		} else if (elem instanceof ILayoutComponentPart) {
			return ((ILayoutComponentPart) elem).getInteractionElement();
		} else if (elem instanceof IGrid) {
			IMFElement parent = elem.getParentElement();
			if (parent instanceof ISubPage) {
				return getReferredWebModelElement(parent);
			}
		}
		return null;
	}

	/**
	 * Get the corresponding node for the specified graphical model
	 * 
	 * @param model
	 * @return The corresponding node for the specified graphical model
	 */
	public static final Object getPoolNodeToSelect(IWebMLElement model) {
		// A model without a root element cannot be tied to a file, so no node is chosen.
		if (model == null || model.getRootElement() == null)
			return null;
		ComponentsProjectType componentsProjectType = ComponentsProjectType
				.getSupportedType(MFPlugin.getDefault().getFile(model.getRootElement()).getProject());
		// A missing project type aborts every branch, including pages and alternatives that don't
		// use it.
		if (componentsProjectType == null) {
			Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			return null;
		}
		// Pages and alternatives are already tree nodes and are returned as they are.
		if (model instanceof IPage || model instanceof IAlternative)
			return model;
		else if (model instanceof IViewComponent) {
			return new GridTreeNodes.ViewComponentGridTreeNode((IViewComponent) model, componentsProjectType);
		} else if (model instanceof ILayoutComponent) {
			// Layout components and layout modules are mapped to the element they reference,
			// giving the same kind of node as selecting that element directly; a dangling
			// reference yields null.
			IViewComponent viewComponent = ((ILayoutComponent) model).getReferenceElement();
			if (viewComponent == null)
				return null;
			return new GridTreeNodes.ViewComponentGridTreeNode(viewComponent, componentsProjectType);
		} else if (model instanceof IModule) {
			return new GridTreeNodes.ModuleGridTreeNode((IModule) model);
		} else if (model instanceof IToolbar) {
			return new GridTreeNodes.ToolbarGridTreeNode((IToolbar) model);
		} else if (model instanceof ILayoutModule) {
			IModule module = ((ILayoutModule) model).getReferenceElement();
			if (module == null)
				return null;
			return new GridTreeNodes.ModuleGridTreeNode(module);
		} else if (model instanceof ISubPage) {
			// A sub-page returns the element it references, unwrapped.
			return ((ISubPage) model).getReferenceElement();
		} else if (model instanceof ICustomLocation) {
			// A custom location node carries only the location's name attribute.
			return new GridTreeNodes.CustomLocationGridTreeNode(model.valueOf("@name"));
		} else if (model instanceof ILayoutComponentPart) {
			// For parts, the value of the part's reference attribute names the attribute, field or
			// event inside the view component. Mode strings are converted through
			// GridTreeNodes.getModeFor.
			ILayoutComponentPart layoutComponentPart = (ILayoutComponentPart) model;
			IViewElement interactionElement = layoutComponentPart.getInteractionElement();
			if (interactionElement instanceof IViewComponent) {
				IViewComponent viewComponent = (IViewComponent) interactionElement;
				if (model instanceof ILayoutAttribute) {
					return new GridTreeNodes.Attribute(model.valueOf("@" + layoutComponentPart.getReferenceAttributeName()), viewComponent,
							GridTreeNodes.getModeFor(model.valueOf("@mode")), componentsProjectType);
				} else if (model instanceof ILayoutField) {
					return new GridTreeNodes.Field(model.valueOf("@" + layoutComponentPart.getReferenceAttributeName()), viewComponent,
							GridTreeNodes.getModeFor(model.valueOf("@mode")), componentsProjectType);
				} else if (model instanceof ILayoutEvent) {
					return new GridTreeNodes.Event(model.valueOf("@" + layoutComponentPart.getReferenceAttributeName()), viewComponent,
							componentsProjectType);
				}
			} else if (interactionElement instanceof IGenericPanelLike) {
				IGenericPanelLike panel = (IGenericPanelLike) interactionElement;
				if (model instanceof ILayoutEvent) {
					return new GridTreeNodes.PanelEvent(model.valueOf("@" + layoutComponentPart.getReferenceAttributeName()), panel);
				}
			}
		}
		return null;
	}

}
