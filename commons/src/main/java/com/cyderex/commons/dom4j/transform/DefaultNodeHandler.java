/*
 * Gives each of the handler methods a neutral answer, so that a subclass overrides only what its
 * kind of node needs.
 */
package com.cyderex.commons.dom4j.transform;

import java.util.Collections;
import java.util.Set;

import org.dom4j.QName;

/** A handler that declares and references nothing and keeps values as they are; extend it. */
public class DefaultNodeHandler implements NodeHandler {

	@Override
	public boolean isIdentitySharedWithParent(NodeContext node) {
		return false;
	}

	@Override
	public Token getDeclaration(NodeContext node) {
		// Null means the node declares no token; a subclass that overrides only this still gets
		// document scope from getDeclarationScope.
		return null;
	}

	@Override
	public Scope getDeclarationScope(NodeContext node) {
		return Scope.DOCUMENT;
	}

	@Override
	public Set<Token> getReferences(NodeContext node) {
		// The empty set is immutable, so a subclass must return a set of its own rather than add
		// to this one.
		return Collections.emptySet();
	}

	@Override
	public ReferenceType getReferencesType(NodeContext node) {
		// DEFINITE does nothing while there are no references; a subclass whose references are
		// guesses must answer INDICATIVE, or the undeclared ones go to the error handler.
		return ReferenceType.DEFINITE;
	}

	@Override
	public Set<TokenType> getContainerReferencedTypes(NodeContext node) {
		return Collections.emptySet();
	}

	@Override
	public String computeInitialValue(NodeContext node, String proposedValue) {
		return proposedValue;
	}

	@Override
	public String computeValueForNewParent(NodeContext node, NodeInfo newParent) {
		// Moving, renaming and changes to container tokens or referenced tokens all keep the
		// current value, since nothing here depends on parent, name or tokens.
		return node.getValue();
	}

	@Override
	public String computeValueForNewQName(NodeContext node, QName newQName) {
		return node.getValue();
	}

	@Override
	public String computeValueForNewValue(NodeContext node, String newValue) {
		// The new value is stored exactly as given.
		return newValue;
	}

	@Override
	public String computeValueForChangedContainerReferences(NodeContext node, TokenDelta delta) {
		return node.getValue();
	}

	@Override
	public String computeValueForChangedReferences(NodeContext node, TokenDelta delta) {
		return node.getValue();
	}

	@Override
	public int getReferenceChangeDelay(NodeContext node) {
		// All nodes get delay zero, so none is held back when references change.
		return 0;
	}
}
