/*
 * Parses a small WebML document with the JDK DOM parser and passes its node lists to the import
 * helpers, checking the names and values they return. Entity ent2 extends ent1, so ent1's OID
 * attribute att1 is the key expected for both, and data unit u3 works on ent2.
 */
package com.cyderex.ide.transform;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** The 4.x import's link, layout and unit helpers on an old WebML document. */
public class WR4ImportHelpersTest {

	private static final String WEBML = "<WebML><Structure>"
			+ "<ENTITY id=\"ent1\"><ATTRIBUTE id=\"att1\" type=\"OID\"/><ATTRIBUTE id=\"att2\" type=\"String\"/></ENTITY>"
			+ "<ENTITY id=\"ent2\" superEntity=\"ent1\"><ATTRIBUTE id=\"att3\" type=\"OID\"/></ENTITY>"
			+ "</Structure><Navigation><SITEVIEW id=\"sv1\"><DATAUNIT id=\"u3\" entity=\"ent2\"/>"
			+ "<LINK id=\"ln1\"><LINKPARAMETER id=\"p1\" target=\"u3.oid\"/></LINK></SITEVIEW></Navigation></WebML>";

	private static Document parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
	}

	@Test
	public void linkParameterToAUnitsOidBecomesItsRootEntityKey() throws Exception {
		Document doc = parse(WEBML);
		WR4ImportLinkHelper helper = new WR4ImportLinkHelper();
		helper.setUnits(doc.getElementsByTagName("DATAUNIT"));
		// The target u3.oid is expected as "u3key.att1": the unit id plus "key", then the root
		// entity's key attribute. Passing null units gives an empty result.
		assertEquals("u3key.att1", helper.convertInputParameterName(doc.getElementsByTagName("LINKPARAMETER"),
				doc.getElementsByTagName("DATAUNIT")));
		assertEquals("", helper.convertInputParameterName(doc.getElementsByTagName("LINKPARAMETER"), null));
	}

	@Test
	public void arrayOutputOfASubEntityUnitKeepsItsAttributeListName() throws Exception {
		// Two modify units over ent2 are added by replacing the closing SITEVIEW tag; their link
		// parameters are checked one unit at a time.
		Document doc = parse(WEBML.replace("</SITEVIEW>", "<MODIFYUNIT id=\"u4\" entity=\"ent2\"><LINK id=\"ln2\">"
				+ "<LINKPARAMETER id=\"p2\" source=\"att2List\"/></LINK></MODIFYUNIT><MODIFYUNIT id=\"u5\" entity=\"ent2\">"
				+ "<LINK id=\"ln3\"><LINKPARAMETER id=\"p3\" source=\"oidList\"/></LINK></MODIFYUNIT></SITEVIEW>"));
		WR4ImportLinkHelper helper = new WR4ImportLinkHelper();
		NodeList units = doc.getElementsByTagName("MODIFYUNIT");
		assertEquals("att2Array", helper.convertOutputParameterName(((Element) units.item(0)).getElementsByTagName("LINKPARAMETER")));
		// The source att2List becomes att2Array, while oidList maps to the root key attribute and
		// becomes att1Array.
		assertEquals("att1Array", helper.convertOutputParameterName(((Element) units.item(1)).getElementsByTagName("LINKPARAMETER")));
	}

	@Test
	public void unitLayoutsFromTheTableOrTheStyle() {
		WR4ImportLayoutHelper helper = new WR4ImportLayoutHelper();
		// With table layout "Normal" the expected layout comes from WRDefault, and with "Grid" it
		// comes from the given style.
		assertEquals("WRDefault/Normal", helper.getUnitLayout("DATAUNIT", "MyStyle", "Normal"));
		assertEquals("MyStyle/Grid", helper.getUnitLayout("DATAUNIT", "MyStyle", "Grid"));
	}

	@Test
	public void oidAttributeReferencesBecomeKeyAttributesAndControlValuesAreEncoded() throws Exception {
		Document doc = parse(WEBML);
		// att3, the OID attribute of ent2, is expected as att1, and the double space leaves a
		// single separator in the result.
		assertEquals("att1 att2 att1", WR4ImportUnitHelper.convertAttributeRefs(doc.getElementsByTagName("ENTITY"), "att1 att2  att3"));
		// The expected control value is the Base64 encoding of "abc".
		assertEquals("YWJj", WR4ImportUnitHelper.computeControlValue("abc"));
	}
}
