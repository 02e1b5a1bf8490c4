/*
 * Copies and pastes page elements by extending the container handler's lists of attributes,
 * required children and custom public types with page entries, and by building the pasted element
 * in getElementToPaste. When the paste target is itself page-like, grids, link sequences, custom
 * link propagations, custom locations, variables and condition expressions are put in the skip set
 * for the copy. These are the same kinds that PagePostUpdateStrategy removes from nested pages.
 * The class also picks the documentation sheet for a page and hides the diagram links of nested
 * pages.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;
import com.cyderex.ide.core.modeldoc.sheets.LayoutPageDocSheet;
import com.cyderex.ide.core.modeldoc.sheets.PageDocSheet;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAlternative;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IMasterContainer;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponents;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class PageClipboardHandler extends
		AbstractContainerClipboardHandler {

	/**
	 * One shared descriptor instance, so every list filled by fillAttributesToCopy holds this same
	 * object.
	 */
	public static final IClipboardAttributeDescriptor IGNORE_MASTER_CONTAINER = new ClipboardBooleanAttributeDescriptor(
			"ignoreMasterContainer", "Ignore Master Container",
			ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	public PageClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers,
			Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	/**
	 * Calls super first, so the container's descriptors come before the page ones in the list. The
	 * URL fragment gets its own descriptor class, so its documentation property shows placeholders
	 * instead of the raw value.
	 */
	@SuppressWarnings("boxing")
	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		super.fillAttributesToCopy(list);
		list.add(new ClipboardAttributeDescriptor("linkVisibilityPolicy",
				"Visibility Policy", ModelDocAttributeType.GENERAL,
				MFCommonPropertyGroup.GENERAL));
		list.add(IGNORE_MASTER_CONTAINER);
		list.add(new PageURLFragmentAttributeDescriptor(
				ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
		list.add(STYLE_PROPERTY);
		list.add(new ClipboardBooleanAttributeDescriptor("layout:splitSubPages",
				"Split Subpages", WebMLDocAttributeType.LAYOUT,
				WebMLPropertyGroup.LAYOUT));
		list.add(new ClipboardBooleanAttributeDescriptor("ajaxEnabled",
				"Enable AJAX", WebMLDocAttributeType.AJAX, WebMLPropertyGroup.AJAX));
	}

	/**
	 * Adds IGrid and IViewComponents to the superclass's required child types. The grid is also in
	 * the skip set that getElementToPaste builds for page-like targets.
	 */
	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> set) {
		super.fillRequiredChildNodeTypes(set);
		set.add(IGrid.class);
		set.add(IViewComponents.class);
	}

	/**
	 * Creates the new element from the copied XML under parentId. It then appends the required
	 * children and the copied children, passing the same skip set to both. The set stays null
	 * unless the target's public type is IPage, IMasterContainer, IAbstractPage, IAlternative or
	 * IContentModuleDefinition, in which case it holds six types. The returned pair is the new
	 * element and the unchanged target.
	 */
	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element copy,
			ClipboardContext clipboardContext, String pathToUnit, IMFElement targetElem,
					String parentId,
			IProgressMonitor monitor) {
		MFElement newElem = (MFElement) this.createElement(copy, clipboardContext,
				pathToUnit, getPublicType(), parentId, targetElem);
		Set<Class<? extends IMFElement>> publicTypesToSkip = null;
		Class<? extends IMFElement> targetPublicType = targetElem.getPublicType();
		if (targetPublicType == IPage.class
				|| targetPublicType == IMasterContainer.class
				|| targetPublicType == IAbstractPage.class
				|| targetPublicType == IAlternative.class
				|| targetPublicType == IContentModuleDefinition.class) {
			publicTypesToSkip = new HashSet<Class<? extends IMFElement>>();
			publicTypesToSkip.add(IGrid.class);
			publicTypesToSkip.add(ILinkSequence.class);
			publicTypesToSkip.add(ICustomLinkPropagations.class);
			publicTypesToSkip.add(ICustomLocation.class);
			publicTypesToSkip.add(IVariable.class);
			publicTypesToSkip.add(IConditionExpression.class);
		}
		this.appendRequiredChildren(newElem, copy, clipboardContext,
				publicTypesToSkip);
		this.appendChildren(newElem, copy, clipboardContext, pathToUnit,
				publicTypesToSkip, parentId, monitor);
		return new Pair<IMFElement, IMFElement>(newElem, targetElem);
	}

	/**
	 * Registers the select, load and submit event types on top of the container's custom public
	 * types.
	 */
	@Override
	protected void fillCustomPublicTypes(
			Set<Class<? extends IMFElement>> types) {
		super.fillCustomPublicTypes(types);
		types.add(IOnSelectEvent.class);
		types.add(IOnLoadEvent.class);
		types.add(IOnSubmitEvent.class);
	}

	/**
	 * Links show only when the superclass allows them. For an IPage they also require a top-level
	 * page. Other element types return true once the superclass check passes.
	 */
	@Override
	public boolean showLinksInDiagram(IMFElement element) {
		if (!super.showLinksInDiagram(element)) {
			return false;
		}
		if (element instanceof IPage) {
			if (!((IPage) element).isTopLevel()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Delegates to the package-visible static helper, which can be reached without a handler
	 * instance.
	 */
	@Override
	public final ModelDocSheet createModelDocSheet(IMFElement model, String id,
			IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		return doCreateModelDocSheet(model, id, modelDocContext, sheetKind);
	}

	/**
	 * Returns a PageDocSheet for the standard kind, a LayoutPageDocSheet for the layout kind, and
	 * null for any other kind. For the layout kind, when the summary flag hides uncommented
	 * children, a sheet is built only if some layout:Grid or layout:CustomLocation child has a
	 * Comment element at any depth. For example, a page whose only grid has no comment gets null.
	 */
	static ModelDocSheet doCreateModelDocSheet(IMFElement model, String id,
			IModelDocContext modelDocContext, DocSheetKind sheetKind) {
		if (ModelDocSheet.STANDARD_SHEET_KIND.equals(sheetKind)) {
			ModelDocSheet webMLDocSheet = new PageDocSheet(model, id,
					modelDocContext);
			return webMLDocSheet;
		}
		if (LayoutDocSheet.SHEET_KIND.equals(sheetKind)) {
			if (ModelDocSheet.SummarySectionConfiguration.SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN) {
				// The scan stops at the first child that has a comment.
				boolean found = false;
				for (IMFElement child : model
						.selectElements("layout:Grid|layout:CustomLocation")) {
					if (child.selectSingleElement(".//Comment") != null) {
						found = true;
						break;
					}
				}
				if (!found) {
					return null;
				}
			}
			ModelDocSheet webMLDocSheet = new LayoutPageDocSheet(model, id,
					modelDocContext);
			return webMLDocSheet;
		}
		return null;
	}

	/**
	 * Decides by the parent's qualified name only. A parent named Page, MasterContainer or
	 * ContentModuleDefinition rules the element out; any other name, or null, allows it.
	 */
	protected boolean canBeUsedAsMultiFileRootElement(String elemQName,
			String parentQName) {
		if ("Page".equals(parentQName) || "MasterContainer".equals(parentQName)
				|| "ContentModuleDefinition".equals(parentQName)) {
			return false;
		} else {
			return true;
		}
	}
}
