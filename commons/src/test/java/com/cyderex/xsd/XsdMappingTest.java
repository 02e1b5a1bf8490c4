/*
 * Reads person.xsd into a schema collection and checks how XsdMapping names and resolves its
 * parts. A class is mapped by "{namespace}Name[kind]", a member of a type by "name[kind]", and a
 * relationship by a path of qualified element names joined by '/'. XmlSchemaObjectProvider
 * resolves such paths and their cardinality against the same collection. The second test shows
 * that names the schema does not contain resolve to null instead of failing.
 */
package com.cyderex.xsd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaComplexType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaElement;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaObject;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaSimpleType;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaType;
import com.cyderex.xsd.mapping.XsdMapping;
import com.cyderex.xsd.resources.XsdSourceProvider;

import java.io.InputStream;
import java.util.Arrays;

import org.junit.Test;

/** Reading an XSD resource of a provider and mapping domain classes on it (022_ui synchronisation). */
public class XsdMappingTest {

	/**
	 * Each test reads the schema afresh. The source gets both the resource URL and its stream; the
	 * stream is closed only after schemas.read has consumed it.
	 */
	private static XmlSchemaCollection read() throws Exception {
		XmlSchemaCollection schemas = XmlSchemaCollectionFactory.create(null);
		InputStream in = XsdMappingTest.class.getResourceAsStream("person.xsd");
		schemas.read(XsdSourceProvider.getXsdSource(XsdMappingTest.class.getResource("person.xsd").toString(), in), null);
		in.close();
		return schemas;
	}

	@Test
	public void mapsClassesAttributesAndRelationships() throws Exception {
		XmlSchemaCollection schemas = read();
		// The bracket gives the kind of schema object: here the complex type Person rather than
		// the element person.
		XmlSchemaObject person = XsdMapping.getClassMappedObject("{urn:t}Person[complexType]", schemas);
		assertTrue(person instanceof XmlSchemaComplexType);
		// Person's three child elements come in schema order, followed by its id attribute.
		assertEquals(Arrays.asList("name[element]", "age[element]", "gender[element]", "id[attribute]"), XsdMapping.getMappingNames(person, schemas));

		XmlSchemaType age = XsdMapping.getXmlSchemaType((XmlSchemaComplexType) person, "age[element]", schemas);
		// XsdBaseType maps the XSD type of age to the model type "integer".
		assertEquals("integer", XsdBaseType.get(age, schemas).webmlType);
		XmlSchemaType gender = XsdMapping.getXmlSchemaType((XmlSchemaComplexType) person, "gender[element]", schemas);
		// gender is a restricted simple type: its enumeration gives F and M, and its base type
		// maps to "string".
		assertEquals(Arrays.asList("F", "M"), XsdHelper.getEnumerationValues((XmlSchemaSimpleType) gender));
		assertEquals("string", XsdBaseType.get(gender, schemas).webmlType);

		// the wrapper element "addresses" holds the repeated address: a to-many relationship to Address
		XmlSchemaComplexType address = (XmlSchemaComplexType) schemas.getTypeByQName(javax.xml.namespace.QName.valueOf("{urn:t}Address"));
		// The relationship from Person to Address goes through the wrapper element, so its name is
		// the two-step path addresses/address.
		assertEquals(Arrays.asList("{urn:t}addresses/{urn:t}address"), XsdMapping.getMappingNames((XmlSchemaComplexType) person, address, schemas));
		XmlSchemaObjectProvider provider = new XmlSchemaObjectProvider(schemas);
		assertTrue(provider.isCardMany((XmlSchemaComplexType) person, "{urn:t}addresses/{urn:t}address"));
		// getQNames turns the path string into the qualified names that the provider follows from
		// Person.
		XmlSchemaObject addresses = provider.getXmlSchemaObject((XmlSchemaComplexType) person, XsdMapping.getQNames("{urn:t}addresses"));
		assertTrue(XsdMapping.isContainerNode(addresses, schemas));
		// A wrapper only holds repeated children, so it cannot stand for a class itself.
		assertFalse(XsdMapping.isClassMappable(addresses, schemas));

		XmlSchemaObject element = XsdMapping.getClassMappedObject("{urn:t}person[element]", schemas);
		assertTrue(element instanceof XmlSchemaElement);
		// The element person is typed by the Person complex type, so both mappings lead to the
		// same type.
		assertTrue(XsdMapping.equals(person, XsdHelper.getComplextType(element, schemas)));
		// The type's annotation carries key/value properties, here table=PERSON.
		assertEquals("PERSON", XsdAnnotations.getProperties(XsdAnnotations.getAnnotation(person)).get("table"));
	}

	@Test
	public void unknownMappingsResolveToNothing() throws Exception {
		XmlSchemaCollection schemas = read();
		// Unknown class names, member names and paths all give null.
		assertNull(XsdMapping.getClassMappedObject("{urn:t}Nobody[complexType]", schemas));
		XmlSchemaComplexType person = (XmlSchemaComplexType) XsdMapping.getClassMappedObject("{urn:t}Person[complexType]", schemas);
		assertNull(XsdMapping.getXmlSchemaObject(person, "missing[element]", schemas));
		assertNull(new XmlSchemaObjectProvider(schemas).getXsdPath(person, "{urn:t}addresses/{urn:t}nothing"));
	}
}
