/*
 * Sets up a Transformer with a handler for id attributes and one for to attributes, over a model
 * whose ids nest as container#local and whose references name a full id. Each test adds one step
 * that applies a NodeTransformation to elements of one name, runs it on the document and checks
 * how ids and references were rewritten. The cases are a renamed page, a unit cloned into another
 * page, a new flow with a generated id next to a removed target, and an undeclared reference,
 * which must raise InvalidInputException.
 */
package com.cyderex.commons.dom4j.transform;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.junit.Before;
import org.junit.Test;

import com.cyderex.commons.dom4j.NodeFilters;

/** Ids "container#local" declared by id attributes and referenced by "to" attributes, as in the project models. */
public class TransformerTest {

	enum Type implements TokenType {
		ID
	}

	static final class IdHandler extends DefaultNodeHandler {
		/**
		 * Counts generated ids; setUp creates a new handler for each test, so numbering starts
		 * again at 1.
		 */
		private int counter;

		@Override
		public boolean isIdentitySharedWithParent(NodeContext node) {
			return true;
		}

		@Override
		public Token getDeclaration(NodeContext node) {
			// An empty id declares nothing, which the third test uses to remove page p1.
			return node.getValue().isEmpty() ? null : Token.of(Type.ID, node.getValue());
		}

		@Override
		public Set<Token> getReferences(NodeContext node) {
			Set<Token> tokens = new LinkedHashSet<Token>();
			// Each prefix ending before a '#' is referenced: "p1#u1#f1" references "p1" and
			// "p1#u1", its containers.
			for (int i = node.getValue().indexOf('#'); i >= 0; i = node.getValue().indexOf('#', i + 1)) {
				tokens.add(Token.of(Type.ID, node.getValue().substring(0, i)));
			}
			return tokens;
		}

		@Override
		public Set<TokenType> getContainerReferencedTypes(NodeContext node) {
			return Collections.<TokenType>singleton(Type.ID);
		}

		@Override
		public String computeInitialValue(NodeContext node, String proposedValue) {
			// "prefix:" has 7 characters, so "prefix:flow" becomes "flow" plus the next count,
			// e.g. "flow1"; any other value is kept.
			return proposedValue.startsWith("prefix:") ? proposedValue.substring(7) + (++counter) : proposedValue;
		}

		@Override
		public String computeValueForChangedContainerReferences(NodeContext node, TokenDelta delta) {
			// Puts the first added container id in front: container "p1#u1" and value "flow1" give
			// "p1#u1#flow1".
			return delta.getAdded().iterator().next().getValue() + "#" + node.getValue();
		}

		@Override
		public String computeValueForChangedReferences(NodeContext node, TokenDelta delta) {
			String value = node.getValue();
			for (Map.Entry<Token, String> e : delta.getChanged().entrySet()) {
				// The '#' in the test keeps "p1" from matching inside "p10#…"; a renamed container
				// p1 to p9 turns "p1#u1" into "p9#u1".
				if (value.startsWith(e.getKey().getValue() + "#")) {
					value = e.getValue() + value.substring(e.getKey().getValue().length());
				}
			}
			return value;
		}
	}

	static final class RefHandler extends DefaultNodeHandler {
		@Override
		public Set<Token> getReferences(NodeContext node) {
			// The whole value is a single reference to a declared id.
			return Collections.singleton(Token.of(Type.ID, node.getValue()));
		}

		@Override
		public String computeValueForChangedReferences(NodeContext node, TokenDelta delta) {
			String changed = delta.getChanged().get(Token.of(Type.ID, node.getValue()));
			// A changed target gives its new id; otherwise, when the delta holds a removal, the
			// reference becomes empty, as for to="p1" once p1's id is emptied; else the value
			// stays.
			return changed != null ? changed : delta.getRemoved().isEmpty() ? node.getValue() : "";
		}
	}

	private Transformer transformer;

	private Document document;

