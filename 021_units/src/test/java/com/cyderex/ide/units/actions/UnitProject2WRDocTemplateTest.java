/*
 * Checks that the documentation template renders well-formed XML from a project model built out of
 * interface proxies. fake answers every interface call by looking up the method's name in a map,
 * so only the getters the template calls need entries. The test feeds in one component whose
 * author and description hold markup characters, and no events. It renders the template under the
 * variable unitProject, parses the output with dom4j and checks the titles, the escaping and the
 * empty event list.
 */
package com.cyderex.ide.units.actions;

import static org.junit.Assert.assertEquals;

import com.cyderex.commons.doc.WRDocPlugin;
import com.cyderex.commons.transform.groovy.GroovyTemplate;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.junit.Test;

/**
 * Renders the bundled WRDoc/UnitProject2WRDoc.template for a components project, the
 * way AbstractCreateDocAction does, and hands the XML to WRDocPlugin.
 */
public class UnitProject2WRDocTemplateTest {

	@SuppressWarnings("unchecked")
	private static <T> T fake(Class<T> type, Map<String, Object> values) {
		// Arguments are ignored, so all overloads of a name share one value. Any method missing
		// from the map returns null, which fails if the method returns a primitive.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> values.get(method.getName()));
	}

	@Test
	public void listsComponentsWithEscapedText() throws Exception {
		Map<String, Object> component = new HashMap<String, Object>();
		component.put("getName", "Map");
		component.put("getAuthor", "Ann & Bob");
		component.put("getVersion", "1.2.0");
		component.put("getDescription", "Shows <places>");
		Map<String, Object> project = new HashMap<String, Object>();
		project.put("getExternalName", "Geo Components");
		project.put("getSortedComponentTypes", Collections.singletonList(fake(IComponentType.class, component)));
		project.put("getSortedEventTypes", Collections.<IEventType> emptyList());

		// new File needs a file: URI, so this works only while the template resource sits in a
		// directory on the test class path, not inside a jar.
		File templateFile = new File(UnitProject2WRDocTemplateTest.class.getResource("/WRDoc/UnitProject2WRDoc.template").toURI());
		GroovyTemplate template = WRDocPlugin.getDefault().getGroovyRegistry().getGroovyTemplate(templateFile, null,
				WRDocPlugin.getDefault().getGroovyClassLoader());
		Map<String, Object> variables = new HashMap<String, Object>();
		variables.put("unitProject", fake(IUnitProject.class, project));
		StringWriter writer = new StringWriter();
		template.evaluate(variables, writer);

		// Parsing succeeds only if the & and < of the input came out escaped; the asserts then
		// read them back decoded.
		Document doc = DocumentHelper.parseText(writer.toString().trim());
		assertEquals("Geo Components Reference Guide", doc.valueOf("/WRDoc/@title"));
		assertEquals("Map", doc.valueOf("/WRDoc/Components/Component/@title"));
		assertEquals("Ann & Bob", doc.valueOf("/WRDoc/Components/Component/@author"));
		// The description becomes the element's text, and valueOf returns it with the entities
		// decoded.
		assertEquals("Shows <places>", doc.valueOf("/WRDoc/Components/Component"));
		assertEquals(0, doc.selectNodes("/WRDoc/Events/Event").size());
	}
}
