/*
 * Drives one text property item end to end on a shell. A loader builds a root element from inline
 * XML, and a dynamic proxy acts as the workbench part that hands out a command stack. The test
 * section wires the item into the shell. The test then edits the text, sends an Enter key event
 * and inspects the element's name and the stack across undo and redo.
 */
package com.cyderex.commons.mf.ui.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFModelTest;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetWidgetFactory;

import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.List;

import org.dom4j.Document;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;
import org.junit.After;
import org.junit.Assume;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A text property item of a property section writes its attribute: typing a name and pressing
 * Enter runs a set-attribute command on the part's command stack; undo puts the former name back.
 * Uses the small test model of {@link MFModelTest} and needs a display (run under Xvfb).
 */
public class PropertyItemWritesAttributeTest {

	/** A section with the name of the selected element, as the parts' sections do it. */
	static final class NameSection extends MFPropertySection {
		/**
		 * getWidgetFactory returns this one instance, so every control the section and its item
		 * create comes from the same factory.
		 */
		final TabbedPropertySheetWidgetFactory factory = new TabbedPropertySheetWidgetFactory();
		TextFieldPropertyItem nameItem;

		@Override
		public TabbedPropertySheetWidgetFactory getWidgetFactory() {
			return factory;
		}

		@Override
		public void createControls(Composite parent, TabbedPropertySheetPage page) {
			// The super call comes before getWidgetHelper is used, so whatever the base
			// createControls sets up exists first.
			super.createControls(parent, page);
			Composite composite = getWidgetHelper().createMainGridComposite(parent);
			// The item is bound to the name attribute; the test below reads and writes @name
			// through it.
			nameItem = new TextFieldPropertyItem("name", "Name", false, 0);
			nameItem.createControls(composite, this);
		}

		@Override
		protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject,
				IMFRootElement rootElement, IProject[] referencedProjects) {
			// Only the selection, the current model and the common parent reach the item; the
			// remaining values the base class passes are not used here.
			nameItem.refresh(models, model, commonParent, null);
		}
	}

	private Display display;
	private Shell shell;

	@BeforeClass
	public static void registerModel() {
		MFModelTest.registerModel();
	}

	@Before
	public void openShell() {
		try {
			// Display.getDefault can throw when no display is available; the assumption then skips
			// the test instead of failing it, and the shell is never created.
			display = Display.getDefault();
		} catch (Throwable e) {
			Assume.assumeNoException("no display (run under xvfb-run)", e);
		}
		shell = new Shell(display);
	}

	@After
	public void closeShell() {
		// The null check covers a run skipped by the assumption in openShell before any shell
		// existed.
		if (shell != null) {
			shell.dispose();
		}
	}

	private static IMFRootElement load() throws Exception {
		// unit1 sits inside page1, and its name "List" is what the text field must show after
		// refresh.
		String xml = "<Project id='prj'><Page id='page1' name='Home'><Unit id='unit1' name='List'/></Page></Project>";
		Document doc = MFPlugin.createReader("mftest").read(new StringReader(xml));
		return MFRegistry.getModelFactory("mftest").createRootElement(doc);
	}

	private static IWorkbenchPart partWith(final CommandStack stack) {
		// getAdapter(CommandStack.class) is answered with the given stack so the section finds it.
		// Any other boolean method gets false and every other call gets null, which avoids
		// unboxing null for boolean results.
		return (IWorkbenchPart) Proxy.newProxyInstance(PropertyItemWritesAttributeTest.class.getClassLoader(), new Class<?>[] { IWorkbenchPart.class },
				(proxy, method, args) -> {
					if ("getAdapter".equals(method.getName()) && args != null && args[0] == CommandStack.class) {
						return stack;
					}
					if (method.getReturnType() == boolean.class) {
						return false;
					}
					return null;
				});
	}

	@Test
	public void textItemWritesItsAttributeThroughTheSection() throws Exception {
		IMFRootElement root = load();
		IMFElement unit = root.getElementById("unit1");
		CommandStack stack = new CommandStack();
		NameSection section = new NameSection();
		// The section gets no property sheet page.
		section.createControls(shell, (TabbedPropertySheetPage) null);
		// setInput with the proxy part lets the section reach the command stack, and refresh then
		// copies the unit's name into the text field.
		section.setInput(partWith(stack), new StructuredSelection(unit));
		section.refresh();

		Text text = section.nameItem.getTextControl();
		assertEquals("the item shows the attribute", "List", text.getText());

		text.setText("Index");
		// The key event goes straight to the control's listeners, so no real keyboard or focus is
		// needed.
		Event enter = new Event();
		enter.character = SWT.CR;
		text.notifyListeners(SWT.KeyDown, enter);

		assertEquals("Index", unit.valueOf("@name"));
		// Undo and redo move the attribute between "List" and "Index", so the command keeps both
		// the old and the new value.
		assertTrue("one undoable step on the part's stack", stack.canUndo());
		stack.undo();
		assertEquals("List", unit.valueOf("@name"));
		stack.redo();
		assertEquals("Index", unit.valueOf("@name"));
	}
}
