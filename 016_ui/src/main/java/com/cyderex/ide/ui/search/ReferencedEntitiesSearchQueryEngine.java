/*
 * Finds the domain classes referenced, directly or through nested units and module definitions, by
 * the query's starting model elements. It publishes them as sorted result entries located in the
 * query project's "Model.wr". The recursive static doSearch methods walk the model and collect
 * referenced classes into one set. The instance doSearch turns each class into a result entry. A
 * class owned by another project is re-resolved in that owner's model, which is loaded lazily
 * through a per-search cache. As in the files engine, the result project stays null when nothing
 * is found.
 */
package com.cyderex.ide.ui.search;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericModuleDefinitionReference;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class ReferencedEntitiesSearchQueryEngine {

	private SearchResultModelBasedProject resultProject;

	private ReferencedEntitiesSearchQuery query;

	public ReferencedEntitiesSearchQueryEngine(ReferencedEntitiesSearchQuery query) {
		super();
		this.query = query;
	}

	/**
	 * Sets the result even when it is null, so listeners are notified once per run.
	 */
	public void search() throws CoreException {
		search(this.query.getProject().getFile("Model.wr"));
		((ReferencedEntitiesSearchResult) this.query.getSearchResult()).setResultProject(this.resultProject);
	}

	/**
	 * An inaccessible model file ends the search with no result project.
	 */
	private void search(final IFile file) throws CoreException {
		if (!file.isAccessible())
			return;
		// Each owner project's model is loaded at most once per search. The registry copy is
		// preferred, with the "webml" persister as a fallback. Loader exceptions reach
		// getUnchecked as unchecked exceptions, which the per-element catch below logs.
		LoadingCache<IProject, IWebProject> modelsCache = CacheBuilder.newBuilder().build(new CacheLoader<IProject, IWebProject>() {
			@Override
			public IWebProject load(IProject prj) throws Exception {
				final IFile projectFile = prj.getFile("Model.wr");
				IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
				if (!(root instanceof IWebProject)) {
					root = MFRegistry.getModelPersister("webml").readModel(projectFile, null).rootElement;
				}
				return (IWebProject) root;
			}
		});
		List<ISearchResultElement> resultElements = Lists.newArrayList();
		SearchResultModelBasedProject resultProject = new SearchResultModelBasedProject(file.getProject());
		doSearch(file, modelsCache, resultElements, resultProject);
		if (!resultElements.isEmpty()) {
			Collections.sort(resultElements, ISearchResultElement.SEARCH_RESULT_COMPARATOR);
			resultProject.setResultElements(resultElements);
			this.resultProject = resultProject;
		}
	}

	private void doSearch(IFile file, LoadingCache<IProject, IWebProject> modelsCache,
			List<ISearchResultElement> resultElements, SearchResultElementsContainer searchResultElementsContainer) {
		Collection<IMFElement> startingModels = this.query.getStartingModels();
		// The component type of the query project decides which property holders UnitHelper
		// returns during the walk.
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(file.getProject());
		Set<IMFElement> foundElements = doSearch(startingModels, componentsProjectType);
		for (IMFElement foundElement : foundElements) {
			SearchResultElement searchResultElement = new SearchResultElement(file, (IWebMLElement) foundElement, searchResultElementsContainer);
			try {
				// A foreign class is looked up in its owner's model by the same XPath, so the
				// entry points at the owner's "Model.wr" instead of the query project's file.
				if (searchResultElement.belongsToOtherProject()) {
					IProject ownerProject = EnterpriseCore.retrieveOwnerProject(foundElement);
					IWebProject ownerWebProject = modelsCache.getUnchecked(ownerProject);
					IWebMLElement element = (IWebMLElement) ownerWebProject.selectSingleElement(foundElement.getXPath());
					searchResultElement = new SearchResultElement(ownerProject.getFile("Model.wr"), element, searchResultElementsContainer);
				}
				// Throws if re-resolution still gives a foreign element. Any failure for one
				// element is logged and only that element is skipped; the rest of the search goes
				// on.
				Preconditions.checkState(!searchResultElement.belongsToOtherProject());
				resultElements.add(searchResultElement);
			} catch (Throwable exception) {
				Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			}
		}
	}

	/**
	 * Each starting model gets a fresh visited set, so a subtree shared by two starting models is
	 * walked once per model. The shared found set collapses duplicate classes.
	 */
	private final static Set<IMFElement> doSearch(Collection<IMFElement> startingModels, ComponentsProjectType componentsProjectType) {
		Set<IMFElement> foundElements = Sets.newHashSet();
		for (IMFElement model : startingModels) {
			doSearch(model, foundElements, new HashSet<IMFElement>(), componentsProjectType);
		}
		return foundElements;
	}

	/**
	 * A null or already visited element ends the branch, which stops cycles. A module reference is
	 * followed into its definition. For a unit with a property holder, only its domain-class
	 * properties and sub-unit elements are examined; any other element recurses into all children.
	 */
	private final static void doSearch(IMFElement model, Set<IMFElement> foundElements, Set<IMFElement> visitedElements,
			ComponentsProjectType componentsProjectType) {
		if (model == null || visitedElements.contains(model))
			return;
		visitedElements.add(model);
		if (model instanceof IGenericModuleDefinitionReference) {
			IMFElement refModule = ((IGenericModuleDefinitionReference) model).getDefinition();
			if (refModule instanceof IGenericModuleDefinition) {
				doSearch(refModule, foundElements, visitedElements, componentsProjectType);
			}
		}
		IPluginPropertyHolder<?, ?, ?> unitPropertyHolder = UnitHelper.getPluginPropertyHolder(model, componentsProjectType);
		if (unitPropertyHolder != null) {
			for (IPluginProperty property : unitPropertyHolder.getProperties(IComponentProperty.Type.DOMAIN_CLASS)) {
				String attributeName = property.get("attributeName");
				if (Strings.isNullOrEmpty(attributeName))
					continue;
				// For example, a property whose attributeName is "entity" reads the element's
				// "@entity" attribute. If that gives "e1", the element with id "e1" is looked up
				// and kept only if it is a domain class.
				String entityId = model.valueOf("@" + attributeName);
				if (Strings.isNullOrEmpty(entityId))
					continue;
				IMFElement refElem = model.getElementById(entityId);
				if (refElem instanceof IDomainClass) {
					foundElements.add(refElem);
				}
			}
			for (ISubPluginType subUnitType : unitPropertyHolder.getSubPluginTypes()) {
				for (IMFElement subUnit : model.selectElements(subUnitType.getElementName())) {
					doSearch(subUnit, foundElements, visitedElements, componentsProjectType);
				}
			}
		} else {
			for (IMFElement child : model.selectElements("*")) {
				doSearch(child, foundElements, visitedElements, componentsProjectType);
			}
		}
	}
	
	
}
