package com.cyderex.commons.dom4j.transform;

import java.util.List;
import java.util.Set;

import org.dom4j.Node;
import org.dom4j.QName;

/** A node as its handler sees it during a transformation. */
public interface NodeContext {

	/** An occurrence of an available token's value inside a text. */
	interface TokenMatch {

		Token getToken();

		/** Where the value starts in the text. */
		int getBeginIndex();

		/** Where the value ends in the text (exclusive). */
		int getEndIndex();
	}

	Node getNode();

	/** The attribute's value, or the element's text. */
	String getValue();

	/** The attribute's or element's name. */
	QName getQName();

	/** The name of the element owning the attribute (of the parent element for an element), null at the root. */
	QName getParentQName();

	/** What the node initializer made of the node before the transformation, null if none. */
	Object getInitialInfo();

	/** The tokens declared in the node's document, and those declared with universe scope anywhere. */
	Set<Token> getAvailableTokens();

	/** The occurrences, in the text, of the values of the available tokens of that type. */
	List<TokenMatch> findAvailableTokens(TokenType type, String text);
}
