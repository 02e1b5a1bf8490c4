/*
 * Loads a validation rule XML through the model reader with the validation meta-model and checks
 * the typed view of the rule: its type, normalized prefix and label, its sub-elements in document
 * order, lookup by name and its properties. The second test checks that the unique XML path of an
 * element, as goto markers carry it, selects the same XML element back from the rule.
 */
package com.cyderex.ide.components.core.model.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.mf.core.IModelElement;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.mf.core.Models;
import com.google.common.base.Charsets;
import com.google.common.io.ByteSource;

import java.util.List;

import org.junit.Test;

/**
 * The typed model of a ValidationRule.xml and the element paths that "go to" markers
 * carry (read back by the rule editor).
 */
public class ValidationMetaModelTest {

	/**
	 * Values carry extra spaces on purpose: the id prefix " v r " must normalize to "vr" and the
	 * label "  My   rule " to "My rule"; Item holds one BooleanProperty and Other is empty.
	 */
	private static final String RULE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<ValidationRule type=\"object\" idPrefix=\" v r \" label=\"  My   rule \">\n"
			+ "  <StringProperty attributeName=\"code\" label=\"Code\"/>\n"
			+ "  <SubElement elementName=\"Item\" maxCard=\"many\">\n"
			+ "    <BooleanProperty attributeName=\"checked\"/>\n"
			+ "  </SubElement>\n"
			+ "  <SubElement elementName=\"Other\"/>\n"
			+ "</ValidationRule>\n";

	private static IValidationRule load(String xml) throws Exception {
		// Reads the string as UTF-8 bytes and casts the document's root element to the rule
		// interface.
		return (IValidationRule) new ModelReader(null)
				.loadDocument(ByteSource.wrap(xml.getBytes(Charsets.UTF_8)), ValidationMetaModel.INSTANCE)
				.getRootElement();
	}

	@Test
	public void readsTypedRule() throws Exception {
		IValidationRule rule = load(RULE);
		assertEquals(IValidationRule.Type.Value.OBJECT.get(), rule.getType());
		assertEquals("vr", rule.getNormalizedIdPrefix());
		assertEquals("My rule", rule.getNormalizedLabel());
		List<ISubElement> subElements = rule.getSubElementList();
		assertEquals(2, subElements.size());
		assertEquals("Item", subElements.get(0).getElementName());
		// Lookup by element name returns the very instance from the list, not an equal copy.
		assertSame(subElements.get(1), rule.getSubElement("Other"));
		assertNull(rule.getSubElement("Missing"));
		// Filters the rule's properties by interface; the XML declares one StringProperty on the
		// rule.
		assertEquals(1, rule.getPropertyList(IStringProperty.class).size());
		assertTrue(subElements.get(0).getPropertyList().get(0) instanceof IBooleanProperty);
	}

	@Test
	public void gotoPathFindsTheSameElement() throws Exception {
		IValidationRule rule = load(RULE);
		ISubElement other = rule.getSubElement("Other");
		IModelElement property = rule.getSubElement("Item").getPropertyList().get(0);
		// Compared by XML element, one path for a sub-element and one for a property nested in a
		// sub-element.
		assertEquals(other.getXmlElement(), rule.selectSingle(Models.getUniqueXmlPath(other)).getXmlElement());
		assertEquals(property.getXmlElement(), rule.selectSingle(Models.getUniqueXmlPath(property)).getXmlElement());
		// Index 5 is past the two sub-elements, so the lookup gives null, not an error.
		assertNull(rule.selectSingle("/ValidationRule/SubElement[5]"));
	}
}
