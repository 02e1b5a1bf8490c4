/*
 * Clipboard handler for screens, built on the container handler, which also holds the doc sheet
 * factory for screens. For copying it adds ignoreToolbars and STYLE_PROPERTY after the base
 * attributes and requires grid and view components children. It also adds four event types to the
 * custom public types. On paste it creates the new element, then appends required children and
 * then the other children. When the target is a screen or content module definition, it passes a
 * set of six child types to skip. Doc sheets are a page sheet for the standard kind and, possibly,
 * a layout page sheet for the layout kind.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardContext;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.sheets.LayoutDocSheet;
import com.cyderex.ide.core.modeldoc.sheets.LayoutPageDocSheet;
import com.cyderex.ide.core.modeldoc.sheets.PageDocSheet;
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
import com.cyderex.ide.model.IScreen;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.IViewComponents;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * <code>ScreenClipboardHandler</code>
 */
public final class ScreenClipboardHandler extends
		AbstractContainerClipboardHandler {

	/** The Constant IGNORE_TOOLBARS_PROPERTY. */
	public static final IClipboardAttributeDescriptor IGNORE_TOOLBARS_PROPERTY = new ClipboardBooleanAttributeDescriptor(
			"ignoreToolbars", "Ignore Toolbars",
			ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	/**
	 * Instantiates a new screen clipboard handler.
	 * 
	 * @param handlersMap
	 *            the handlers map
	 * @param publicType
	 *            the public type
	 */
	public ScreenClipboardHandler(
			Map<Class<? extends IMFElement>, IMFClipboardHandler> handlersMap,
			Class<? extends IMFElement> publicType) {
		super(handlersMap, publicType);
	}

	@Override
	void fillAttributesToCopy(List<IClipboardAttributeDescriptor> props) {
		// Base attributes are added first, so the two screen attributes come after them in the
		// list.
		super.fillAttributesToCopy(props);
		props.add(IGNORE_TOOLBARS_PROPERTY);
		props.add(STYLE_PROPERTY);
	}

	@Override
	void fillRequiredChildNodeTypes(Set<Class<? extends IMFElement>> required) {
		// Base required types are kept; grid and view components are added to them.
		super.fillRequiredChildNodeTypes(required);
		required.add(IGrid.class);
		required.add(IViewComponents.class);
	}

	@Override
	public final Pair<IMFElement, IMFElement> getElementToPaste(Element elem,
			ClipboardContext clipboardContext, String pathToRoot,
			IMFElement targetElem, String targetElemPathToRoot,
			IProgressMonitor monitor) {
		// The created element is cast to MFElement, so a different IMFElement implementation would
		// throw ClassCastException here.
		MFElement newElem = (MFElement) createElement(elem, clipboardContext,
				pathToRoot, getPublicType(), targetElemPathToRoot, targetElem);

		// in case of paste into screen or content module definition some elements must not be pasted
		Set<Class<? extends IMFElement>> toSkip = null;
		// Public types are compared by identity. Example: if the target's public type is IScreen,
		// the six types below go into the skip set; for any other target toSkip stays null.
		if (targetElem.getPublicType() == IScreen.class
				|| targetElem.getPublicType() == IContentModuleDefinition.class) {
			toSkip = new HashSet<Class<? extends IMFElement>>();
			toSkip.add(IGrid.class);
			toSkip.add(ILinkSequence.class);
			toSkip.add(ICustomLinkPropagations.class);
			toSkip.add(ICustomLocation.class);
			toSkip.add(IVariable.class);
			toSkip.add(IConditionExpression.class);
		}
		// Required children are appended before the remaining children, and both calls get the
		// same skip set.
		appendRequiredChildren(newElem, elem, clipboardContext, toSkip);
		appendChildren(newElem, elem, clipboardContext, pathToRoot, toSkip, targetElemPathToRoot, monitor);
		// Returns the new element paired with the paste target it was given.
		return new Pair<IMFElement, IMFElement>(newElem, targetElem);
	}

	@Override
	protected void fillCustomPublicTypes(
			Set<Class<? extends IMFElement>> required) {
		super.fillCustomPublicTypes(required);
		// The four event types are added on top of the base custom public types.
		required.add(IOnSelectEvent.class);
		required.add(IOnLoadEvent.class);
		required.add(IOnSubmitEvent.class);
		required.add(IBackEvent.class);
	}

	@Override
	public boolean showLinksInDiagram(IMFElement elem) {
		// Returns true only when the base class returns true.
		if (!super.showLinksInDiagram(elem)) {
			return false;
		}

		return true;
	}

	@Override
	public final ModelDocSheet createModelDocSheet(IMFElement model,
			String hash, IModelDocContext modelDocContext, DocSheetKind docSheetKind) {
		// Delegates to the static factory, which can also return null.
		return doCreateModelDocSheet(model, hash, modelDocContext, docSheetKind);
	}

	/**
	 * Do create model doc sheet.
	 * 
	 * @param model
	 *            the model
	 * @param hash
	 *            the hash
	 * @param modelDocContext
	 *            the model doc context
	 * @param docSheetKind
	 *            the doc sheet kind
	 * @return the model doc sheet
	 */
	static ModelDocSheet doCreateModelDocSheet(IMFElement model, String hash,
			IModelDocContext modelDocContext, DocSheetKind docSheetKind) {
		// The standard kind always yields a page sheet. Any kind other than standard or layout
		// falls through to null.
		if (ModelDocSheet.STANDARD_SHEET_KIND.equals(docSheetKind)) {
			return new PageDocSheet(model, hash, modelDocContext);
		} else if (LayoutDocSheet.SHEET_KIND.equals(docSheetKind)) {
			boolean visible = true;

			// When this flag is off, visible stays true and a layout sheet is always built.
			if (ModelDocSheet.SummarySectionConfiguration.SUMMARY_SECTION_HIDE_ALL_UNCOMMENTED_CHILDREN) {
				// visible only if some grid or custom location has a comment
				visible = false;
				// Grid and CustomLocation elements are selected under the model, and each one's
				// whole subtree is searched for a Comment. The first match stops the loop.
				// Example: a single Grid with a nested Comment makes the sheet visible.
				for (IMFElement e : model
						.selectElements("layout:Grid|layout:CustomLocation")) {
					IMFElement commentElement = e
							.selectSingleElement(".//Comment");
					if (commentElement != null) {
						visible = true;
						break;
					}
				}
			}

			// If visible is false, control falls through and the method returns null.
			if (visible) {
				LayoutPageDocSheet res = new LayoutPageDocSheet(model, hash,
						modelDocContext);
				return res;
			}

		}
		// Reached for unknown kinds and for hidden layout sheets.
		return null;
	}
}
