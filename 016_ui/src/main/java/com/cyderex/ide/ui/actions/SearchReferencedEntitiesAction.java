/*
 * Offers a "Search Referenced Classes" action that searches for the domain classes referenced by
 * selected elements lying inside a view. getStartingModels picks the starting elements and is
 * shared by calculateEnabled, which stops collecting after one match, and run, which collects them
 * all and passes them with their project to a query run in the background.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WRCorePlugin;
import com.cyderex.ide.core.WebModelHelper;
import com.cyderex.ide.model.IEvent;
import com.cyderex.ide.model.IParameterFlow;
import com.cyderex.ide.model.IPluginComponentLike;
import com.cyderex.ide.model.IPort;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.search.ReferencedEntitiesSearchQuery;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IWorkbenchPart;

/**
 * Action that searches for the domain classes referenced by the selected elements that lie inside
 * a CydeRex view.
 */
public final class SearchReferencedEntitiesAction extends LazySelectionAction {

	public SearchReferencedEntitiesAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		setText("Search Referenced Classes");
		setDescription(getText());
		setImageDescriptor(WebMLImages.SEARCH_REFERENCED_DOMAIN_CLASSES.getDescriptor());
	}
	
	@Override
	protected final boolean calculateEnabled() {
		// Only asks whether one starting element exists, so after the first match the remaining
		// elements are only checked for events, flows and ports.
		return !getStartingModels(true).isEmpty();
	}

	/**
	 * The project type comes from the first selected element's model file; if it is not supported
	 * an error is logged and null is still passed on to the plugin component checks.
	 */
	private Set<IMFElement> getStartingModels(boolean stopWhenOneFound) {
		final Collection<IMFElement> selection = SelectionHelper.getModelElements(getSelection(), false);
		final Set<IMFElement> startingModels = Sets.newHashSet();
		ComponentsProjectType componentsProjectType = null;
		if (selection != null && !selection.isEmpty()) {
			IFile modelFile = MFPlugin.getDefault().getFile(selection.iterator().next().getRootElement());
			IProject project = (modelFile != null ? modelFile.getProject() : null);
			componentsProjectType = ComponentsProjectType.getSupportedType(project);
			if (componentsProjectType == null)  {
				Logs.logError("Missing supported components project type", WRCorePlugin.getDefault().getBundle());
			}
		}
		for (final IMFElement model : selection) {
			// a selected event, flow or port disables the search: return empty set
			if (model instanceof IEvent || model instanceof IParameterFlow ||
					model instanceof IPort || model instanceof IPortDefinition)
				return Collections.emptySet();

			// In stop mode the remaining elements are still scanned after the first match, so a
			// later event, flow or port can still empty the result.
			if (stopWhenOneFound && !startingModels.isEmpty()) continue;
			// A plugin component counts only if it or one of its sub-units has domain-class
			// properties, and any element must also be a view or lie inside one.
			if (model instanceof IPluginComponentLike &&
					!containsDomainClassProperties((IPluginComponentLike)model, componentsProjectType)) continue;
			if (WebModelHelper.getAncestorOrSelfCydeRexView(model) != null) {
				startingModels.add(model);
			}
		}
		return startingModels;
	}
	
	private static boolean containsDomainClassProperties(IPluginComponentLike component,
			ComponentsProjectType componentsProjectType) {
		// Searches depth-first: no property holder gives false, domain-class properties give true
		// at once, otherwise each sub-unit is checked the same way until one matches.
		final IPluginPropertyHolder propertyHolder =
			UnitHelper.getPluginPropertyHolder(component, componentsProjectType);
		if (propertyHolder == null) return false;
		if (!propertyHolder.getProperties(IComponentProperty.Type.DOMAIN_CLASS).isEmpty()) return true;
		for (ISubUnit subUnit : component.getSubUnitList()) {
			if (containsDomainClassProperties(subUnit, componentsProjectType)) return true;
		}
		return false;
	}
	
	@Override
	public void run() {
		// Collects every starting element, unlike calculateEnabled, which stops after the first.
		final Set<IMFElement> startingModels = getStartingModels(false);
		if (startingModels.isEmpty()) return;
		
		// The set has no defined order, so the project comes from whichever starting element the
		// iterator returns first.
		IProject project = MFPlugin.getDefault().
				getFile(startingModels.iterator().next().getRootElement()).getProject();
		if (project == null) return;
		
		final ISearchQuery query = new ReferencedEntitiesSearchQuery(startingModels, project);
		// Opens the result view, then runs the query in the background reporting into it.
		NewSearchUI.activateSearchResultView();
		final ISearchResultViewPart view = NewSearchUI.getSearchResultView();
		NewSearchUI.runQueryInBackground(query, view);
	}
}
