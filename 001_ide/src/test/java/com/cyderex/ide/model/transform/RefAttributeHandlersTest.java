/*
 * Tests three reference handlers of the model transformations. Each test builds a node context
 * from an attribute value and a set of available id tokens, and asks the handler which ids the
 * value references. It then applies a token delta and checks the rewritten value; in that delta
 * the second set lists removed ids and the map gives new names. The contexts come from the node
 * helper, so the handlers work only from the value and the available tokens. The third test runs
 * under a timeout.
 */
package com.cyderex.ide.model.transform;

import static org.junit.Assert.assertEquals;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.commons.dom4j.transform.Scope;
import com.cyderex.commons.dom4j.transform.Token;
import com.cyderex.commons.dom4j.transform.TokenDelta;
import com.cyderex.commons.dom4j.transform.TokenType;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.dom4j.Node;
import org.dom4j.QName;
import org.junit.Test;

/**
 * The id references inside expression attributes, as the model transformations find and rewrite
 * them when ids change.
 */
public class RefAttributeHandlersTest {

	/**
	 * Wraps a string as a token of the id type, the kind the handlers report and the deltas are
	 * keyed on.
	 */
	private static Token id(String value) {
		return Token.of(IdType.ID, value);
	}

	/**
	 * The returned context carries only the value and the given set; node and names are null, and
	 * findAvailableTokens always yields an empty list, so no assertion can depend on a text
	 * search.
	 */
	private static NodeContext node(final String value, final Set<Token> available) {
		return new NodeContext() {
			public Node getNode() {
				return null;
			}

			public String getValue() {
				return value;
			}

			public QName getQName() {
				return null;
			}

			public QName getParentQName() {
				return null;
			}

			public Object getInitialInfo() {
				return null;
			}

			public Set<Token> getAvailableTokens() {
				return available;
			}

			public List<TokenMatch> findAvailableTokens(TokenType type, String text) {
				return Collections.emptyList();
			}
		};
	}

	@Test
	public void conditionReferencesAreFoundRenamedAndRemoved() {
		ConditionalExpressionAttributeHandler handler = new ConditionalExpressionAttributeHandler();
		// cond3 is not among the available tokens, so getReferences leaves it out, yet the delta
		// below still renames it in the text.
		NodeContext node = node("(cond1 AND NOT cond22) OR cond3", ImmutableSet.of(id("cond1"), id("cond22"), id("AND")));

		// keywords are no references, even when a token of their name exists; unknown ids are left out
		assertEquals(ImmutableSet.of(id("cond1"), id("cond22")), handler.getReferences(node));

		// Traced: cond1 is removed and its text vanishes, leaving "( AND"; cond22 becomes c9 as a
		// whole token; cond3 becomes cond33 although it is not available.
		TokenDelta delta = new TokenDelta(Collections.<Token>emptySet(), ImmutableSet.of(id("cond1")),
				ImmutableMap.of(id("cond22"), "c9", id("cond3"), "cond33"));
		assertEquals("( AND NOT c9) OR cond33", handler.computeValueForChangedReferences(node, delta));
	}

	@Test
	public void derivationQueryKeepsPositionsAfterTheSchemeAndSkipsLiteralsAndAliases() {
		DerivationQueryAttributeHandler handler = new DerivationQueryAttributeHandler();
		// The quoted 'att1 text' holds an id name that must not change, and "imported::" must stay
		// in front of Self.
		String query = "imported::Self.att1 as x where x.att2 = 'att1 text' and att3 > 10";
		NodeContext node = node(query, ImmutableSet.of(id("att1"), id("att2"), id("att3"), id("x")));

		// "x" is an alias: x.att2 refers to att2, not to x
		assertEquals(ImmutableSet.of(id("att1"), id("att2"), id("att3")), handler.getReferences(node));
		TokenDelta delta = new TokenDelta(Collections.<Token>emptySet(), Collections.<Token>emptySet(),
				ImmutableMap.of(id("att1"), "a1", id("att3"), "attribute3"));
		assertEquals("imported::Self.a1 as x where x.att2 = 'att1 text' and attribute3 > 10",
				handler.computeValueForChangedReferences(node, delta));
	}

	/**
	 * The timeout fails a rewrite that never ends instead of hanging the run; with page1 and page2
	 * swapped, repeated replacing would never settle, and the expected value shows one replacement
	 * per id.
	 */
	@Test(timeout = 10000)
	public void idPrefixOfSwappedContainerIdsIsRewrittenOnce() {
		IdAttributeHandler handler = new IdAttributeHandler(Scope.DOCUMENT, Optional.<IdManager>absent());
		// No available tokens: the id prefix before '#' is rewritten from the delta alone.
		NodeContext node = node("page1#unit1", Collections.<Token>emptySet());

		// two pages swap their ids
		TokenDelta delta = new TokenDelta(Collections.<Token>emptySet(), Collections.<Token>emptySet(),
				ImmutableMap.of(id("page1"), "page2", id("page2"), "page1"));
		// unit1 is not in the delta and stays as it is.
		assertEquals("page2#unit1", handler.computeValueForChangedReferences(node, delta));
	}
}
