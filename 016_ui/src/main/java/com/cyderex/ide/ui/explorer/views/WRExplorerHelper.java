/*
 * Answers static queries about how workspace projects relate to working sets. getCydeRexProjects
 * turns a working set's elements into projects. getGroupNodesMap and computeOtherProjects apply it
 * to every working set from the workbench manager: the first maps each project to its grouping
 * nodes, and the second collects the workspace projects that belong to no working set.
 * isModelDescendant tests whether a folder lies inside its project's Model folder.
 */
package com.cyderex.ide.ui.explorer.views;

import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.ui.WRUIPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

public final class WRExplorerHelper {

    public static final List<IProject> getCydeRexProjects(IWorkingSet workingSet) {
        try {
            // Null elements are skipped and elements that do not adapt to IProject are dropped. A
            // project listed twice appears twice in the result.
            IAdaptable[] elements = workingSet.getElements();
            List<IProject> projects = new ArrayList<IProject>();
            for (IAdaptable element : elements) {
                if (element == null) {
                    continue;
                }
                IProject project = element.getAdapter(IProject.class);
                if (project != null) {
                    projects.add(project);
                }
            }
            return projects;    
        } catch (NumberFormatException ex) {
        	// Before rethrowing, the showWorkingSets preference is set to false.
        	WRUIPlugin.getDefault().getPreferenceStore().setValue("showWorkingSets", false);
        	throw ex;
        }
        
    }

    /**
     * Each project maps to the working sets that contain it. A workspace project found in no
     * working set maps to a one-element set holding OtherWorkingSetGroupNode.INSTANCE. Because the
     * values are sets, a working set that lists a project twice is recorded only once.
     */
    public static final Map<IProject, Set<Object>> getGroupNodesMap() {
        Map<IProject, Set<Object>> groupNodesMap = new HashMap<IProject, Set<Object>>();
        for (IWorkingSet workingSet : PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSets()) {
            for(IProject prj : getCydeRexProjects(workingSet)) {
                Set<Object> set = groupNodesMap.get(prj);
                if (set == null) {
                    set = new HashSet<Object>();
                    groupNodesMap.put(prj, set);
                }
                set.add(workingSet);                
            }
        }
        // This pass runs after the working-set pass, so a project that is already keyed keeps its
        // working sets and never also gets the other-group node.
        for (IProject prj : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (!groupNodesMap.containsKey(prj)) {
                Set<Object> set = new HashSet<Object>();
                set.add(OtherWorkingSetGroupNode.INSTANCE);
                groupNodesMap.put(prj, set);
            }
        }
        return groupNodesMap;
    }
    
    /**
     * 
     * @return a Set containing projects that are not referenced in any WorkingSet     
     */
    public static Set<IProject> computeOtherProjects() {        
        Set<IProject> projects = new HashSet<IProject>();        
        Set<IProject> groupedProjects = new HashSet<IProject>();  
        // The result matches the projects that getGroupNodesMap maps to the other-group node.
        for (IWorkingSet set : PlatformUI.getWorkbench().getWorkingSetManager().getWorkingSets()) {
            groupedProjects.addAll(getCydeRexProjects(set));
        }
        for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
            if (!groupedProjects.contains(project)) {
                projects.add(project);
            }
        }
        return projects;        
    }
    /**
     * Walks up the folder's parents until it reaches the project's Model folder (true) or the
     * project root (false). For example, Model/a/b climbs to a and then to Model, giving true,
     * while Other/x reaches the project and gives false. The project nature and the existence of
     * Model are checked again at every level.
     */
    public static boolean isModelDescendant(IFolder folder){
        if(folder==null){
            return false;
        }
        IProject project=folder.getProject();
        if(!CydeRexNatures.isModelFileProjectBased(project)){
            return false;            
        }
        IFolder modelFolder=project.getFolder("Model");
        if(!modelFolder.exists()){
            return false;
        }
        if(folder.equals(modelFolder)){
            return true;
        }
        IContainer parent = folder.getParent();
        if(parent instanceof IProject){
            return false;
        }
        if(parent instanceof IFolder){
            return isModelDescendant((IFolder) parent);
        }
        return false;
        
    }     
}
