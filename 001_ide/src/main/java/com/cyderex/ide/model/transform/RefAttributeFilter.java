/*
 * Node filter that accepts only attributes that belong to an element and whose element and
 * attribute qualified names the model info provider reports as an id reference.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;

import org.dom4j.Attribute;
import org.dom4j.Node;
import org.dom4j.NodeFilter;

/**
 * Matches the attributes that the model declares as id references.
 */
public final class RefAttributeFilter implements NodeFilter {

	private final IModelInfoProvider infoProvider;

	public RefAttributeFilter(IModelInfoProvider infoProvider) {
		this.infoProvider = Preconditions.checkNotNull(infoProvider);
	}

	@Override
	public boolean matches(Node node) {
		// The parent is checked first because the lookup below dereferences it.
		if (node.getNodeType() != Node.ATTRIBUTE_NODE || ((Attribute) node).getParent() == null) {
			return false;
		}
		Attribute attribute = (Attribute) node;
		return infoProvider.isIdRefAttribute(attribute.getParent().getQualifiedName(), attribute.getQualifiedName());
	}

	@Override
	public String toString() {
		return "Id reference attributes";
	}
}
