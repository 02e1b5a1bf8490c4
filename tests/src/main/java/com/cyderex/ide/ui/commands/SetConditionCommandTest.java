package com.cyderex.ide.ui.commands;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.model.IWebProject;

import java.io.StringReader;
import java.util.Set;

import org.dom4j.Document;
import org.junit.Test;

/**
 * Choosing the local visibility condition of a page in its Layout properties (the
 * condition combo's command) on a model read as the IDE reads Model.wr: a condition replaces a
 * variable chosen before, "" clears it, and undo puts the former choice back.
 */
public class SetConditionCommandTest {

	private static final String ATTR = "layout:visibilityCondition";

	private static IMFElement loadPage() throws Exception {
		String xml = "<WebProject id='prj' xmlns:layout='http://www.cyderex.com/2006/WebML/Layout'>"
				+ "<SiteView id='sv1'><Page id='page1' name='Home' layout:visibilityConditionVariable='var1'/>"
				+ "</SiteView></WebProject>";
		Document doc = MFPlugin.createReader("webml").read(new StringReader(xml));
		IWebProject root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(doc);
		Set<IPage> pages = root.getElementsByQualifiedName(IPage.QUALIFIED_NAME);
		assertEquals(1, pages.size());
		return pages.iterator().next();
	}

	@Test
	public void aConditionReplacesTheVariableAndUndoRestoresIt() throws Exception {
		IMFElement page = loadPage();
		SetConditionCommand command = new SetConditionCommand(page, ATTR, "cond1", null);
		command.execute();
		assertEquals("cond1", page.valueOf("@" + ATTR));
		assertEquals("", page.valueOf("@" + ATTR + "Variable"));

		command.undo();
		assertEquals("", page.valueOf("@" + ATTR));
		assertEquals("var1", page.valueOf("@" + ATTR + "Variable"));
	}

	@Test
	public void theEmptyChoiceClearsTheLocalCondition() throws Exception {
		IMFElement page = loadPage();
		new SetConditionCommand(page, ATTR, "cond1", null).execute();
		new SetConditionCommand(page, ATTR, "", null).execute();
		assertEquals("", page.valueOf("@" + ATTR));
		assertEquals("", page.valueOf("@" + ATTR + "Variable"));
	}
}
