/*
 * Tests the dom4j helpers on a small model with two namespaces: XPath selection with prefixes
 * bound by the document factory, an element expander that changes what attributes read as without
 * changing what is saved, and a writer that leaves out attributes by namespace.
 */
package com.cyderex.commons.dom4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.StringWriter;
import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.dom4j.tree.FlyweightAttribute;
import org.junit.Test;

import com.google.common.base.Predicates;
import com.google.common.io.CharSource;

public class DocumentsTest {

	private static final String XML = "<WebProject xmlns:temp='urn:temp' xmlns:db='urn:db'>"
			+ "<db:Database id='db1' temp:rndId='7'/><Page id='p1' landmark='true'><Unit id='p1#u1'/></Page></WebProject>";

	@Test
	public void selectsWithTheFactoryPrefixes() throws Exception {
		// The factory binds the db prefix, which the XPath "db:Database" below relies on.
		FastDocumentFactory factory = new FastDocumentFactory.Builder().namespace("db", "urn:db").build();
		Document document = Documents.parse(CharSource.wrap(XML), factory);
		assertEquals("db1", Elements.selectSingleElement(document.getRootElement(), "db:Database").attributeValue("id"));
		// Only the Page whose landmark is 'true' matches, so exactly one element is found.
		List<Element> landmarks = Elements.selectElements(document.getRootElement(), ".//*[string(@landmark) = 'true']");
		assertEquals(1, landmarks.size());
		assertEquals("p1#u1", Elements.elements(landmarks.get(0), "Unit").get(0).attributeValue("id"));
		// contains is true for a descendant at any depth but false for the element itself, as the
		// next line checks.
		assertTrue(Elements2.contains(document.getRootElement(), landmarks.get(0).element("Unit")));
		assertFalse(Elements2.contains(landmarks.get(0), landmarks.get(0)));
	}

	/** As the deploy expanders do: reading (also by XPath) gives the expanded value, saving writes the stored one. */
	@Test
	public void expandedAttributesAreShownButNotSaved() throws Exception {
		// Parsed with the fast factory so that the document can be cast to IExpandableDocument.
		final Document document = Documents.parse("<Database url='jdbc:x' localDeploy='conf'/>", new FastDocumentFactory.Builder().build());
		((IExpandableDocument) document).setElementExpander(new IElementExpander() {
			public List<?> attributeList(IExpandableElement element) {
				return element.shadowAttributes();
			}

			public Attribute attribute(IExpandableElement element, QName qName) {
				// The expander reads the document itself: url is replaced only while localDeploy
				// is non-empty; every other attribute comes from the stored shadow value.
				if ("url".equals(qName.getName()) && !document.valueOf("/*/@localDeploy").isEmpty()) {
					return new FlyweightAttribute(qName, "jdbc:expanded");
				}
				return element.shadowAttribute(qName);
			}
		});
		Element root = document.getRootElement();
		assertEquals("jdbc:expanded", root.attributeValue("url"));
		// The XPath value also goes through the expander.
		assertEquals("jdbc:expanded", root.valueOf("@url"));
		// Serializing writes the stored value, not the expanded one.
		assertTrue(document.asXML().contains("url=\"jdbc:x\""));
	}

	@Test
	public void writerLeavesOutFilteredAttributes() throws Exception {
		// Parsed with a null factory; only the writer's filtering is under test here.
		Document document = Documents.parse(XML, null);
		XMLWriter writer = Documents.newFilteredXmlWriter(OutputFormat.createCompactFormat(), null,
				Predicates.not(AttributePredicates.hasNamespace(Namespace.get("urn:temp"))));
		StringWriter out = new StringWriter();
		writer.setWriter(out);
		writer.write(document);
		assertFalse(out.toString().contains("rndId"));
		assertTrue(out.toString().contains("id=\"db1\""));
		// The element still has both attributes afterwards: filtering affects only what is
		// written.
		for (Attribute attribute : Elements.attributes(document.getRootElement().element("Database"))) {
			assertTrue(attribute.getName().equals("id") || attribute.getName().equals("rndId"));
		}
	}
}
