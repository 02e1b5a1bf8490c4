/*
 * Checks how WebML2IFMLGroovyTransformer handles WebML-era code in Groovy scripts and templates.
 * Every finding is an issue, some rules also rewrite the text, and a rule that is switched off
 * neither reports nor rewrites. Template fixes must keep the markup intact, including inside
 * attributes. The loose-match pattern must find old constructs while skipping ordinary Groovy
 * words.
 */
package com.cyderex.ide.model.groovytransform.webml2ifml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.commons.transform.Position;
import com.cyderex.commons.transform.Span;
import com.cyderex.commons.transform.groovy.convert.Conversion;
import com.cyderex.ide.model.groovytransform.CheckFamily;
import com.cyderex.ide.model.groovytransform.CheckRule;

import java.util.regex.Pattern;

import org.junit.Test;

/**
 * WebML-era code of Groovy scripts and templates found and corrected after the IFML conversion; rules
 * can be switched off; the loose-match pattern.
 */
public class WebML2IFMLGroovyTransformerTest {

	/**
	 * JUnit creates a new test class instance for each test method, so the rule disabled in one
	 * test stays enabled in the others.
	 */
	private final WebML2IFMLGroovyTransformer transformer = new WebML2IFMLGroovyTransformer();

	@Test
	public void scriptIssuesFoundAndRenamedHelpersCorrected() {
		// The script has three findings: the helper getEntityById, the input variable unit.name
		// and the DOM-style c.@type. Only the first is rewritten, to getById.
		Conversion conversion = transformer.convertScript("def e = getEntityById(\"x\")\ndef n = unit.name\ndef t = c.@type");
		assertEquals(conversion.getIssues().toString(), 3, conversion.getIssues().size());
		// renamed helper corrected; renamed input variable and old DOM reference only reported
		assertEquals("def e = getById(\"x\")\ndef n = unit.name\ndef t = c.@type", conversion.getConvertedText());
		assertTrue(conversion.getErrors().isEmpty());

		// A <wr:Link/> tag is reported; a <wr:Frame/> tag is not.
		assertTrue(transformer.convertTemplate("<wr:Link/>").hasIssues());
		assertFalse(transformer.convertTemplate("<wr:Frame/>").hasIssues());
	}

	@Test
	public void correctedTagWithGreaterThanInAttributeStaysWellFormed() {
		// The type value link becomes event, and the '>' inside the quoted ${i > 0} is not taken
		// as the end of the tag.
		assertEquals("<wr:PrintTemplate type=\"event\" test=\"${i > 0}\"/>",
				transformer.convertTemplate("<wr:PrintTemplate type=\"link\" test=\"${i > 0}\"/>").getConvertedText());
	}

	@Test
	public void helperInGroovyCodeAttributeCorrectedInPlace() {
		assertEquals("<p>\n  <wr:Value type=\"x\"\n    context=\"getById('x')\"/></p>",
				transformer.convertTemplate("<p>\n  <wr:Value type=\"x\"\n    context=\"getEntityById('x')\"/></p>").getConvertedText());
		// the renamed input variable is only reported, at its place in the attribute
		assertEquals(new Span(new Position(-1, 1, 21), new Position(-1, 1, 25)), transformer.convertTemplate(
				"<p>\n  <wr:Value context=\"unit.name\"/></p>").getIssues().get(0).getSpan());
	}

	@Test
	public void disabledRuleNeitherReportsNorCorrects() {
		// Searches every family for the rule whose original text is getEntityById; the last such
		// rule found is used.
		CheckRule rule = null;
		for (CheckFamily family : transformer.getCheckFamilies()) {
			for (CheckRule candidate : transformer.getCheckRules(family)) {
				if ("getEntityById".equals(candidate.getOriginal())) {
					rule = candidate;
				}
			}
		}
		assertTrue(transformer.isCheckRuleEnabled(rule));
		transformer.setCheckRuleEnabled(rule, false);
		Conversion conversion = transformer.convertScript("def e = getEntityById(\"x\")");
		assertFalse(conversion.hasIssues());
		assertEquals("def e = getEntityById(\"x\")", conversion.getConvertedText());
	}

	@Test
	public void looseMatchPatternSkipsGroovyWords() {
		Pattern pattern = transformer.createLooseMatchPattern().get();
		assertTrue(pattern.matcher("x = getEntityById(y)").find());
		assertTrue(pattern.matcher("unit.name").find());
		assertFalse(pattern.matcher("String s = null").find());
	}

	@Test
	public void looseMatchPatternFindsSelfClosingTags() {
		Pattern pattern = transformer.createLooseMatchPattern().get();
		assertTrue(pattern.matcher("<p><wr:Link/></p>").find());
	}
}
