/*
 * Covers the template and script machinery. A registry compiles template files, optionally with a
 * tag provider, into templates evaluated against a parameter map and a writer. A runner evaluates
 * a script with bound variables and mixin functions. Templates and helper files are written to a
 * temporary folder that the rule removes after each test.
 */
package com.cyderex.commons.transform.groovy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.cyderex.commons.transform.TransformException;
import com.cyderex.commons.transform.groovy.mixin.Mixin;
import com.cyderex.commons.transform.groovy.mixin.MixinMethod;
import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.io.Files;

import groovy.lang.Binding;

import java.io.File;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Templates and scripts run over a model element, the way the wizards, builders and plugin checks
 * run them.
 */
public class GroovyTemplateTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private File write(String name, String text) throws Exception {
		File file = folder.newFile(name);
		Files.write(text, file, Charsets.UTF_8);
		return file;
	}

	private static Element model() throws Exception {
		// The second class name holds an escaped ampersand, which checks that XML output escapes
		// it again inside an attribute.
		return DocumentHelper.parseText("<WebProject><DomainModel><Class name='Person'/><Class name='Order &amp; Co'/>"
				+ "</DomainModel></WebProject>").getRootElement();
	}

	@Test
	public void templateTransformsTheModelAndLeavesItsVariables() throws Exception {
		write("Header.template", "<Classes>");
		// The first directive makes [% %] hold code and [%= %] hold expressions. setXMLOutput
		// makes expressions escape XML, and the include inserts Header.template's text in its
		// place.
		File file = write("Classes.template", "#?delimiters [%, %], [%=, %]\n[% setXMLOutput() %]\n#?include Header.template\n"
				+ "[% for (c in project.element('DomainModel').elements('Class')) { %]<C n=\"[%= c['name'] %]\"/>[% } %]"
				+ "\\$[% count = project.element('DomainModel').elements().size() %]");
		Map<String, Object> params = Maps.newHashMap();
		params.put("project", model());
		StringWriter writer = new StringWriter();
		GroovyHelper.REGISTRY.getGroovyTemplate(file, null, GroovyHelper.CLASS_LOADER).evaluate(params, writer);
		// The output begins with the newline that follows setXMLOutput, keeps no directive lines,
		// and ends with the "$" left by the escaped \$.
		assertEquals("\n<Classes><C n=\"Person\"/><C n=\"Order &amp; Co\"/>$", writer.toString());
		// Variables the template sets stay in the map (LayoutHelper reads "exception" this way).
		assertEquals(2, params.get("count"));
		// count is assigned without def, so it lands in params with the value 2 (the two
		// DomainModel children), while the template's out writer is not added to the map.
		assertTrue(!params.containsKey("out"));
	}

	@Test
	public void problemsPointAtTheTemplateLine() throws Exception {
		File file = write("Broken.template", "first line\nsecond <% if ( %> line");
		try {
			new GroovyRegistry().getGroovyTemplate(file, null, GroovyHelper.CLASS_LOADER);
			fail();
		} catch (TransformException e) {
			GroovyProblem problem = e.getProblems().get(0);
			assertEquals(GroovyProblem.Severity.ERROR, problem.getSeverity());
			assertEquals(1, problem.getSpan().getLine());
		}
		File failing = write("Failing.template", "a\n<% throw new IllegalStateException('boom') %>");
		try {
			new GroovyRegistry().getGroovyTemplate(failing, null, GroovyHelper.CLASS_LOADER).evaluate(null, null);
			fail();
		} catch (TransformException e) {
			assertEquals(1, e.getProblems().get(0).getSpan().getLine());
		}
		// verifyScript returns the list of problems: an incomplete assignment yields at least one,
		// a complete one none.
		assertTrue(GroovyHelper.COMPILER.verifyScript("def x = ", null, null, null, null).size() > 0);
		assertTrue(GroovyHelper.COMPILER.verifyScript("def x = 1", null, null, null, null).isEmpty());
	}

	@Test
	public void customTagsExpandThroughTheTagProvider() throws Exception {
		// The start template sees the tag's local name and its evaluated attributes; the element's
		// body is written between the start and end template outputs.
		final File start = write("start.template", "[${tagName}:${tagAttributes.a}:");
		final File end = write("end.template", "]");
		IGroovyTagProvider provider = new IGroovyTagProvider() {
			public boolean isProvidedTagNamespace(String namespace) {
				return "t".equals(namespace);
			}

			public File getStartTagFile(String namespace) {
				return start;
			}

			public File getEndTagFile(String namespace) {
				return end;
			}

			public Element getConfig(String namespace) {
				return null;
			}

			public void initExpandVars(Map<String, Object> vars) {
			}
		};
		// Only the "t" namespace is provided, so x:Other is copied through as text, and ${1 + 1}
		// is evaluated to 2 before the start template reads it.
		File file = write("Tags.template", "<t:Box a=\"${1 + 1}\">in</t:Box><x:Other/>");
		StringWriter writer = new StringWriter();
		new GroovyRegistry().getGroovyTemplate(file, provider, GroovyHelper.CLASS_LOADER).evaluate(
				Maps.<String, Object> newHashMap(), writer);
		assertEquals("[Box:2:in]<x:Other/>", writer.toString());
	}

	public static final class Problems {
		final List<String> errors = Lists.newArrayList();

		/**
		 * The annotation exposes the method to scripts as addError, the name the script below
		 * calls.
		 */
		@MixinMethod(documented = true, name = "addError")
		public void error(String message) {
			errors.add(message);
		}
	}

	@Test
	public void scriptRunsWithMixinFunctions() throws Exception {
		final Problems problems = new Problems();
		new GroovyRunner().bind("project", model()).scriptEvaluator(
				"for (c in project.element('DomainModel').elements('Class')) { if (c.attributeValue('name') == 'Person') addError('reserved ' + c.attributeValue('name')) }")
				.augmentWith(new GroovyRunner.BindingAugmenter() {
					@Override
					public void augmentBinding(Binding binding, GroovyTemplate template) {
						// The augmenter adds the mixin functions of problems to the binding, so
						// addError in the script resolves to Problems.error.
						Mixin.ofObjects(problems).addTo(binding);
					}
				}).evaluate();
		// Of the two classes only Person matches, so exactly one error is recorded.
		assertEquals(Lists.newArrayList("reserved Person"), problems.errors);
	}
}
