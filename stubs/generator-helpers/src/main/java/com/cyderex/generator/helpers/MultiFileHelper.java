package com.cyderex.generator.helpers;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * STAND-IN (generator engine): turns the path-like ids of a multi-file model ("sv1#area2#page3")
 * into simple ids (the last segment, "page3"), made unique within the project, and rewrites every
 * reference to them. The conversion map goes from new id to old id.
 */
public class MultiFileHelper {

	private static final String SEPARATOR = "#";

	private final Element projectElement;
	private final Map<String, String> idConversionMap = new LinkedHashMap<String, String>();
	private final Set<String> usedIds = new HashSet<String>();

	public MultiFileHelper(Element projectElement) {
		this.projectElement = projectElement;
		collectIds(projectElement);
	}

	private void collectIds(Element element) {
		String id = element.attributeValue("id");
		if (id != null && id.indexOf(SEPARATOR) == -1) {
			usedIds.add(id);
		}
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			collectIds((Element) i.next());
		}
	}

	/** new id → old id of every id simplified so far. */
	public Map<String, String> getIdConversionMap() {
		return Collections.unmodifiableMap(idConversionMap);
	}

	/**
	 * Simplifies the ids of the element and its descendants, and the references to them in the project; an element
	 * of another document (a copy shown apart from the model) has its own references rewritten, the project is left
	 * as it is.
	 */
	public void simplifyIds(Element element) {
		simplifyIds(element, new HashMap<String, Element>());
	}

	/** As {@link #simplifyIds(Element)}; the simplified elements are put in the map under their new id. */
	public void simplifyIds(Element element, Map<String, Element> simplifiedElements) {
		Map<String, String> oldToNew = new HashMap<String, String>();
		simplify(element, oldToNew, simplifiedElements);
		if (!oldToNew.isEmpty()) {
			rewriteReferences(element.getDocument() != projectElement.getDocument() ? element : projectElement, oldToNew);
		}
	}

	/** Simplifies the ids of the given elements (and their descendants) in the project. */
	public static void multiSimplifyIds(Element projectElement, Collection<Element> elements) {
		MultiFileHelper helper = new MultiFileHelper(projectElement);
		for (Element element : elements) {
			helper.simplifyIds(element);
		}
	}

	private void simplify(Element element, Map<String, String> oldToNew, Map<String, Element> simplifiedElements) {
		String id = element.attributeValue("id");
		if (id != null && id.indexOf(SEPARATOR) != -1) {
			String base = id.substring(id.lastIndexOf(SEPARATOR) + 1);
			String newId = base;
			for (int n = 2; newId.length() == 0 || usedIds.contains(newId); n++) {
				newId = base + n;
			}
			usedIds.add(newId);
			oldToNew.put(id, newId);
			idConversionMap.put(newId, id);
			element.addAttribute("id", newId);
			simplifiedElements.put(newId, element);
		}
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			simplify((Element) i.next(), oldToNew, simplifiedElements);
		}
	}

	/** Replaces old ids in every attribute value that is an id or a space-separated list of ids. */
	private static void rewriteReferences(Element element, Map<String, String> oldToNew) {
		@SuppressWarnings("unchecked")
		List<Attribute> attributes = element.attributes();
		for (Attribute attribute : attributes) {
			String value = attribute.getValue();
			if (value.indexOf(SEPARATOR) == -1) {
				continue;
			}
			String[] tokens = value.split(" ");
			boolean changed = false;
			for (int t = 0; t < tokens.length; t++) {
				String replacement = oldToNew.get(tokens[t]);
				if (replacement != null) {
					tokens[t] = replacement;
					changed = true;
				}
			}
			if (changed) {
				attribute.setValue(String.join(" ", tokens));
			}
		}
		for (Iterator<?> i = element.elementIterator(); i.hasNext();) {
			rewriteReferences((Element) i.next(), oldToNew);
		}
	}
}
