/*
 * Walks the whole document once in the constructor, depth-first from the root. It maps each id to
 * its element, and each pair of an id and an attribute name to the elements whose attribute lists
 * that id. Afterwards both maps are immutable, and lookups never touch the document.
 */
package com.cyderex.model.query.index;

import com.cyderex.model.ElementRetriever;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.QName;

/**
 * The ids of a model document and the attributes that refer to them, indexed once so that
 * queries resolve references without scanning the document.
 */
public class Index implements ElementRetriever {

	private final Map<String, Element> byId;
	private final ImmutableListMultimap<List<Object>, Element> byReference;

	public Index(Document document) {
		Map<String, Element> ids = Maps.newHashMap();
		ImmutableListMultimap.Builder<List<Object>, Element> references = ImmutableListMultimap.builder();
		List<Element> all = Lists.newArrayList();
		collect(document.getRootElement(), all);
		for (Element element : all) {
			String id = element.attributeValue("id");
			// When ids repeat, the first element in document order keeps the id, because later
			// ones are skipped.
			if (id != null && !ids.containsKey(id)) {
				ids.put(id, element);
			}
		}
		// This second pass must follow the first, because a token counts as a reference only once
		// it is already a known id.
		for (Element element : all) {
			for (Iterator<?> it = element.attributeIterator(); it.hasNext();) {
				Attribute attribute = (Attribute) it.next();
				if (!"id".equals(attribute.getQualifiedName())) {
					// Values are split on whitespace, so an attribute "a b" whose tokens are both
					// ids records two references, one for each token.
					for (String value : attribute.getValue().split("\\s+")) {
						if (ids.containsKey(value)) {
							// The key is a two-element list of the id and the attribute's QName,
							// so lookups must build the same list, as getByIdRef does.
							references.put(ImmutableList.<Object> of(value, attribute.getQName()), element);
						}
					}
				}
			}
		}
		this.byId = ImmutableMap.copyOf(ids);
		this.byReference = references.build();
	}

	private static void collect(Element element, List<Element> all) {
		all.add(element);
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			collect((Element) it.next(), all);
		}
	}

	@Override
	public Element getById(String id) {
		return id == null ? null : byId.get(id);
	}

	@Override
	public Collection<Element> getByIdRef(String idref, QName attributeQName) {
		// ImmutableListMultimap.get returns an empty list, never null, for a pair that was not
		// indexed.
		return byReference.get(ImmutableList.<Object> of(idref, attributeQName));
	}

	@Override
	public Collection<Element> getByIdRef(String idref, QName attributeQName, QName elementQName) {
		List<Element> result = Lists.newArrayList();
		for (Element element : getByIdRef(idref, attributeQName)) {
			if (elementQName.equals(element.getQName())) {
				result.add(element);
			}
		}
		return result;
	}

	/**
	 * Counts distinct ids, not all the elements of the document.
	 */
	public int size() {
		return byId.size();
	}
}
