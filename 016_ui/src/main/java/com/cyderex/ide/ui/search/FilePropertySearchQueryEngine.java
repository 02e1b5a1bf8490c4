/*
 * Finds model elements whose file-valued properties name one of the query's values. It loads the
 * project's Model.wr from MFPlugin when that is already a web project, and otherwise through the
 * "webml" persister. Sorted matches go into a SearchResultModelBasedProject, which search hands to
 * the query's FilePropertySearchResult. Matches come from two sources: attributes named by
 * FILE-type properties of property holders in the referenced projects, and the scriptFile
 * attribute of ConditionExpression elements.
 */
package com.cyderex.ide.ui.search;

import com.google.common.collect.Lists;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFException;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.units.core.IComponentProperty;
import com.cyderex.ide.units.core.IPluginProperty;
import com.cyderex.ide.units.core.IPluginPropertyHolder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;

public class FilePropertySearchQueryEngine {

	/**
	 * Stays null unless at least one match is found; the result then reports no project.
	 */
	private SearchResultModelBasedProject resultProject;
	
	private FilePropertySearchQuery query;

	public FilePropertySearchQueryEngine(FilePropertySearchQuery query) {
		this.query = query;
	}
	
	public void search() throws CoreException{
		// Runs the search first so the handover sees its outcome. A null value is still passed and
		// still fires a change event.
		search(query.getProject());
		((FilePropertySearchResult)query.getSearchResult()).setResultProject(resultProject);
	}	
	
	private void search(IProject project)throws CoreException {
			if (!project.isAccessible()) {
				return;
			}
			// Projects whose model is not file based are skipped with no results, as are
			// inaccessible projects and projects without a Model.wr.
			if (!CydeRexNatures.isModelFileProjectBased(project)) {
				return;
			}
			IFile projectFile = project.getFile("Model.wr");
			if (!projectFile.isAccessible()) {
				return;
			}
    		IMFRootElement root = MFPlugin.getDefault().getModel(projectFile);
    		if (!(root instanceof IWebProject)) {
    			try {
					root = MFRegistry.getModelPersister("webml").readModel(projectFile, null).rootElement;
				} catch (MFException e) {
					throw new CoreException(Statuses.getErrorStatus(e, "Search Problems", WRUIPlugin.getDefault().getBundle()));
				}
    		}
			List<ISearchResultElement> resultElements = Lists.newArrayList();
			SearchResultModelBasedProject resultProject = new SearchResultModelBasedProject(query.getProject());
			doSearch(projectFile, (IWebProject)root, resultElements, resultProject);
			if (!resultElements.isEmpty()) {
				Collections.sort(resultElements, ISearchResultElement.SEARCH_RESULT_COMPARATOR);
				resultProject.setResultElements(resultElements);
				this.resultProject = resultProject;
			}
	}
	
	private void doSearch(IFile file,					
						  IWebProject webProject,
						  List<ISearchResultElement> resultElements,
						  SearchResultElementsContainer searchResultElementsContainer) {
		Collection<String> valuesToSearch = query.getValuesToSearch();
		
		ComponentsProjectType componentsProjectType = ComponentsProjectType.getSupportedType(file.getProject());

		IProject[] referencedProjects = MFPlugin.getDefault().getReferencedProjects(webProject);

		// Maps each property holder to its FILE-type properties, looked up across the model's
		// referenced projects for this project's components type.
		Map<IPluginPropertyHolder<?,?,?>, Collection<IPluginProperty<?>>> unitPropertyHolders = UnitHelper.getUnitProperyHoldersByPropertyType(IComponentProperty.Type.FILE, referencedProjects, componentsProjectType);

		for (Map.Entry<IPluginPropertyHolder<?,?,?>, Collection<IPluginProperty<?>>> entry : unitPropertyHolders.entrySet()) {
			IPluginPropertyHolder<?,?,?> filePropHolder = entry.getKey();
			String tag = UnitHelper.getQualifiedName(filePropHolder);
			
			for (IPluginProperty<?> fileProp : entry.getValue()) {
				// The property's attributeName names the element attribute that holds the file
				// path. A blank one gives no matches for this property.
				String attrName = fileProp.get("attributeName");
		
				// search the units with tag filePropHolder qualified name
				for (IMFElement uo : webProject.getElementsByQualifiedName(tag)) {
					if (StringUtils.isBlank(attrName)) {
						continue;
					}
					if (!(uo instanceof IWebMLElement)) {
						continue;
					}
					// Reads the attribute through a path such as "@source" for attributeName
					// "source", then checks the value with contains on the searched values.
					String value = uo.valueOf(Character.valueOf('@') + attrName);
					// An element is added once for each of its file properties whose value
					// matches, so it can appear more than once.
					if (valuesToSearch.contains(value)) {
						SearchResultElement searchResultElement = new SearchResultElement(file, (IWebMLElement)uo, searchResultElementsContainer);
						if (!searchResultElement.belongsToOtherProject()) {
							resultElements.add(searchResultElement);
						}								
					}
				}		
			}
		}	
		// Condition expressions are checked separately, by their scriptFile attribute.
		for (IMFElement uo : webProject.getElementsByQualifiedName("ConditionExpression")) {
			String value = uo.valueOf("@scriptFile");
			if (valuesToSearch.contains(value)) {
				SearchResultElement searchResultElement = new SearchResultElement(file, (IWebMLElement)uo, searchResultElementsContainer);
				if (!searchResultElement.belongsToOtherProject()) {
					resultElements.add(searchResultElement);
				}
			}
		}
		
	}
}
