package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.ClipboardElement;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebModelHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;

/**
 * Helper class for copying an element into the clipboard.
 */
public final class WRClipboardElement extends ClipboardElement {
	/**
	 * Maps attribute name to the non-blank id-reference values of the copied element's parent and
	 * its enclosing view. It is unmodifiable once constructed.
	 */
	public final Map<String, String> parentAttributesMap;

	/**
	 * Constructor.
	 * 
	 * @param elem
	 *            The element to be copied in the clipboard
	 */
	public WRClipboardElement(final IMFElement elem, final String pathToUnit,
			final Map<String, Element> oldPlacedId2copiedLayoutElem,
			final Set<String> invalidIdSet, final String ownerRootElementId) {
		super(elem, pathToUnit, oldPlacedId2copiedLayoutElem, invalidIdSet,
				ownerRootElementId);

		Map<String, String> tempMap = new HashMap<String, String>();

		// fill the tempMap with all the id references of the parent (skipping
		// an intermediate bag)
		IMFElement parentElement = elem.getParentElement();
		// When the direct parent is a bag, the bag's own parent is used instead.
		if (parentElement instanceof IBag) {
			parentElement = parentElement.getParentElement();
		}
		fillTempMap(parentElement, tempMap, elem);

		// and the same thing for the containing View
		parentElement = WebModelHelper.getAncestorOrSelfCydeRexView(elem);
		// View values are put after the parent's, so for the same attribute name the view's value
		// replaces the parent's.
		if (parentElement != null) {
			fillTempMap(parentElement, tempMap, elem);
		}
		parentAttributesMap = Collections.unmodifiableMap(tempMap);
	}
	
	@Override
	protected Class<? extends IMFElement> getPublicType(IMFElement elem) {
		IMFClipboardHandler mfh = elem.getClipboardHandler();
		// Module views use a dedicated public type for copies.
		if (mfh instanceof ModuleViewClipboardHandler) {
			return ModuleViewClipboardHandler.computePublicTypeForCopy();
		} else {
			return super.getPublicType(elem);
		}
	}

	protected final String getNamePath(IMFElement elem) {
		return UnitHelper.getNamePath(elem);
	}

	/**
	 * @param parentElement
	 *            The parent element of the element being copied
	 * @param tempMap
	 *            All the relevant id references defined by the parent element
	 * @param elem
	 */
	private static final void fillTempMap(final IMFElement parentElement,
			final Map<String, String> tempMap, final IMFElement elem) {
		// The parent's handler is found through the copied element's handler by the parent's
		// public type. A null parent or a missing handler records nothing, and a handler of
		// another class throws ClassCastException.
		AbstractMFClipboardHandler parentElementHandler = (AbstractMFClipboardHandler) (parentElement != null
				? elem.getClipboardHandler().getClipboardHandler(
						parentElement.getPublicType())
				: null);
		if (parentElementHandler != null) {
			for (IClipboardAttributeDescriptor attributeToCopy : parentElementHandler
					.getAttributesToCopy()) {
				if (attributeToCopy.isIdRefsType()) {
					String attr = attributeToCopy.getAttributeName();
					String attributeValue = parentElement
							.valueOf("@" + attr);
					// Blank values are not stored.
					if (!StringUtils.isBlank(attributeValue)) {
						tempMap.put(attr, attributeValue);
					}
				}
			}
		}
	}
}
