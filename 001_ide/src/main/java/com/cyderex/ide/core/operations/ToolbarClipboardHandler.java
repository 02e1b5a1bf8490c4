/*
 * Copies and pastes toolbars. It adds the overrides reference to the copied attributes, requires a
 * view-components child, and registers four event types as custom public types. Pasting builds the
 * element from the copied XML, then appends required and ordinary children, leaving out some child
 * types when the target is a toolbar or content module definition. Model documentation sheets come
 * from the page handler's shared routine.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.model.IBackEvent;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContentModuleDefinition;
import com.cyderex.ide.model.ICustomLinkPropagations;
import com.cyderex.ide.model.ICustomLocation;
import com.cyderex.ide.model.IGrid;
import com.cyderex.ide.model.ILinkSequence;
import com.cyderex.ide.model.IOnLoadEvent;
import com.cyderex.ide.model.IOnSelectEvent;
import com.cyderex.ide.model.IOnSubmitEvent;
import com.cyderex.ide.model.IToolbar;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponents;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

public final class ToolbarClipboardHandler extends
		AbstractContainerClipboardHandler {

	public ToolbarClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
			Class<? extends IMFElement> publicType) {
		super(clipboardHandlers, publicType);
	}

	/**
	 * Id-references descriptor for the overrides attribute, appended after the inherited
	 * attributes to copy.
	 */
	public static final IClipboardAttributeDescriptor OVERRIDES_PROPERTY = new ClipboardIdRefsAttributeDescriptor(
			"overrides",
			"Overrides",
			false,
			ModelDocAttributeType.GENERAL,
			MFCommonPropertyGroup.GENERAL);

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> list) {
		super.fillAttributesToCopy(list);

		list.add(OVERRIDES_PROPERTY);
	}
	
	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> set) {
		super.fillRequiredChildNodeTypes(set);
		set.add(IViewComponents.class);
	}	

	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(
			Element copy,
			ClipboardContext clipboardContext,
			String pathToUnit,
			IMFElement targetElem,
			String parentId,
			IProgressMonitor monitor) {
		MFElement newElem = (MFElement) createElement(
				copy,
				clipboardContext,
				pathToUnit,
				getPublicType(),
				parentId,
				targetElem);
		Set<Class<? extends IMFElement>> publicTypesToSkip = null;
		// When pasting into a toolbar or content module definition, grids, link sequences, custom
		// link propagations, custom locations, variables and condition expressions from the copy
		// are left out of both required and ordinary children. Elsewhere the skip set stays null.
		if (targetElem.getPublicType() == IToolbar.class
				|| targetElem.getPublicType() == IContentModuleDefinition.class) {
			publicTypesToSkip = new HashSet<Class<? extends IMFElement>>();
			publicTypesToSkip.add(IGrid.class);
			publicTypesToSkip.add(ILinkSequence.class);
			publicTypesToSkip.add(ICustomLinkPropagations.class);
			publicTypesToSkip.add(ICustomLocation.class);
			publicTypesToSkip.add(IVariable.class);
			publicTypesToSkip.add(IConditionExpression.class);
		}
		// Required children are appended before the remaining ones, both under the new element.
		appendRequiredChildren(newElem, copy, clipboardContext, publicTypesToSkip);					
		appendChildren(
				newElem,
				copy,
				clipboardContext,
				pathToUnit,
				publicTypesToSkip,
				parentId,
				monitor);
		// The target is returned unchanged as the paste parent.
		return new Pair<IMFElement, IMFElement>(newElem, targetElem);
	}

	@Override
	protected void fillCustomPublicTypes(Set<Class<? extends IMFElement>> types) {
		super.fillCustomPublicTypes(types);
		types.add(IOnSelectEvent.class);
		types.add(IOnLoadEvent.class);
		types.add(IOnSubmitEvent.class);
		types.add(IBackEvent.class);
	}

	@Override
	public boolean showLinksInDiagram(IMFElement element) {
		// Both branches return the inherited answer.
		if (!super.showLinksInDiagram(element)) {
			return false;
		}
		return true;
	}

	/**
	 * Returns false under a Screen or ContentModuleDefinition parent, and true for any other
	 * parent or a null one; the element's own QName is not consulted.
	 */
	protected boolean canBeUsedAsMultiFileRootElement(
			String elemQName,
			String parentQName) {
		if ("Screen".equals(parentQName)
				|| "ContentModuleDefinition".equals(parentQName)) {
			return false;
		}
		return true;
	}

	@Override
	public final ModelDocSheet createModelDocSheet(
			IMFElement model,
			String id,
			IModelDocContext modelDocContext,
			DocSheetKind sheetKind) {
		return PageClipboardHandler.doCreateModelDocSheet(
				model,
				id,
				modelDocContext,
				sheetKind);
	}
}
