/*
 * Builds in-memory webml models from inline XML with the reader and factory the registry holds for
 * 'webml', with no workspace project. Checks the typed elements produced, id lookup, the clipboard
 * handler registered for attributes, undo of a change, and class listing across nested packages. A
 * final case checks the final-id lookup after deleting one of two elements that share an id.
 * load() is package-visible and gives the first two tests the same small domain model.
 */
package com.cyderex.ide.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.operations.AttributeClipboardHandler;

import java.io.StringReader;
import java.util.Collections;

import org.dom4j.Document;
import org.junit.Test;

/**
 * The "webml" model as the initializer registers it (through the
 * com.cyderex.commons.mf.initializers extension of 001's plugin.xml, run on the registry's first use), a model
 * read into its typed elements, and an undoable change. A platform test: the clipboard handlers the model registers
 * look up the deploy UI bundle when they are first loaded.
 */
public class WebMLModelTest {

	static IWebProject load() throws Exception {
		String xml = "<WebProject id='prj'><DomainModel id='dm'><Class id='cls1' name='Customer'>"
				+ "<Attribute id='att1' name='name' type='string'/></Class>"
				+ "<Class id='cls2' name='Order'/>"
				+ "<Association id='as1' sourceClass='cls1' targetClass='cls2'/></DomainModel></WebProject>";
		// The webml reader parses the text, and the factory turns the document into a root typed
		// as IWebProject, since the root element is WebProject.
		Document doc = MFPlugin.createReader("webml").read(new StringReader(xml));
		return (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(doc);
	}

	@Test
	public void loadsRegisteredElements() throws Exception {
		IWebProject root = load();
		IMFElement attribute = root.getElementById("att1");
		assertTrue(attribute instanceof IAttribute);
		assertTrue(attribute.getParentElement() instanceof IDomainClass);
		assertSame(root, attribute.getRootElement());
		// Only the two Class elements match; Association and Attribute are not counted.
		assertEquals(2, root.getElementsByQualifiedName("Class").size());
		assertTrue(WRCorePlugin.class.getName(), MFRegistry.getClipboardHandlers("webml").get(IAttribute.class) instanceof AttributeClipboardHandler);
	}

	@Test
	public void changeIsUndone() throws Exception {
		IWebProject root = load();
		IMFElement cls1 = root.getElementById("cls1");
		MFUpdater updater = root.getModelUpdater();
		updater.prepareToSetAttribute(cls1, "name", "Client", getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		// update(true) applies the change and returns its operations; running their undo list
		// restores the old name.
		RedoUndoOperations ops = updater.update(true);
		assertEquals("Client", cls1.valueOf("@name"));
		RedoUndoOperations.execute(ops.getUndoOperations());
		assertEquals("Customer", cls1.valueOf("@name"));
	}

	@Test
	public void packageListsClassesOfNestedPackages() throws Exception {
		String xml = "<WebProject id='prj'><DomainModel id='dm'><Package id='pkg1' name='sales'><Class id='cls1' name='Customer'/>"
				+ "<Package id='pkg2' name='orders'><Package id='pkg3' name='lines'><Class id='cls3' name='Line'/></Package>"
				+ "</Package></Package></DomainModel></WebProject>";
		Document doc = MFPlugin.createReader("webml").read(new StringReader(xml));
		IWebProject root = (IWebProject) MFRegistry.getModelFactory("webml").createRootElement(doc);
		IPackage sales = (IPackage) root.getElementById("pkg1");
		// The outer package reaches cls3, which sits two package levels down.
		assertTrue(sales.getAllDomainClasses().contains(root.getElementById("cls3")));
	}

	@Test
	public void deletingReplacedDuplicateKeepsTheIdOfTheOther() throws Exception {
		// Two screens share 'av#scr1', whose final part is 'scr1'. After the first is deleted, the
		// lookup for 'scr1' still gives 'av#scr1' for the other screen.
		Document doc = MFPlugin.createReader("webml").read(new StringReader(
				"<AppView id='av'><Screen id='av#scr1' name='Home'/><Screen id='av#scr1' name='Copy'/></AppView>"));
		IMFRootElement root = MFRegistry.getModelFactory("webml").createRootElement(doc);
		MFUpdater updater = root.getModelUpdater();
		updater.prepareToDelete(root.<IMFElement> selectElements("Screen").get(0), getClass(), MFUpdater.MFUpdaterDebugInfo.get());
		updater.update(true);
		assertEquals(Collections.singleton("av#scr1"), root.getIdsByFinalId("scr1"));
	}
}
