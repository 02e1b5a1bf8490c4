/*
 * Checks the control code of a WebML project. project() builds a WebProject/WebModel with a
 * baseVersion and ContextParameter elements. updateControlCode writes the code to the control
 * attribute, and computeControlValueBeforeIFML computes the same value from the document alone.
 */
package com.cyderex.ide.ui.projectconverters.webml2ifml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Test;

/**
 * The model control code the WebML to IFML conversion checks: Base64 of the base
 * version and of the context parameter names, custom ones first, at most five.
 */
public class ControlCodeRetrieverTest {

	private static Document project(String baseVersion, String... ctxParams) {
		Document doc = DocumentHelper.createDocument();
		Element webModel = doc.addElement("WebProject").addElement("WebModel").addAttribute("baseVersion", baseVersion);
		// The arguments after the version alternate id and name, so their count must be even.
		for (int i = 0; i < ctxParams.length; i += 2) {
			webModel.addElement("ContextParameter").addAttribute("id", ctxParams[i]).addAttribute("name", ctxParams[i + 1]);
		}
		return doc;
	}

	@Test
	public void controlCodeIsStoredOnTheWebModel() {
		Document doc = project("7.2", "ctx1", "b", "UserCtxParam", "User", "ctx2", "a");
		ControlCodeRetriever.updateControlCode(doc);
		// "7.2" + custom names sorted ("a", "b") + reserved ones ("User")
		assertEquals("Ny4yYWJVc2Vy", doc.valueOf("/WebProject/WebModel/@control"));
		assertEquals("Ny4yYWJVc2Vy", ControlCodeRetriever.computeControlValueBeforeIFML(doc));
	}

	@Test
	public void onlyTheFirstFiveNamesCount() {
		String five = ControlCodeRetriever.computeControlValueBeforeIFML(
				project("1", "c1", "a", "c2", "b", "c3", "c", "c4", "d", "c5", "e", "c6", "f"));
		assertEquals(five, ControlCodeRetriever.computeControlValueBeforeIFML(
				project("1", "c1", "a", "c2", "b", "c3", "c", "c4", "d", "c5", "e", "c6", "z")));
		assertNotEquals(five, ControlCodeRetriever.computeControlValueBeforeIFML(
				project("2", "c1", "a", "c2", "b", "c3", "c", "c4", "d", "c5", "e", "c6", "f")));
	}

	@Test
	public void otherDocumentsHaveNoControlCode() {
		// A document without WebProject/WebModel gives null rather than a code.
		Document doc = DocumentHelper.createDocument();
		doc.addElement("DataModel");
		assertNull(ControlCodeRetriever.computeControlValueBeforeIFML(doc));
	}
}
