/*
 * Shared clipboard rules for link elements. A link can be cut only when its target is also in the
 * selection. After a paste, it counts as valid only when it resolves to a target. When a link is
 * moved off its parent, it reports which referring attributes need updating. For content units and
 * generic pages this is the parent's non-empty linkOrder. For content units it also covers each
 * id-ref attribute of a sub-unit child whose value lists the link's id.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.model.IContentUnit;
import com.cyderex.ide.model.IGenericLink;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IWebMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

public abstract class GenericLinkClipboardHandler extends AbstractWebMLElementClipboardHandler {

	public GenericLinkClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> handlers, Class<? extends IMFElement> publicType) {
		super(handlers, publicType);
	}

	public final boolean canCut(IMFElement elem, Set<IMFElement> elems) {
		String to = elem.valueOf("@to");
		if (elems.contains(elem.getElementById(to))) {
			return true;
		}
		return false;
	}

	@Override
	public List<IMFClipboardHandler.ExtraClipboardAttributeChange> getExtraClipboardAttributeChange(IMFElement element) {
		List<IMFClipboardHandler.ExtraClipboardAttributeChange> res = new ArrayList<IMFClipboardHandler.ExtraClipboardAttributeChange>();
		if (element != null) {
			String id = element.valueOf("@id");
			IMFElement parent = element.getParentElement();
			if (parent instanceof IWebMLElement) {
				if (parent instanceof IContentUnit || parent instanceof IGenericPage) {
					String linkOrderValue = parent.valueOf("@linkOrder");
					// An empty linkOrder has nothing to update, so no change is reported for it.
					if (!"".equals(linkOrderValue)) {
						res.add(new IMFClipboardHandler.ExtraClipboardAttributeChange(parent, "linkOrder", true));
					}
				}
				if (parent instanceof IContentUnit) {
					List<IMFElement> children = parent.selectElements("*");
					for (IMFElement child : children) {
						IMFClipboardHandler childClipboardHandler = child.getClipboardHandler();
						if (childClipboardHandler instanceof SubUnitClipboardHandler) {
							List<ClipboardIdRefsAttributeDescriptor> attDescList = ((SubUnitClipboardHandler) childClipboardHandler)
									.getIdRefsAttributeDescriptors();
							for (ClipboardIdRefsAttributeDescriptor attDescr : attDescList) {
								String attrName = attDescr.getAttributeName();
								String value = child.valueOf('@' + attrName);
								// StringUtils.split breaks the value on whitespace. A value of "a
								// b c" matches id "b", and a null value gives a null array, which
								// ArrayUtils.contains treats as no match.
								if (ArrayUtils.contains(StringUtils.split(value), id)) {
									res.add(new IMFClipboardHandler.ExtraClipboardAttributeChange(child, attrName, true));
								}
							}
						}
					}
					// This returns the same list as the final return; it just ends the search once
					// the content-unit children are done.
					return res;
				}
			}
		}
		return res;
	}

	/**
	 * Any element that is not an IGenericLink is reported invalid.
	 */
	public boolean isValidAfterPasteOperation(IMFElement elem) {
		if (elem instanceof IGenericLink) {
			IGenericLink link = (IGenericLink) elem;
			if (link.getTargetElement() != null) {
				return true;
			}
		}
		return false;
	}
	
}
