package com.cyderex.ide.ui.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * The REST request/response parameters wizard turns a JSON sample into the tree of parameter fragments
 * it then adds to the component: an object gives a complex Root, fields their simple XSD types, nested objects
 * complex fragments, arrays a maximum cardinality of -1; a sample that is no JSON is refused.
 */
public class RequestResponseParametersWizardActionTest {

	private static Object get(Object parameter, String field) throws Exception {
		Field f = parameter.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(parameter);
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static List<Object> parameters(String json) throws Throwable {
		List parameters = new ArrayList();
		RequestResponseParametersWizardAction.buildParametersFromSampleDocument(parameters, json);
		return parameters;
	}

	@SuppressWarnings("unchecked")
	@Test
	public void objectSampleGivesATreeOfTypedFragments() throws Throwable {
		List<Object> roots = parameters("{\"name\":\"Ann\",\"tags\":[\"a\",\"b\"],\"address\":{\"zip\":20100}}");
		assertEquals(1, roots.size());
		Object root = roots.get(0);
		assertEquals("Root", get(root, "name"));
		assertEquals(true, get(root, "isComplexType"));
		List<Object> fields = (List<Object>) get(root, "childrenFragments");
		assertEquals(3, fields.size());
		assertEquals("name", get(fields.get(0), "name"));
		assertTrue(((String) get(fields.get(0), "type")).contains("string"));
		assertEquals(1, get(fields.get(0), "maxCard"));
		assertEquals("tags", get(fields.get(1), "name"));
		assertEquals(-1, get(fields.get(1), "maxCard"));
		assertEquals(true, get(fields.get(2), "isComplexType"));
		Object zip = ((List<Object>) get(fields.get(2), "childrenFragments")).get(0);
		assertEquals("zip", get(zip, "name"));
		assertTrue(((String) get(zip, "type")).contains("long"));
	}

	@Test
	public void sampleThatIsNoJsonIsRefused() throws Throwable {
		try {
			parameters("name = Ann");
			fail("no JSON");
		} catch (IllegalArgumentException expected) {
			assertEquals("The input document is not in JSON format", expected.getMessage());
		}
	}
}
