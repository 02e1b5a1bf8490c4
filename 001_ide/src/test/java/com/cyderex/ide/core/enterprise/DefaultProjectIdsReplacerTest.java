/*
 * Checks DefaultProjectIdsReplacer, built from a logical and a physical sub-project id, on .wr XML
 * text. The project's id, and the id before '#' in element ids and landmark lists, are rewritten
 * between the two ids in both directions. The file arguments are proxies that answer only getName
 * and toString, so any other call would fail the test.
 */
package com.cyderex.ide.core.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFile;
import org.junit.Test;

/** Logical ids of an enterprise sub-project are rewritten to its physical ids in the .wr texts and back. */
public class DefaultProjectIdsReplacerTest {

	private static IFile file(final String name) {
		return (IFile) Proxy.newProxyInstance(IFile.class.getClassLoader(), new Class<?>[] { IFile.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) {
						if ("getName".equals(method.getName())) {
							return name;
						}
						if ("toString".equals(method.getName())) {
							return name;
						}
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	public void logicalIdsBecomePhysicalAndBack() {
		DefaultProjectIdsReplacer replacer = new DefaultProjectIdsReplacer("sp1", "ph7");
		String logical = "<WebProject id=\"sp1\" name=\"P\"><Page id=\"sp1#pg1\" landmarks=\"sp1#pg1 sp1#pg2\"/></WebProject>";
		// The project id, the pg1 prefix and both landmark ids change from sp1 to ph7, while name
		// "P" stays.
		String physical = replacer.replaceLocicToPhysical(logical, file("Properties.wr"));
		assertEquals("<WebProject id=\"ph7\" name=\"P\"><Page id=\"ph7#pg1\" landmarks=\"ph7#pg1 ph7#pg2\"/></WebProject>",
				physical);
		// Converting back returns the original text exactly.
		assertEquals(logical, replacer.replacePhysicalToLocic(physical, file("Properties.wr")));
	}

	@Test
	public void emptyLogicalIdPrefixesEveryIdAndNamesTheModel() {
		DefaultProjectIdsReplacer replacer = new DefaultProjectIdsReplacer("sp1", "");
		// physical "" to logical "sp1": every changeable id gets the prefix; Model.wr's WebProject gets the id
		String text = "<WebProject name=\"P\"><Page id=\"pg1\"/></WebProject>";
		// For Model.wr, the WebProject, which had no id, also gets the id sp1.
		String model = replacer.replacePhysicalToLocic(text, file("Model.wr"));
		assertEquals("<WebProject id=\"sp1\" name=\"P\"><Page id=\"sp1#pg1\"/></WebProject>", model);
		// For any other file name, the WebProject start tag stays without an id.
		String other = replacer.replacePhysicalToLocic(text, file("Properties.wr"));
		assertTrue(other.startsWith("<WebProject name=\"P\">"));
		assertTrue(other.contains("id=\"sp1#pg1\""));
	}

	@Test
	public void sameIdsChangeNothing() {
		DefaultProjectIdsReplacer replacer = new DefaultProjectIdsReplacer("sp1", "sp1");
		assertTrue(replacer.isEmpty());
		String text = "<Page id=\"sp1#pg1\"/>";
		// assertSame: with nothing to replace, the very same String instance comes back, not a
		// copy.
		assertSame(text, replacer.replaceLocicToPhysical(text, file("Model.wr")));
	}
}
