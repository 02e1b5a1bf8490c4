package com.cyderex.ide.ui.doc.user.actions;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * The tutorials chooser lists the cheat sheets of the CydeRex category (plugin.xml of the doc bundle).
 */
public class CydeRexTutorialsActionTest {

	@Test
	public void listsTheCheatSheetsOfTheCydeRexCategory() throws Exception {
		Method list = CydeRexTutorialsAction.class.getDeclaredMethod("getCydeRexCheatSheets");
		list.setAccessible(true);

		assertEquals("[Your First CydeRex Project]", list.invoke(new CydeRexTutorialsAction()).toString());
	}
}
