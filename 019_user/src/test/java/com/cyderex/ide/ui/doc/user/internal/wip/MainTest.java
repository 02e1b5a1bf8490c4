package com.cyderex.ide.ui.doc.user.internal.wip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The developer tool that prints the HTML catalogue of container, module and port icons. Run from this
 * module's folder, whose parent holds no com.cyderex.units.* projects, it prints the three fixed tables only.
 * (PrintoutUnitImages reads a fixed Windows folder and is not run here.)
 */
public class MainTest {

	@Test
	public void printsTheContainerModuleAndPortTables() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Main.main(new String[0]);
		} finally {
			System.setOut(stdout);
		}
		String html = out.toString("UTF-8");

		assertTrue(html, html.startsWith("<div><h1>Container</h1>\n<table>\n"));
		assertTrue(html, html.contains("<td class=\"name\">XOR Page</td>\n    <td class=\"img img16\">"
				+ "<img src=\"../../com.cyderex.ide.ui/icons/full/obj16/alt_obj.png\"></td>"));
		assertEquals(3, html.split("<h1>").length - 1);
		assertTrue(html, html.contains("<h1>Modules</h1>") && html.contains("<h1>Ports</h1>"));
	}
}
