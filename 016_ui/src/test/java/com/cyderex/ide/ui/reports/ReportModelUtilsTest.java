package com.cyderex.ide.ui.reports;

import static org.junit.Assert.assertEquals;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * Names the report synchronization gives the fields of a report page's data source:
 * from the ids of the domain model, classes in packages and association roles included.
 */
public class ReportModelUtilsTest {

	private static Document model() {
		Document doc = DocumentHelper.createDocument();
		Element domainModel = doc.addElement("WebProject").addElement("DomainModel");
		Element order = domainModel.addElement("Class").addAttribute("id", "cls1").addAttribute("name", "order item");
		order.addElement("Attribute").addAttribute("id", "att1").addAttribute("name", "Unit Price").addAttribute("type", "decimal");
		domainModel.addElement("Package").addElement("Class").addAttribute("id", "cls2").addAttribute("name", "customer");
		Element association = domainModel.addElement("Association");
		association.addElement("AssociationRole1").addAttribute("id", "as1").addAttribute("name", "Buyer");
		return doc;
	}

	@Test
	public void fieldNamesFollowTheModelNames() {
		ReportModelUtils utils = new ReportModelUtils(model());
		assertEquals("buyer_unitPrice", utils.toValidFieldName("as1.att1"));
		// a trailing ")" is dropped: "sum(att1)" names the summed attribute
		assertEquals("sum_unitPrice", utils.toValidFieldName("sum(att1)"));
		assertEquals("OrderItem", utils.toValidEntityClassName("cls1"));
		assertEquals("Customer", utils.toValidEntityClassName("cls2"));
	}

	@Test
	public void unknownIdsPassThroughAndTypesDefaultToInteger() {
		ReportModelUtils utils = new ReportModelUtils(model());
		assertEquals("decimal", utils.getType("att1"));
		assertEquals("integer", utils.getType("nope"));
		assertEquals("nope", utils.toValidEntityClassName("nope"));
	}
}
