package com.cyderex.ide.deploy.core;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFEditorHelper;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;

/**
 *
 * Provides functionalities to prepare modeling files for deployment
 */
public class DeployPreChecker {
	
    /**
     * Accepts every file except Model.wr at the project root; any object that is not a file is
     * rejected.
     */
    private static final Predicate DIRTY_EDITOR_EVALUATOR = new Predicate() {
    	public boolean evaluate(final Object object) {
            if (object instanceof IFile) {
                IFile file = (IFile) object;
                // The project-relative path is compared exactly, so a Model.wr in a subfolder is
                // still accepted.
                return !file.getProjectRelativePath().toString().equals("Model.wr");
            }
            return false;
        }
    };

    /**
     * Saves the dirty editors of the specified project and its referenced projects; when no referenced
     * projects are known, the open unit and style projects of the workspace are considered instead.
     * @param project to be checked
     * @param rootElement root feature of model or null value
     * @param includeProjectFile whether the project file is included in the save
     * @return the result of saving the dirty editors, false if the project is null
     * @throws CoreException if saving the dirty editors fails
     */
    public static boolean checkDeployPreconditions(IProject project, IMFRootElement rootElement, boolean includeProjectFile) throws CoreException {
    	// A null project is not an error; it just reports false.
    	if (project == null) {
			return false;
		}
    	try {
			Set<IProject> projects = new HashSet<>();
			projects.add(project);

			IProject[] referencedProjects=null;
			// With a root element its own referenced projects are used; otherwise the project's
			// workspace references are used.
			if (rootElement==null){
				referencedProjects = project.getReferencedProjects();
			}else{
				referencedProjects=MFPlugin.getDefault().getReferencedProjects(rootElement);
			}

			// A null result means the references are unknown, so every open project with a unit,
			// mobile component, style or mobile style nature is included instead.
			if (referencedProjects == null) {
				IProject[] wsProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
				for (int i = 0; i < wsProjects.length; i++) {
					IProject wsProject = wsProjects[i];
					if ( wsProject != null ) {
						if(wsProjects[i].isOpen()
								&& (ProjectNatures.hasNature(wsProject, "com.cyderex.ide.units.wrunitsnature")
										|| ProjectNatures.hasNature(wsProject, "com.cyderex.ide.units.mobilecomponentsnature") 
										|| ProjectNatures.hasNature(wsProject, "com.cyderex.ide.styles.wrstylenature")
										|| ProjectNatures.hasNature(wsProject, "com.cyderex.ide.styles.mobilestylenature")) ) {
							projects.add(wsProject);
						}
					}
				}
			} else {
				projects.addAll(Arrays.asList(referencedProjects));
			}
			// The save flag is the inverse of includeProjectFile.
			return MFEditorHelper.saveDirtyEditors(projects, !includeProjectFile, DIRTY_EDITOR_EVALUATOR);
		} catch (Exception e) {
			// Every failure, including a CoreException, is wrapped in a new CoreException with one
			// error status.
			throw new CoreException(Statuses.getErrorStatus(e, "Unable to save dirty editors", DeployCore.getDefault().getBundle()));
		}
    }

    /**
     * Saves dirty editors of the given projects, the projects that reference them and every open
     * unit or style project.
     */
    public static boolean saveDirtyEditors(Set<IProject> projects) {
    	Set<IProject > allProjects=new HashSet<>();
    	allProjects.addAll(projects);
    	for (IProject project : projects) {
			// Only direct referencing projects are added; their own referencing projects are not
			// followed.
			for (IProject refProject : project.getReferencingProjects()) {
				allProjects.add(refProject);
			}			
		}
    	// currently we consider only wrunits and wrstyle
    	IProject[] wsProjects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
		for (int i = 0; i < wsProjects.length; i++) {
			IProject wsProject = wsProjects[i];
			if ( wsProject != null ) {
				if(wsProjects[i].isOpen()
						&& (ProjectNatures.hasNature(wsProject, "com.cyderex.ide.units.wrunitsnature")
								|| ProjectNatures.hasNature(wsProject, "com.cyderex.ide.styles.wrstylenature")) ) {
					allProjects.add(wsProject);
				}
			}
		}
		// No evaluator is passed here, unlike checkDeployPreconditions.
		return MFEditorHelper.saveDirtyEditors(allProjects, false, null);
	}

}
