/*
 * Offers a "Search References" action that gathers the selected model elements of supported kinds,
 * builds one combined pattern from them and runs a references search in the background.
 * calculateEnabled and getSelectedModels use the same selection and the same isEnabledFor filter,
 * so the action is enabled exactly when run has at least one element to search for. run requires
 * every chosen element to share one root element and takes the project from that root's file.
 * createSearchQuery then widens the search to the projects that project requires and reads each
 * one's Model.wr file.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.search.SearchPatternData;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.commons.startup.commons.MFDebugHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IConditionExpression;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.IDataServiceRestriction;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IEventParameter;
import com.cyderex.ide.model.IGenericDefinitionElement;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.model.ILandingEvent;
import com.cyderex.ide.model.IParameterBinding;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IPortDefinitionParameter;
import com.cyderex.ide.model.IRestrictionCondition;
import com.cyderex.ide.model.IRoles;
import com.cyderex.ide.model.IRunningProfile;
import com.cyderex.ide.model.IServiceDataProviders;
import com.cyderex.ide.model.ISortableEvent;
import com.cyderex.ide.model.ISubType;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IVariable;
import com.cyderex.ide.model.ICydeRexView;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.search.SearchQuery;
import com.cyderex.ide.ui.search.SearchQueryEngine;
import com.cyderex.ide.ui.search.SearchResult;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.search.ui.ISearchResult;
import org.eclipse.search.ui.ISearchResultViewPart;
import org.eclipse.search.ui.NewSearchUI;
import org.eclipse.ui.IWorkbenchPart;

public class SearchRecursiveReferencesAction extends LazySelectionAction {

	/**
	 * Passed to the pattern data as its recursive setting; the public constructor sets it to true,
	 * and the package-private one lets callers in this package build a non-recursive variant.
	 */
	private final boolean recursiveFlag;
	
	public SearchRecursiveReferencesAction(IWorkbenchPart workbenchPart) {
		this(workbenchPart, true);
	}

	SearchRecursiveReferencesAction(IWorkbenchPart workbenchPart,
			final boolean recursiveFlag) {
		super(workbenchPart);
		this.recursiveFlag = recursiveFlag;
		setText("Search References");
		setToolTipText(this.getText());
		setImageDescriptor(WebMLImages.SEARCH.getDescriptor());
	}

	@Override
	@SuppressWarnings("unchecked")
	protected final boolean calculateEnabled() {
		// Returns true at the first selected element that isEnabledFor accepts, and an empty
		// selection gives false.
		for (IMFElement selModel : SelectionHelper.getModelElements(getSelection(), false))
			if (isEnabledFor(selModel))
				return true;
		return false;
	}

	@SuppressWarnings("unchecked")
	private final Collection<IMFElement> getSelectedModels() {
		// A hash set drops an element selected twice, so its pattern is appended only once; the
		// result is read-only and has no defined order.
		Set<IMFElement> models = Sets.newHashSet();
		for (IMFElement selModel : SelectionHelper.getModelElements(getSelection(), false))
			if (isEnabledFor(selModel))
				models.add(selModel);
		return Collections.unmodifiableSet(models);
	}

	private final static boolean isEnabledFor(final IMFElement model) {
		if (model == null) return false;
		// An element is accepted if it is one of the listed model types, or, whatever its own
		// type, if its parent is a service data providers or roles element; null is rejected
		// before its parent is read.
		if (!(model instanceof IDomainClass)
				&& !(model instanceof IAttribute)
				&& !(model instanceof IAssociation)
				&& !(model instanceof IAssociationRole)
				&& !(model instanceof ISubType)
				&& !(model instanceof IContextParameter)
				&& !(model instanceof IConditionExpression)
				&& !(model instanceof IGenericDefinitionElement)
				&& !(model instanceof IPluginComponent)
				&& !(model instanceof ISubUnit)
				&& !(model instanceof IGenericPanelLike)
				&& !(model instanceof IParameterBinding)
				&& !(model instanceof IVariable)
				&& !(model instanceof IRunningProfile)
				&& !(model instanceof IDatabase)
				&& !(model instanceof ICydeRexView)
				&& !(model instanceof IJob)
				&& !(model instanceof ILandingEvent)
				&& !(model instanceof ISortableEvent)
				&& !(model instanceof IEventParameter)
				&& !(model instanceof IPortDefinition)
				&& !(model instanceof IPortDefinitionParameter)
				&& !(model.getParentElement() instanceof IServiceDataProviders)
				&& !(model.getParentElement() instanceof IRoles)
				&& !(model instanceof IDataServiceRestriction)
				&& !(model instanceof IRestrictionCondition)
			)
			return false;
		return true;
	}
	
	public final static SearchQuery createSearchQuery(final String pattern, final IProject currentProject, final boolean recursiveFlag, final boolean useFinalId) {
		// A null project fails here with NullPointerException before any project or file lookup.
		Preconditions.checkNotNull(currentProject);
		
		IProject[] projects = new IProject[] {currentProject};
		// The current project is the starting point, so the search covers it together with the
		// projects it requires.
		projects = SearchQueryEngine.computeAllRequiredProjects(projects);
		
		List<IFile> files = Lists.newArrayList();
		for (IProject prj : projects) {
			// getFile returns a handle whether or not the file exists, so exactly one Model.wr
			// entry is added per project.
			files.add(prj.getFile("Model.wr"));
		}
		
		final SearchPatternData patternData = SearchPatternData.getReferencesSearchPatternData(pattern, files.toArray(new IFile[0]), useFinalId, currentProject);
		// Marks the pattern data as coming from this action before the recursive choice is stored
		// on it.
		patternData.setProperty("SearchReferencesAction", Boolean.TRUE);
		patternData.setRecursive(recursiveFlag);
		return new SearchQuery(patternData) {
			@Override
			protected ISearchResult buildSearchResult() {
				return new SearchResult(this) {
					@Override
					public String getLabel() {
						// Appends the count read from the pattern data under
						// RefModuleInstanceUnitsCount to the base label: 1 gives " - (1 in
						// module)" and 3 gives " - (3 in modules)", while a missing or zero count
						// leaves the label unchanged.
						String label = super.getLabel();
						try {
							final Object cntObj = patternData.getProperty("RefModuleInstanceUnitsCount");
							if (cntObj != null) {
								final int size = ((Integer) cntObj).intValue();
								if (size > 0) {
									label += " - (" + size + " in module" + (size > 1 ? "s" : "") + ")";
								}
							}
						} catch (Throwable exception) {
							// If the stored value is not an Integer the cast throws; the error is
							// logged and the base label, untouched by the failed append, is still
							// returned.
							Logs.logError(exception, exception.getMessage(), WRUIPlugin.getDefault().getBundle());
						}
						return label;
					}
				};
			}
		};
	}

	@Override
	public void run() {
		final Collection<IMFElement> models = getSelectedModels();
		
		if (models.isEmpty()) return;
		
		final StringBuilder patterns = new StringBuilder();
		
		IProject project = null;
		IMFRootElement rootElement = null;
		
		for (IMFElement model : models) {
			final IMFRootElement rootElementTemp =
					Preconditions.checkNotNull(model.getRootElement());
			// The project comes from the first element's root, and every later element must share
			// that same root object, otherwise checkState throws IllegalStateException with "Wrong
			// root elements" and no search starts.
			if (rootElement == null) {
				rootElement = rootElementTemp;
				project =
					MFPlugin.getDefault().getFile(rootElement).getProject();
			}
			else Preconditions.checkState(rootElement == rootElementTemp
					, "Wrong root elements"
			);
			
			// Each element adds its own part to the one shared pattern, so a single query covers
			// the whole selection.
			SearchQueryEngine.appendPattern(model, patterns, false);
			
			if ("".equals("xxx")) {
				MFDebugHelper.printOutRemove();
				
				// send details about the references for the involved area or type of contents
				for (IMFElement child : model.selectElements(".//*[string(@id) != '']")) { // we get only elements with id since this imply that they are not internal
					SearchQueryEngine.appendPattern(child, patterns, false);
				}
			}
		}
		
		Preconditions.checkNotNull(project);
		final String pattern = patterns.toString();
		
		final SearchQuery query = SearchRecursiveReferencesAction.createSearchQuery(pattern, project, recursiveFlag, false);
		
		// The result view is opened first so the background query reports into it.
		NewSearchUI.activateSearchResultView();
		final ISearchResultViewPart view = NewSearchUI.getSearchResultView();
		NewSearchUI.runQueryInBackground(query, view);
	}
}
