/*
 * Translates element ids from a dom4j project document into generated class names, field names and
 * attribute type names for reports. The first lookup builds a ModelCache from the document, and
 * every later call reads that same cache, so changes made to the document afterwards are not seen.
 * Names come from classes, class attributes and association roles. An unknown id maps back to
 * itself, and an unknown type maps to "integer".
 */
package com.cyderex.ide.ui.reports;

import com.cyderex.commons.lang.ClassHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.Element;

public final class ReportModelUtils {
	
	private ModelCache modelCache;
	private Document doc;

	public ReportModelUtils(Document doc) {
		this.doc = doc;
	}

	/**
	 * Strips one trailing ")" and splits on every '.' and '(', so each path step becomes one
	 * token. Each token is looked up by id, and the results are joined with '_'. For "a.b(c)" the
	 * tokens are a, b and c, and with no mapped ids the result is "a_b_c". Adjacent separators
	 * produce no empty tokens.
	 */
	public String toValidFieldName(String expr) {
		if (expr.endsWith(")")) {
			expr = expr.substring(0, expr.length() - 1);
		}
		List<String> tokens = new ArrayList<String>();
		for (String token : StringUtils.split(expr, ".(")) {
			tokens.add(getModelCache().getName(token));
		}
		return StringUtils.join(tokens, '_');
	}
	
	public String toValidClassName(String name) {
		return ClassHelper.toValidClassName(name);
	}

	public String toValidEntityClassName(String id) {
		return getModelCache().getName(id);
	}

	public String getType(String id) {
		return getModelCache().getType(id);
	}
	
	private ModelCache getModelCache() {
		if (this.modelCache == null) {
			this.modelCache = new ModelCache(this.doc);
		}
		return this.modelCache;
	}

	
	private static final class ModelCache {

		private Map<String, String> nameMap = new HashMap<String, String>();
		private Map<String, String> typeMap = new HashMap<String, String>();

		public ModelCache(Document doc) {

			// Only direct children of DomainModel are visited here. Classes inside packages are
			// reached through processPackage, but associations are read only at this level.
			for (Iterator<?> i = doc.selectNodes("/WebProject/DomainModel/*").iterator(); i.hasNext(); ) {

				final Element elem = (Element) i.next();

				if (elem.getName().equals("Class")) {
					processEntity(elem);
				}
				else if (elem.getName().equals("Package")) {
					processPackage(elem);
				}
				else if (elem.getName().equals("Association")) {
					processRelationship(elem);
				}
			}
		}

		private void processPackage(Element pack) {

			for (Iterator<?> i = pack.elementIterator(); i.hasNext(); ) {

				final Element elem = (Element) i.next();

				if (elem.getName().equals("Class")) {
					processEntity(elem);
				}
				else if (elem.getName().equals("Package")) {
					processPackage(elem);
				}
			}
		}

		private void processEntity(Element entity) {

			addName(entity);

			for (Iterator<?> i = entity.elementIterator("Attribute"); i.hasNext(); ) {

				final Element elem = (Element) i.next();
	
				addName(elem);
				addType(elem);
			}
		}

		private void processRelationship(Element elem) {

			final Element role1 = elem.element("AssociationRole1");

			if (role1 != null) {
				addName(role1);
			}

			final Element role2 = elem.element("AssociationRole2");

			if (role2 != null) {
				addName(role2);
			}
		}

		private void addName(Element elem) {

			// A missing id becomes "", and a missing name falls back to the id. A later element
			// with the same id replaces the earlier entry.
			final String id = elem.attributeValue("id", "");
			final String label = elem.attributeValue("name", id);

			if (elem.getName().equals("Class")) {
				nameMap.put(id, ClassHelper.toValidClassName(label));
			}
			else {
				nameMap.put(id, ClassHelper.toValidFieldName(label));
			}
		}

		private void addType(Element elem) {

			final String id = elem.attributeValue("id", "");
			final String type = elem.attributeValue("type", "");

			typeMap.put(id, type);
		}

		public String getName(String id) {
			String name = nameMap.get(id);
			return name != null ? name : id;
		}

		public String getType(String id) {
			String type = typeMap.get(id);
			return type != null ? type : "integer";
		}
	}
}
