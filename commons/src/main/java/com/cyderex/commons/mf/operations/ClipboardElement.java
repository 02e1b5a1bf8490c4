package com.cyderex.commons.mf.operations;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Element;

/**
 * A copied element: a detached deep copy of its XML element (without the descendants that are
 * unknown), its public type, its id and those of its parent, and the layout items that placed it.
 */
public class ClipboardElement {

	public final Class<? extends IMFElement> type;
	public final Element copy;
	public final String id;
	/** The id of the old parent (its bag's parent for an element in a bag), "" for none. */
	public final String parentId;
	public final String pathToUnit;
	public final String ownerRootElementId;
	/** The qualified name of the old parent (its bag's parent for an element in a bag), null for none. */
	public final String parentQName;
	/** The name path of the old parent (see {@link #getNamePath}), null for none. */
	public final String parentNamePath;
	/** An absolute XPath of the old parent (to find it again in the target model). */
	public final String parentUniquePath;
	/** Copies of the layout items placing the element (or its pages), by the id they place. */
	public final Map<String, Element> oldPlacedId2copiedLayoutElem;
	/** The root element the element was copied from. */
	public final IMFRootElement sourceRootElement;

	public ClipboardElement(IMFElement elem, String pathToUnit, Map<String, Element> oldPlacedId2copiedLayoutElem,
			Set<String> invalidIdSet, String ownerRootElementId) {
		this.type = getPublicType(elem);
		this.sourceRootElement = elem.getRootElement();
		Element dom = ((MFElement) elem).getDOMElement();
		this.copy = MFElementHelper.createClone(dom);
		if (invalidIdSet != null && !invalidIdSet.isEmpty()) {
			removeInvalid(copy, invalidIdSet);
		}
		this.id = dom.attributeValue("id");
		IMFElement parent = elem.getParentElement();
		this.parentUniquePath = parent != null ? MFElementHelper.computeXPath(parent) : "";
		IMFElement logicalParent = parent instanceof IBag ? parent.getParentElement() : parent;
		this.parentId = logicalParent != null ? logicalParent.valueOf("@id") : "";
		this.parentQName = logicalParent != null ? logicalParent.getQualifiedName() : null;
		this.parentNamePath = logicalParent != null ? getNamePath(logicalParent) : null;
		this.pathToUnit = pathToUnit != null ? pathToUnit : "";
		this.ownerRootElementId = ownerRootElementId != null ? ownerRootElementId : "";
		this.oldPlacedId2copiedLayoutElem = oldPlacedId2copiedLayoutElem != null
				? Collections.unmodifiableMap(new HashMap<String, Element>(oldPlacedId2copiedLayoutElem))
				: Collections.<String, Element>emptyMap();
	}

	private static void removeInvalid(Element element, Set<String> invalidIdSet) {
		for (Iterator<?> it = new ArrayList<Object>(element.elements()).iterator(); it.hasNext();) {
			Element child = (Element) it.next();
			String childId = child.attributeValue("id");
			if (childId != null && invalidIdSet.contains(childId)) {
				element.remove(child);
			} else {
				removeInvalid(child, invalidIdSet);
			}
		}
	}

	/**
	 * The type the copy is pasted as (the element's public type by default).
	 */
	protected Class<? extends IMFElement> getPublicType(IMFElement elem) {
		return elem.getPublicType();
	}

	/**
	 * The path of qualified names from the top-level element below the root to the element.
	 */
	protected String getNamePath(IMFElement elem) {
		StringBuilder sb = new StringBuilder();
		for (IMFElement current = elem; current != null && current.getParentElement() != null; current = current.getParentElement()) {
			sb.insert(0, sb.length() > 0 ? current.getQualifiedName() + "/" : current.getQualifiedName());
		}
		return sb.toString();
	}

	public final Collection<Element> getLayoutCopies() {
		return oldPlacedId2copiedLayoutElem.values();
	}

	public final List<String> getPlacedOldIds() {
		return new ArrayList<String>(oldPlacedId2copiedLayoutElem.keySet());
	}

	@Override
	public String toString() {
		return "ClipboardElement[" + copy.getQualifiedName() + " id=" + id + "]";
	}
}
