package com.cyderex.ide.ui.explorer.actions;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.startup.commons.UnmodifiablePair;
import com.cyderex.ide.core.WRVariablesUtils;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.actions.VariablesPreferenceHelper;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.ui.IWorkbenchSite;

/**
 * The Class AbstractWRExplorerOutputAction.
 * 
 */
public abstract class AbstractWRExplorerOutputAction extends WRExplorerSelectionDispatchAction {

	/** The Constant VAR_PATTERN. */
	private static final Pattern VAR_PATTERN = Pattern.compile("\\$\\{([^\\}]+)\\}"); 

	public AbstractWRExplorerOutputAction(IWorkbenchSite site) {
		super(site);
	}

		/**
	 * Checks if is project open.
	 * 
	 * @param project the project
	 * 
	 * @return true, if is project open
	 */
	static public final boolean isProjectOpen(IProject project) {
		// "Open" means the project is open and holds a Model.wr with a loaded model. A closed
		// project or a missing Model.wr both give false.
		if(getOpenProject(project) != null) return true;
		return false;
	}

	/**
	 * Gets the open project.
	 * 
	 * @param project the project
	 * 
	 * @return the open project
	 */
	static public final IMFRootElement getOpenProject(IProject project) {
		// Returns null for a closed project or one without Model.wr. Otherwise it returns whatever
		// MFPlugin gives for that file.
		if (!project.isOpen())
			return null;
		IFile modelFile = project.getFile("Model.wr");
		if (!modelFile.exists()) {
			return null;
		}
		return MFPlugin.getDefault().getModel(modelFile);
	}


	/**
	 * Check output path variables.
	 * 
	 * @param project the project
	 * @param showPreferences the show preferences
	 * 
	 * @return true, if successful
	 */
	final protected boolean checkOutputPathVariables(IProject project, boolean showPreferences) {
		// Raccolgo i simboli nel path
		String outputPath = MFPlugin.getDefault().getModel(project.getFile("Model.wr")).valueOf("@outputPath");
		
		// Le variabili definite
		Map<String, String> vars = WRVariablesUtils.getVariables();

		// Variabili che non sono definite
		Set<String> missingVars = Sets.newHashSet();
		// Collects every ${name} in the output path. For example, "${OUT}/web/${APP}" yields OUT
		// and APP. A variable counts as missing when it is undefined or defined as empty.
		Matcher matcher = VAR_PATTERN.matcher(outputPath);
		while (matcher.find()) {
			String varName = matcher.group(1);
			if (StringUtils.isEmpty(vars.get(varName))) {
				missingVars.add(varName);
			}
		}
		
		if (missingVars.isEmpty()) {
			return true;
		}
		// Only with showPreferences is the user asked to define the missing names, and the
		// helper's answer becomes the result.
		if (showPreferences) {
			return VariablesPreferenceHelper.defineMissingVariables(missingVars);
		}
		return false;
	}
	
	
	/**
	 * Gets the output directory.
	 * 
	 * @param project the project
	 * 
	 * @return the output directory
	 */
	final protected File getOutputDirectory(IProject project) {
		// The model of Model.wr must be an IWebProject, or this cast throws.
		IWebProject webProject = (IWebProject)MFPlugin.getDefault().getModel(project.getFile("Model.wr"));
		String outputPath = webProject.valueOf("@outputPath");
		return new File(WRVariablesUtils.resolveVariables(outputPath, webProject));
	}

	/**
	 * Gets the wR project.
	 * 
	 * @param selection the selection
	 * 
	 * @return the wR project
	 */
	static protected final IProject getWRProject(IStructuredSelection selection) {
		return getWRProject(selection, true);
	}
	
	/**
	 * Gets the wR project.
	 * 
	 * @param selection the selection
	 * @param testIsOpenInEditor the test is open in editor
	 * 
	 * @return the wR project
	 */
	static protected final IProject getWRProject(IStructuredSelection selection, boolean testIsOpenInEditor) {

		// Only a selection of exactly one element can resolve to a project.
		if (selection.size() != 1) {
			return null;
		}
		Object element = selection.getFirstElement();

		if (!(element instanceof IAdaptable))
			return null;

		IResource resource = ((IAdaptable) element).getAdapter(IResource.class);

		IProject project = null;
		if (resource != null) {
			project = resource.getProject();
		}

		if (project == null) {
			return null;
		}

		// With testIsOpenInEditor false, a closed project or one without Model.wr can still be
		// returned if it has a web or data-service nature.
		if (testIsOpenInEditor && !isProjectOpen(project)) {
			return null;
		}
		
		if (!CydeRexNatures.isGenericWebProject(project) && !CydeRexNatures.isGenericDataServiceProject(project)) {
			return null;
		}
		
		return project;
	}

	/**
	 * Gets the resources.
	 * 
	 * @param selection the selection
	 * @param predicate the predicate
	 * 
	 * @return the resources
	 */
	final static protected Map<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> getResources(IStructuredSelection selection, Predicate predicate) {
	    
        // Groups the selected resources by project, each paired with that project's root model. A
        // resource selected twice is kept once, because the collection is a set.
        Map<IProject, UnmodifiablePair<IMFRootElement, Collection<IResource>>> map = Maps.newHashMap();
        
		for (Object element : selection.toArray()) {

			if (!(element instanceof IAdaptable))
				continue;

			IResource resource = ((IAdaptable) element).getAdapter(IResource.class);
			
			// The predicate sees the adapted resource, which may be null.
			if (predicate != null && !predicate.evaluate(resource))
			    continue;
			
			IProject project = null;
			if (resource != null) {
				project = resource.getProject();
			}

			if (project == null) {
				continue;
			}

			if (!CydeRexNatures.isModelFileProjectBased(project)) {
				continue;
			}
			
			IMFRootElement rootElement = getOpenProject(project);
			// Projects without a loaded model are left out of the result entirely.
			if(rootElement == null)
			    continue;
			
			UnmodifiablePair<IMFRootElement, Collection<IResource>> value = map.get(project);
			if(value == null){
			    value = new UnmodifiablePair<IMFRootElement, Collection<IResource>>(rootElement, new HashSet<IResource>());
			    map.put(project, value);
			}
			// The pair itself is fixed, but the set inside it is still filled in place.
			value.second.add(resource);
		}
	    return map;
	}
}
