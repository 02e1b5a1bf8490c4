/*
 * Queues follow-up updater work when parameter flows are deleted, have an attribute set, or are
 * added. Before a delete it schedules post-updates of the top-level generic pages around the
 * flow's source and target, and clears codeRef on action flows keyed to the flow's id. Setting
 * automatic coupling to "true" queues deletion of the flow's parameter bindings, and adding a
 * navigation flow post-updates its source.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IActionFlow;
import com.cyderex.ide.model.IGenericPage;
import com.cyderex.ide.model.INavigationFlow;
import com.cyderex.ide.model.IParameterFlow;

import java.util.List;

public final class ParameterFlowUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IParameterFlow> {

	@Override
	void doAboutToDelete(IParameterFlow parameterFlow, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo dbgInfo) {
		String id = parameterFlow.valueOf("@id");
		IGenericPage topLevelGenericPage = WebModelHelper.getTopLevelGenericPage(parameterFlow);
		// The source-side page is post-updated only when its link sequence list is non-empty.
		if(topLevelGenericPage!=null && !topLevelGenericPage.getLinkSequenceList().isEmpty())
		{
			updater.prepareToPostUpdate(topLevelGenericPage, getClass(), dbgInfo);
		}
		IMFElement targetElement = parameterFlow.getTargetElement();
		if(targetElement!=null)
		{
			IGenericPage topLevelGenericPageTarget = WebModelHelper.getTopLevelGenericPage(targetElement);
			// On the target side the test uses the page's custom link propagations instead. A flow
			// whose target does not resolve skips this step.
			if(topLevelGenericPageTarget!=null && !topLevelGenericPageTarget.getCustomLinkPropagations().isEmpty())
			{
				updater.prepareToPostUpdate(topLevelGenericPageTarget, getClass(), dbgInfo);
			}
		}
		
		// The flow id is placed inside the quoted key argument, and every action flow the
		// linksCodeRef key returns gets codeRef set to null.
		List<IActionFlow> linksCodeRef = updater.getRootElement().selectElements("key('linksCodeRef','"+ id + "')");
		for (IActionFlow actionFlow : linksCodeRef) {
			updater.prepareToSetAttribute(actionFlow, "codeRef", null, getClass(),dbgInfo);
		}
	}

	@Override
	void doAboutToSetAttribute(IParameterFlow flow, String attName, String attValue, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo dbgInfo) {
		if(ParameterFlowClipboardHandler.AUTOMATIC_COUPLING.getAttributeName().equals(attName))
		{
			// if automatic coupling is set to true remove all bindings
			if("true".equals(attValue))
			{
				updater.prepareToDelete(flow.getParameterBindingList(), getClass(), dbgInfo);
			}
		}
	}

	@Override
	void doAdded(final IParameterFlow flow, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo dbgInfo) {
		// post update the source when a navigation flow is added
		if(flow instanceof INavigationFlow)
		{
			// Other parameter flow kinds queue nothing when added.
			updater.prepareToPostUpdate(flow.getSourceElementLogically(), getClass(), dbgInfo);
		}
	}

}
