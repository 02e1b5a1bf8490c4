/*
 * Decides which elements the explorer tree shows. A project directly under the workspace root, a
 * working set or the other-projects group passes in show-all mode; otherwise it passes only if
 * CydeRexNatures treats it as a generic WR project or it is closed. A working set is shown if it
 * has any element in show-all mode, and otherwise only if some element adapts to a project.
 * Resources whose names start with a dot are hidden. For unit, component and style projects,
 * top-level build entries are hidden. Unit and style project elements appear only when they are
 * not workspace projects.
 */
package com.cyderex.ide.ui.explorer.views;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerFilter;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.ide.core.CydeRexNatures;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.units.core.IUnitProject;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkingSet;

public final class WRExplorerFilter extends MFExplorerFilter {
	
	
	public WRExplorerFilter(WRExplorerView explorerView) {
		super(explorerView);
	}

	public boolean select(Viewer viewer, Object parentElement,
            Object element) {
    	// A project under any other parent skips this block. Since IProject is an IResource, it
    	// then goes through the dot-name check below.
    	if (element instanceof IProject) {
        	if(parentElement instanceof IWorkspaceRoot
        			|| parentElement instanceof IWorkingSet
        			|| parentElement instanceof OtherWorkingSetGroupNode){
        		IProject project = (IProject) element;
        		
        		if (((WRExplorerView)getExplorerView()).isShowAllProjects()) {
        			return true;
				}
        		
        		// A closed project stays visible whatever its natures are.
        		return CydeRexNatures.isGenericWRProject(project)
                        || !project.isOpen();
        		
        	}            
        }
        if (element instanceof IWorkingSet) {
			if (((WRExplorerView)getExplorerView()).isShowAllProjects()) {
				try {
					// In show-all mode any element at all counts. Otherwise only elements that
					// adapt to IProject count, through WRExplorerHelper.
					return ((IWorkingSet)element).getElements().length>0;											
				} catch (java.lang.NumberFormatException e) {
					return true;
				}
			}
            return !WRExplorerHelper.getCydeRexProjects((IWorkingSet)element).isEmpty();
        }
        if (element instanceof IResource) {        	
            String name = ((IResource) element).getName();
            // Dot-prefixed names are hidden before any folder- or file-specific check runs.
            if(name.startsWith(".")) {
            	return false;
            }
            if (element instanceof IFolder) {
				return select((IFolder) element);
			} 
            if (element instanceof IFile) {
				return select((IFile) element);
			}
            // Resources that are neither folders nor files, such as a project under a non-root
            // parent, are shown.
            return true;
        }
        if (element instanceof IUnitProject) {
        	return !((IUnitProject) element).isWorkspaceProject();
        }
        if (element instanceof IStyleProject) {
        	return !((IStyleProject) element).isWorkspaceProject();
        }
        return true;
    }
    
    /**
     * The project's natures are checked in order and the first match decides. Paths are compared
     * as whole project-relative strings, so only top-level folders match: "src" hides project/src
     * but not project/a/src. Units hide bin, META-INF and src, web and mobile component projects
     * hide bin and META-INF, and style projects hide only META-INF.
     */
    private boolean select(IFolder folder){
    	IProject prj = folder.getProject();
		if (ProjectNatures.hasNature(prj, "com.cyderex.ide.units.wrunitsnature")) {
        	String path = folder.getProjectRelativePath().toString();
        	return !(path.equals("bin") 
        			|| path.equals("META-INF")
        			|| path.equals("src"));
        }
		if (ProjectNatures.hasNature(prj, "com.cyderex.ide.units.webcomponentsnature")) {
        	String path = folder.getProjectRelativePath().toString();
        	return !(path.equals("bin") 
        			|| path.equals("META-INF"));
        }
		if (ProjectNatures.hasNature(prj, "com.cyderex.ide.units.mobilecomponentsnature")) {
        	String path = folder.getProjectRelativePath().toString();
        	return !(path.equals("bin") 
        			|| path.equals("META-INF"));
        }
		if (!Strings.isNullOrEmpty(StylesPlugin.getStyleProjecNature(prj))) {
        	String path = folder.getProjectRelativePath().toString();
        	return !(path.equals("META-INF"));
        }
		return true;
    }   
    
    /**
     * Only files at the project root can match. plugin.xml and build.properties are hidden in unit
     * and component projects, and style projects hide only plugin.xml.
     */
    private boolean select(IFile file){
    	IProject prj = file.getProject();
    	if (ProjectNatures.hasNature(prj, "com.cyderex.ide.units.wrunitsnature")
    			|| ProjectNatures.hasNature(prj, "com.cyderex.ide.units.webcomponentsnature")
    			|| ProjectNatures.hasNature(prj, "com.cyderex.ide.units.mobilecomponentsnature")) {
        	String path = file.getProjectRelativePath().toString();
        	return !(path.equals("plugin.xml")
        			|| path.equals("build.properties"));
        }
		if (!Strings.isNullOrEmpty(StylesPlugin.getStyleProjecNature(prj))) {
        	String path = file.getProjectRelativePath().toString();
        	return !(path.equals("plugin.xml"));
        }
		return true;
    }
    
}
