package com.cyderex.ide.model.transform.webml2ifml.rules;

import com.cyderex.commons.dom4j.transform.TransformationContext;
import com.cyderex.ide.model.transform.IdManager;
import com.cyderex.ide.model.transform.webml2ifml.pretransform.GraphNodeLocation;

import java.util.concurrent.ExecutionException;

import org.dom4j.Element;
import org.dom4j.Node;

// Moves an operation out of the <Operations> element of an <OperationGroup> into the
// existing <Operations> element of the group's container
final class ExtraFromOperationGroup extends AbstractNodeTransformation {
	
	public ExtraFromOperationGroup(IdManager idManager) {
		super(idManager);
	}

	@Override
	public void doTransform(Node target, TransformationContext context) {
		// Move operation up one level
		final Element operation = (Element)target;
		assert "Operations".equals(operation.getParent().getQualifiedName());
		final Element operationGroup = operation.getParent().getParent();
		assert "OperationGroup".equals(operationGroup.getQualifiedName());
		// The group's container must already have an Operations child.
		final Element newParent = operationGroup.getParent().element("Operations");
		newParent.add(operation.detach());
		
		// Replace location
		try {
			// The operation's coordinates are relative to the group. Adding the group's offset
			// keeps it in the same place in the container. Example: group (100,50) plus operation
			// (10,20) gives (110,70).
			final GraphNodeLocation parentLocation = GraphNodeLocation.read(operationGroup);
			final GraphNodeLocation elementLocation = GraphNodeLocation.read(operation);
			GraphNodeLocation.write(operation, parentLocation.x + elementLocation.x, parentLocation.y + elementLocation.y);
		} catch (ExecutionException e) {
			// location is left unchanged
		}
	}

}
