package com.cyderex.commons.dom4j.transform;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.dom4j.Document;
import org.dom4j.Node;

/** The documents under transformation with their declared and referenced tokens. */
public interface TransformContext {

	List<Document> getDocuments();

	boolean isTokenDeclared(Document document, Token token);

	/** The node declaring the token in the document; IllegalArgumentException when there is none. */
	Node getTokenDeclarer(Document document, Token token);

	/** The nodes of the document referencing the token. */
	Collection<Node> getTokenReferants(Document document, Token token);

	Set<Token> getDeclaredTokens(Document document, TokenType type);
}
