/*
 * Reacts to pending changes on a view component by queueing work on the updater. Before deletion,
 * it queues deletion of every layout component, attribute, field and event tied to the component's
 * id. For page-usage components, it also walks the top-level panel and queues post-updates on the
 * related navigation flows. Any attribute change queues a post-update of the component itself.
 */
package com.cyderex.ide.core.operations;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.ILayoutElement;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IOutputPortDefinition;
import com.cyderex.ide.model.IPageComponent;
import com.cyderex.ide.model.IProperty;
import com.cyderex.ide.model.ISourceNavigationFlowElement;
import com.cyderex.ide.model.ITargetNavigationFlowElement;
import com.cyderex.ide.model.IViewComponent;
import com.cyderex.ide.model.IWebComponent;

public final class ViewComponentUpdateStrategy
		extends
			PluginComponentUpdateStrategy<IViewComponent> {

	@Override
	void doAboutToDelete(final IViewComponent element,
			final MFUpdater updater, final MFUpdater.MFUpdaterDebugInfo debugInfo) {

		String viewComponentId = element.valueOf("@id");
		// Each key is indexed by component id; for id c7 one query is
		// key('layoutFieldsByComponentId', 'c7').
		updater.prepareToDelete(element.selectElements(
				"key('layoutComponents', '" + viewComponentId + "')"), getClass(), debugInfo);
		updater.prepareToDelete(element.selectElements(
				"key('layoutAttributesByComponentId', '" + viewComponentId
				+ "')"), getClass(), debugInfo);
		updater.prepareToDelete(element.selectElements(
				"key('layoutFieldsByComponentId', '" + viewComponentId + "')"), getClass(), debugInfo);
		updater.prepareToDelete(element.selectElements(
				"key('layoutEventsByComponentId', '" + viewComponentId + "')"), getClass(), debugInfo);

		// A static helper, so other page-component strategies can queue the same flow post-updates
		// with their own class as reason.
		prepareToPostUpdateAbleToFixComponentComputations(element, getClass(), updater, debugInfo);
	}

	static void prepareToPostUpdateAbleToFixComponentComputations(IPageComponent element, Class<?> reason, final MFUpdater updater,
			final MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Only PAGE usage matters here; any other usage returns before anything is queued.
		if (element.getUsage() != IWebComponent.Usage.PAGE) {
			return;
		}
		
		IGenericPanelLike topGPlikeElem = WebModelHelper
				.getTopLevelGenericPanelLikeIncludingContentPage(element);
		// When no top-level panel-like element is found, nothing is queued.
		if (topGPlikeElem != null) {
			doPrepareToPostUpdateAbleToFixComponentComputations(topGPlikeElem, reason, updater, debugInfo);
		}
	}

	/**
	 * Depth-first walk over the element and all child elements ("*"), queueing post-updates on
	 * flows it meets.
	 */
	private static void doPrepareToPostUpdateAbleToFixComponentComputations(IMFElement elem,
			Class<?> reason, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
			
		// Properties and layout elements stop the walk, so nothing in their subtrees is visited.
		if (elem instanceof IProperty || elem instanceof ILayoutElement) {
			return;
		}
		String id = elem.valueOf("@id");
		// An element without an id queues nothing itself, but its children are still visited.
		if (!Strings.isNullOrEmpty(id)) {
			if (elem instanceof ITargetNavigationFlowElement) {
				updater.prepareToPostUpdate(
						((ITargetNavigationFlowElement) elem).getIncomingNavigationFlowList(), reason, debugInfo);
			}
			if (elem instanceof ISourceNavigationFlowElement) {
				for (INavigationFlow outgoingFlow : ((ISourceNavigationFlowElement) elem).getOutgoingNavigationFlowList()) {
					// All incoming flows are queued, but of the outgoing flows only those ending
					// at an output port definition.
					if (outgoingFlow.getTargetElement() instanceof IOutputPortDefinition) {
						updater.prepareToPostUpdate(outgoingFlow, reason, debugInfo);
					}
				}
			}
		}
		for (IMFElement child : elem.selectElements("*")) {
			doPrepareToPostUpdateAbleToFixComponentComputations(child, reason, updater, debugInfo);
		}
	}

	@Override
	void doAboutToSetAttribute(final IViewComponent element,
			final String name, final String value, final MFUpdater updater,
			final MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// Every attribute change queues a post-update; the name and value are not inspected.
		updater.prepareToPostUpdate(element, getClass(), debugInfo);
	}

	@Override
	void doAdded(final IViewComponent element, final MFUpdater updater,
			final MFUpdater.MFUpdaterDebugInfo debugInfo) {
		// nothing to do
	}
}