	@Before
	public void setUp() throws Exception {
		transformer = new Transformer();
		transformer.addNodeHandler(NodeFilters.attribute("id"), new IdHandler());
		transformer.addNodeHandler(NodeFilters.attribute("to"), new RefHandler());
		document = DocumentHelper.parseText("<Model><Page id='p1'><Unit id='p1#u1'><Flow id='p1#u1#f1' to='p1#u1'/></Unit></Page>"
				+ "<Page id='p2'><Flow id='p2#f2' to='p1#u1'/><Flow id='p2#f3' to='p1'/></Page></Model>");
	}

	private void run(String name, String filter, NodeTransformation transformation) throws InvalidInputException {
		// The transformer is new for each test, so it holds only the step added here.
		transformer.addStep(FixedStep.create(name, FixedRule.create(NodeFilters.element(filter), transformation)));
		transformer.transform(Collections.singletonList(document));
	}

	private String value(String xpath) {
		return document.valueOf(xpath);
	}

	@Test
	public void renamedIdsFollowInContainedIdsAndReferences() throws Exception {
		run("rename", "Page", new NodeTransformation() {
			@Override
			public void transform(Node node, TransformationContext context) {
				// The page is edited through the element returned by importNode.
				Element page = (Element) context.importNode(node);
				if ("p1".equals(page.attributeValue("id"))) {
					page.addAttribute("id", "p9");
				}
			}
		});
		// The rename reaches ids nested at any depth and every reference to p1 or to an id inside
		// it.
		assertEquals("p9#u1", value("//Unit/@id"));
		assertEquals("p9#u1#f1", value("//Unit/Flow/@id"));
		assertEquals("p9#u1", value("//Flow[@id='p2#f2']/@to"));
		assertEquals("p9", value("//Flow[@id='p2#f3']/@to"));
	}

	@Test
	public void clonesGetNewIdsInTheirContainerAndInnerReferencesFollow() throws Exception {
		run("clone", "Unit", new NodeTransformation() {
			@Override
			public void transform(Node node, TransformationContext context) {
				Element unit = (Element) node;
				context.createElementClone((Element) unit.getDocument().selectSingleNode("//Page[@id='p2']"), unit,
						new NodeChanger() {
							@Override
							public void changeClonedDeclarerNode(NodeEditor editor) {
								// Keeps the last local part and adds "Cln": "p1#u1" becomes
								// "u1Cln", and the container handling then gives "p2#u1Cln".
								String value = editor.getValue();
								editor.setValue(value.substring(value.lastIndexOf('#') + 1) + "Cln");
							}
						});
			}
		});
		assertEquals("p2#u1Cln", value("//Page[@id='p2']/Unit/@id"));
		// The flow inside the clone is renamed the same way, "f1" to "f1Cln", under its new
		// container.
		assertEquals("p2#u1Cln#f1Cln", value("//Page[@id='p2']/Unit/Flow/@id"));
		assertEquals("p2#u1Cln", value("//Page[@id='p2']/Unit/Flow/@to"));
		// The original unit's reference is left as it was.
		assertEquals("p1#u1", value("//Page[@id='p1']/Unit/Flow/@to"));
	}

	@Test
	public void newElementsGetGeneratedIdsAndRemovedTargetsAreDropped() throws Exception {
		run("connect", "Unit", new NodeTransformation() {
			@Override
			public void transform(Node node, TransformationContext context) {
				Element unit = (Element) node;
				// The new flow sits in unit p1#u1, so its generated id is prefixed with that
				// container.
				unit.addElement("Flow").addAttribute("id", "prefix:flow").addAttribute("to", "p2");
				((Element) unit.getDocument().selectSingleNode("//Page[@id='p1']")).addAttribute("id", "");
			}
		});
		assertEquals("p1#u1#flow1", value("//Unit/Flow[@to='p2']/@id"));
		assertEquals("", value("//Flow[@id='p2#f3']/@to"));
	}

	@Test(expected = InvalidInputException.class)
	public void undeclaredReferencesAreInvalidInput() throws Exception {
		((Element) document.selectSingleNode("//Flow[@id='p2#f2']")).addAttribute("to", "nowhere");
		run("none", "Page", new NodeTransformation() {
			@Override
			public void transform(Node node, TransformationContext context) {
			}
		});
	}
}
