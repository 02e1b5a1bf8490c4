/*
 * Checks the parameter attribute of a Variable against the output parameter names of the component
 * its componentId names. It gives its base handler three things: the referenced component id, the
 * names allowed for a unit, and the attribute value taken whole.
 */
package com.cyderex.ide.model.transform;

import com.google.common.base.Function;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.cyderex.commons.dom4j.transform.NodeContext;
import com.cyderex.model.query.Context;

import java.util.List;

import org.dom4j.Attribute;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * The "parameter" of a Variable names an output parameter of the component in its "componentId".
 */
final class VariableParameterAttributeHandler extends AbstractUnitDirtyNodeHandler {
	private static final Function<Element, String> PARAMETER_TO_NAME = new Function<Element, String>() {
		@Override
		public String apply(Element param) {
			return param.attributeValue("name");
		}
	};
	private final Context modelContext;

	VariableParameterAttributeHandler(InputRegistry inputRegistry, ElementRetrieverProvider elementRetrieverProvider, Context modelContext) {
		super(inputRegistry, elementRetrieverProvider);
		this.modelContext = Preconditions.checkNotNull(modelContext);
	}

	@Override
	protected String getReferenceInteractionElementId(Node node) {
		return ((Attribute) node).getParent().attributeValue("componentId");
	}

	@Override
	protected List<String> computePossibleValues(UnitContext unitContext) {
		List<Element> params;
		try {
			// The model context is shared between calls. This unit's retriever and project dir
			// must be set before getExplorer is queried, and they stay set afterwards.
			modelContext.setElementRetriever(unitContext.getElementRetriever());
			modelContext.setProjectDir(unitContext.getProjectDir());
			params = modelContext.getExplorer().intModel().getOutputParameters(unitContext.getUnit());
		} catch (Throwable e) {
			// Runtime exceptions and errors pass through unchanged; checked ones are wrapped in a
			// RuntimeException.
			throw Throwables.propagate(e);
		}
		// Lists.transform returns a lazy view, so each name is read when the list is accessed.
		return Lists.transform(params, PARAMETER_TO_NAME);
	}

	@Override
	protected Iterable<SplitMatcher.Match> getDirtyValues(NodeContext node) {
		return ImmutableList.<SplitMatcher.Match>of(WholeMatch.of(node.getValue()));
	}
}
