/*
 * Workbench action that refreshes the XML definitions of the selected schema providers in a
 * background job. calculateEnabled and run both build the provider list from the current selection
 * through getSchemaResources.
 */
package com.cyderex.ide.xsd.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.actions.PluginSelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebServiceProvider;
import com.cyderex.ide.model.IXsdProvider;
import com.cyderex.ide.model.IXsdResource;
import com.cyderex.ide.xsd.ui.jobs.RefreshXmlDefinitionsJob;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class RefreshXmlDefinitionsAction extends PluginSelectionAction {

	public String getModelId() {
		return "webml";
	}
	
	@Override
	protected boolean calculateEnabled() {
		return !getSchemaResources().isEmpty();
	}
	
	public void run() {
		List<IMFElement> providers = getSchemaResources();
		// The list is recomputed here instead of relying on the enablement check; nothing is
		// scheduled when it is empty.
		if (providers.isEmpty()) {
			return;
		}
		RefreshXmlDefinitionsJob job = new RefreshXmlDefinitionsJob(providers);
		// schedule returns at once; the refresh runs later under the Eclipse job framework.
		job.schedule();
	}
	
	private List<IMFElement> getSchemaResources() {
		List<IMFElement> elements = SelectionHelper.getModelElements(getSelection(), true);
		// LinkedHashSet drops duplicates but keeps selection order, so selecting a provider
		// together with one of its resources yields that provider once.
		Set<IMFElement> result = new LinkedHashSet<IMFElement>();
		for (IMFElement element : elements) {
			if (element instanceof IXsdProvider) {
				result.add((IXsdProvider) element);
			} else if (element instanceof IXsdResource) {
				// A selected resource stands for its parent provider; elements of any other type
				// are ignored.
				result.add((IXsdProvider) ((IXsdResource) element).getParentElement());
			} else if (element instanceof IWebServiceProvider) {
				result.add((IWebServiceProvider) element);
			}
		}
		return new ArrayList<IMFElement>(result);
	}
	
}
