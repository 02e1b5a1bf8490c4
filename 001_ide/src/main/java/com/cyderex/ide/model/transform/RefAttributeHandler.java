package com.cyderex.ide.model.transform;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.transform.NodeContext;

import org.dom4j.Attribute;

/**
 * Handles the id references of the attributes matched by {@link RefAttributeFilter}: the value is
 * split with the attribute's splitter, and its keywords are no references.
 */
public final class RefAttributeHandler extends AbstractRefNodeHandler {

	private final IModelInfoProvider infoProvider;

	public RefAttributeHandler(IModelInfoProvider infoProvider) {
		super(IdType.ID);
		this.infoProvider = Preconditions.checkNotNull(infoProvider);
	}

	@Override
	protected Iterable<SplitMatcher.Match> getRefValues(NodeContext node) {
		Attribute attribute = (Attribute) node.getNode();
		return infoProvider.getIdRefAttributeSplitter(attribute.getParent().getQualifiedName(), attribute.getQualifiedName())
				.split(node.getValue());
	}

	@Override
	protected boolean isValidRefValue(NodeContext node, SplitMatcher.Match refValue) {
		Attribute attribute = (Attribute) node.getNode();
		return !infoProvider.getIdRefAttributeKeywords(attribute.getParent().getQualifiedName(), attribute.getQualifiedName())
				.contains(refValue.get());
	}
}
