/*
 * Updates the bendpoints of parameter flow lines: a single flow is handled alone, a module view is
 * skipped, and any other element has every flow from Flows.getOutgoingFlowsDeeply processed.
 * isUselessBendpoint answers true when at most one flow joins the two ends.
 */
package com.cyderex.ide.ui.formatter;

import com.google.common.collect.Lists;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.core.Flows;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IParameterFlow;

import java.util.List;
import java.util.Map;

class LinkFormatter extends AbstractConnectionFormatter {

	public LinkFormatter(Map<IMFElement, Node> NodeMap, Map<IMFElement, Edge> connectionMap) {
		super(NodeMap, connectionMap);
	}

	@Override
	protected void doLayout(IMFElement element) {
		final List<IParameterFlow> flows = Lists.newArrayList();
		if (element instanceof IParameterFlow)
			flows.add((IParameterFlow) element);
		else if (!(element instanceof IModuleView))
			flows.addAll(Flows.getOutgoingFlowsDeeply(element));

		for (IParameterFlow link : flows)
			updateBendpoints(getEdge(link));
	}

	@Override
	protected boolean isUselessBendpoint(Node source, Node target) {
		int linkCount = 0;
		IMFElement sourceElement;
		IMFElement targetElement;
		// Ends in the same container are compared directly; otherwise each end is replaced by its
		// top-level generic page where it has one.
		if(source.element.getParentElement().equals(target.element.getParentElement())) {
			sourceElement = source.element;
			targetElement = target.element;
		}
		else {
			IGenericPage sourcePage = WebModelHelper.getTopLevelGenericPage(source.element);
			IGenericPage targetPage = WebModelHelper.getTopLevelGenericPage(target.element);
			// Both ends under the same page, or under no page at all, give false.
			if(sourcePage == targetPage)
				return false;
			sourceElement = sourcePage != null ? sourcePage : source.element;
			targetElement = targetPage != null ? targetPage : target.element;
		}
		if (sourceElement != null) {
			for (Object item : Flows.getOutgoingFlowsPhysically(sourceElement)) {
				IParameterFlow flow = (IParameterFlow) item;
				// Flows are matched by their to attribute against the other end's id, and counting
				// stops with false as soon as a second one turns up.
				if (flow.valueOf("@to").equals(target.element.valueOf("@id"))) {
					linkCount++;
					if (linkCount > 1)
						return false;
				}
			}
		}
		// Skipping the target when it is the same element as the source keeps its flows from being
		// counted twice.
		if (targetElement != null && targetElement != sourceElement) {
			for (Object item : Flows.getOutgoingFlowsPhysically(targetElement)) {
				IParameterFlow flow = (IParameterFlow) item;
				if (flow.valueOf("@to").equals(source.element.valueOf("@id"))) {
					linkCount++;
					if (linkCount > 1)
						return false;
				}
			}
		}
		if (linkCount <= 1)
			return true;
		return false;
	}
}
