package com.cyderex.commons.dom4j.transform;

import java.util.Set;

import org.dom4j.QName;

/**
 * What a kind of node (chosen by a node filter) declares and references, and how its value
 * follows when the tokens it references change.
 */
public interface NodeHandler {

	/** Whether the node (an attribute) stands for its owner element, e.g. an id attribute. */
	boolean isIdentitySharedWithParent(NodeContext node);

	/** The token the node declares, null if none. */
	Token getDeclaration(NodeContext node);

	Scope getDeclarationScope(NodeContext node);

	/** The tokens the node's value refers to. */
	Set<Token> getReferences(NodeContext node);

	ReferenceType getReferencesType(NodeContext node);

	/** The types of the tokens of its containers (ancestors) that the node's value refers to. */
	Set<TokenType> getContainerReferencedTypes(NodeContext node);

	/** The value of a new node, from the value it was created with. */
	String computeInitialValue(NodeContext node, String proposedValue);

	/** The value of the node once moved under a new parent. */
	String computeValueForNewParent(NodeContext node, NodeInfo newParent);

	/** The value of the node once renamed. */
	String computeValueForNewQName(NodeContext node, QName newQName);

	/** The value to store when the node is given a new value. */
	String computeValueForNewValue(NodeContext node, String newValue);

	/** The value of the node once the tokens of its containers changed (added: a new container). */
	String computeValueForChangedContainerReferences(NodeContext node, TokenDelta delta);

	/** The value of the node once tokens it references changed or were removed. */
	String computeValueForChangedReferences(NodeContext node, TokenDelta delta);

	/** Nodes with a greater delay are updated after the others when references change. */
	int getReferenceChangeDelay(NodeContext node);
}
