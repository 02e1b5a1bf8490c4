/*
 * Checks how XSD providers are read, and the type chooser, against a real workspace project. The
 * test writes shop.xsd into a new project, builds an XsdProvider element from an inline webml
 * model, and asks for its schema collection with the project's folder as the base. It then opens
 * the type chooser over that collection without blocking and inspects its table. Finally it
 * expects two unreadable resources, a remote uri and an absent file, to fail with
 * UnavailableResourcesException naming them. The project is deleted in a finally block, so a
 * failed check does not leave it behind.
 */
package com.cyderex.ide.xsd.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;

import javax.xml.namespace.QName;

import org.dom4j.Document;
import org.dom4j.Element;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.swt.widgets.Table;
import org.eclipse.ui.dialogs.SelectionStatusDialog;
import org.junit.Test;

import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.ide.xsd.ui.dialogs.XsdTypeChooser;
import com.cyderex.lib.apache.ws.commons.schema.XmlSchemaCollection;

/**
 * The schema collection of an XSD provider of a model read as the IDE reads Model.wr
 * (its XSD resource a file of the project), a remote resource that can't be read reported by name, and the XSD type chooser
 * listing the schema's types with the current one chosen.
 */
public class XsdProviderHelperTest {

	/**
	 * Declares one complex type, Order, and one global element, order, in namespace urn:shop; the
	 * chooser check counts on both being listed.
	 */
	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:shop'>"
			+ "<xs:complexType name='Order'><xs:sequence><xs:element name='code' type='xs:string'/></xs:sequence></xs:complexType>"
			+ "<xs:element name='order' type='xs:string'/></xs:schema>";

	/**
	 * Wraps one XsdResource in the project and provider nesting the webml reader expects; location
	 * is spliced in as a raw attribute, for example file='shop.xsd' or uri='...'.
	 */
	private static Element provider(String location) throws Exception {
		String xml = "<WebProject id='prj'><ServiceDataProviders id='sdp'><XsdProvider id='xsd1' name='Shop'>"
				+ "<XsdResource id='xsd1#res1' name='shop' resourceType='XSD' " + location + "/>"
				+ "</XsdProvider></ServiceDataProviders></WebProject>";
		Document doc = MFPlugin.createReader("webml").read(new StringReader(xml));
		return (Element) doc.selectSingleNode("//XsdProvider");
	}

	@Test
	public void providerSchemasAreReadAndTheChooserListsTheirTypes() throws Throwable {
		IProject workspaceProject = ResourcesPlugin.getWorkspace().getRoot().getProject("XsdShop");
		workspaceProject.create(null);
		workspaceProject.open(null);
		try {
			check(workspaceProject);
		} finally {
			workspaceProject.delete(true, true, null);
		}
	}

	private static void check(IProject workspaceProject) throws Throwable {
		workspaceProject.getFile("shop.xsd").create(new ByteArrayInputStream(XSD.getBytes(StandardCharsets.UTF_8)), true, null);
		File project = workspaceProject.getLocation().toFile();
		// The file attribute is relative, so it resolves against project, the project's folder on
		// disk.
		XmlSchemaCollection schemas = XsdProviderHelper.getSchemaCollection(provider("file='shop.xsd'"), project);
		assertNotNull(schemas.getTypeByQName(new QName("urn:shop", "Order")));

		// The second argument names the current type as {namespace}local[kind]; the assertions
		// below show that it becomes the selected row.
		SelectionStatusDialog dialog = XsdTypeChooser.createListDialog(schemas, "{urn:shop}Order[complexType]", null, null);
		// Without this, open() would run the modal loop, and the test would stop here until
		// someone closed the dialog.
		dialog.setBlockOnOpen(false);
		dialog.open();
		try {
			Table table = findTable(dialog.getShell());
			// Checked as a lower bound, so extra rows do not fail it.
			assertTrue("the schema's type and element are listed", table.getItemCount() >= 2);
			assertEquals(1, table.getSelectionCount());
			assertEquals("Order", table.getSelection()[0].getText(0));
		} finally {
			dialog.close();
		}

		try {
			// Nothing in this test listens on port 1, so fetching this uri fails.
			XsdProviderHelper.getSchemaCollection(provider("uri='http://localhost:1/shop.xsd'"), project);
			fail("a resource that can't be read is reported");
		} catch (UnavailableResourcesException e) {
			// The reported name is matched by substring, so either the resource name or its uri
			// passes.
			assertTrue(String.valueOf(e.getResources()), e.getResources().iterator().next().contains("shop"));
		}
		// nor is a schema file that doesn't exist left out
		try {
			XsdProviderHelper.getSchemaCollection(provider("file='lost.xsd'"), project);
			fail("a schema file that doesn't exist is reported");
		} catch (UnavailableResourcesException e) {
			assertTrue(String.valueOf(e.getResources()), e.getResources().iterator().next().contains("lost.xsd"));
		}
	}

	/**
	 * Depth-first search for the first Table under parent; it returns null when there is none, and
	 * the caller then fails with a NullPointerException.
	 */
	private static Table findTable(org.eclipse.swt.widgets.Composite parent) {
		for (org.eclipse.swt.widgets.Control child : parent.getChildren()) {
			if (child instanceof Table) {
				return (Table) child;
			}
			if (child instanceof org.eclipse.swt.widgets.Composite) {
				Table table = findTable((org.eclipse.swt.widgets.Composite) child);
				if (table != null) {
					return table;
				}
			}
		}
		return null;
	}
}
