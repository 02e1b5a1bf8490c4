/*
 * Exercises the XML validator with one check on Page elements and a reporter that records each
 * problem as a string. Each string holds the severity, message, location XPath and property tab.
 * The first test covers the reported locations and a severity override, and the second covers the
 * element filter. The third covers a distributed fix that spreads one fix over the elements an
 * XPath selects.
 */
package com.cyderex.commons.mf.ui.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.QName;
import org.junit.Test;

public class XMLValidatorTest {

	/**
	 * A single problem type whose key is prefixed with "TEST." and whose default severity is
	 * WARNING, which the reporter records unless the severity is overridden.
	 */
	private enum Type implements IProblemInfo.IType {
		MISSING_NAME;

		@Override
		public String getKey() {
			return "TEST." + name();
		}

		@Override
		public IProblemTypeGroup getGroup() {
			return () -> "Test";
		}

		@Override
		public Severity getDefaultSeverity() {
			return Severity.WARNING;
		}
	}

	/** Reports pages without a name, on the page itself or on its first child. */
	private static final class NameCheck extends AbstractXMLCheck {
		NameCheck() {
			super(ImmutableSet.of(QName.get("Page")));
		}

		@Override
		protected void doCheck(Element page) {
			// Only the problem placed on the page itself gets the GENERAL tab; the problem added
			// to the first child carries no tab id, which the reporter prints as "-".
			if (page.attributeValue("name") == null) {
				if (page.elements().isEmpty()) {
					createProblem(Type.MISSING_NAME, "Page %s has no name", page.attributeValue("id")).propertyTabId("GENERAL")
							.add();
				} else {
					createProblem(Type.MISSING_NAME, "No name").addTo(page.elements().get(0));
				}
			}
		}
	}

	private static final class Reporter extends AbstractXMLProblemReporter {
		final List<String> reported = new ArrayList<String>();

		@Override
		protected void reportProblem(Problem problem, Severity severity, Optional<Location> location) {
			// Problems at IGNORE are not recorded, so a silenced type leaves the list empty. A
			// missing tab id falls back to "-" through or().
			if (severity != Severity.IGNORE) {
				reported.add(severity + " " + problem.getMessage() + " @" + location.get().getXPath() + " "
						+ location.get().getPropertyTabId().or("-"));
			}
		}
	}

	/**
	 * There are three pages. p1 has no name and no children, p2 is named, and the third page has
	 * no id and no name but has a Field child, so NameCheck reports two problems.
	 */
	private static Document model() {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("WebProject");
		root.addElement("Page").addAttribute("id", "p1");
		root.addElement("Page").addAttribute("id", "p2").addAttribute("name", "Home");
		root.addElement("Page").addElement("Field");
		return doc;
	}

	@Test
	public void reportsProblemsOfCheckedElementsWithTheirSeverityAndLocation() {
		XMLValidator validator = new XMLValidator();
		validator.addCheck(new NameCheck());
		Reporter reporter = new Reporter();
		validator.validate(model(), reporter, null);
		assertEquals(2, reporter.reported.size());
		// The page with an id is located by an id() expression, while the child of the third page,
		// which has no id, gets a positional path.
		assertEquals("WARNING Page p1 has no name @id('p1') GENERAL", reporter.reported.get(0));
		assertEquals("WARNING No name @/WebProject/Page[3]/Field -", reporter.reported.get(1));

		Reporter silenced = new Reporter();
		// Setting the type to IGNORE on the reporter silences it without changing the check.
		silenced.setSeverity(Type.MISSING_NAME, Severity.IGNORE);
		validator.validate(model(), silenced, null);
		assertTrue(silenced.reported.isEmpty());
	}

	@Test
	public void skipsElementsNotIncluded() {
		XMLValidator validator = new XMLValidator() {
			@Override
			protected boolean isElementIncluded(Element element) {
				return "p2".equals(element.attributeValue("id"));
			}
		};
		validator.addCheck(new NameCheck());
		Reporter reporter = new Reporter();
		validator.validate(model(), reporter, null);
		assertTrue(reporter.reported.isEmpty());
	}

	@Test
	public void distributedFixAppliesToEverySelectedElement() {
		final List<String> fixed = new ArrayList<String>();
		// The fix records the id of each element it is applied to, in call order.
		AbstractFix<Element> mark = new AbstractFix<Element>("mark") {
			private static final long serialVersionUID = 1L;

			@Override
			public Class<Element> getElementType() {
				return Element.class;
			}

			@Override
			public void apply(IFixContext<Element> fixContext) {
				fixed.add(fixContext.getElement().attributeValue("id"));
			}
		};
		// Only distributed is used here; the other factory methods return null.
		IFix<?> distributed = new AbstractMFFixFactory() {
			@Override
			public IFix<?> removeElement(String description) {
				return null;
			}

			@Override
			public IFix<?> changeAttribute(String description, String attribute, String value) {
				return null;
			}

			@Override
			public IFix<?> removeAttribute(String description, String attribute) {
				return null;
			}

			@Override
			public IFix<?> removeAttributeTokens(String description, String attribute, java.util.Collection<String> tokens) {
				return null;
			}

			@Override
			public IFix<?> removeInvalidReferenceTokens(String description, String attribute) {
				return null;
			}
		}.distributed("Page[@id]", mark);
		// Applied to the root, the distributed fix selects Page[@id], which matches p1 and p2 but
		// not the third page, and runs mark on each in document order.
		new Fixer<Element>(null).applyFix(distributed.getAdaptedFix(Element.class),
				java.util.Collections.singletonList(model().getRootElement()));
		assertEquals(java.util.Arrays.asList("p1", "p2"), fixed);
	}
}
