/*
 * Orders the explorer tree by giving each element a numeric category and sorting lower categories
 * first. Elements in the same category are ordered by label, case-insensitively. computeCategory
 * maps each element type to a fixed rank, and category adds one for source components folders, as
 * decided by the content provider of the explorer view's tree viewer. When two elements are both
 * working sets, they keep the order the workbench working set manager reports. Labels come from
 * the viewer's label provider, or from a fallback created by the explorer view.
 */
package com.cyderex.ide.ui.explorer.views;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.commons.mf.ui.explorer.views.OtherWorkingSetGroupNode;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.ui.viewers.ElementLayoutGroupNode;
import com.cyderex.ide.styles.ui.viewers.HelpersGroupNode;
import com.cyderex.ide.styles.ui.viewers.StylePageGroupNode;
import com.cyderex.ide.units.core.IUnitProject;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.ContentViewer;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.ui.IWorkingSet;
import org.eclipse.ui.PlatformUI;

public class WRExplorerComparator extends MFExplorerComparator {

    public WRExplorerComparator(MFExplorerView explorerView) {
        super(explorerView);
    }

    /* (non-Javadoc)
     * @see com.cyderex.commons.mf.ui.explorer.views.MFExplorerComparator#category(java.lang.Object)
     */
    @Override
    public int category(Object element) {
        // The tree viewer's content provider is cast to ITreeContentProvider, so the explorer's
        // viewer must use one or this throws ClassCastException.
        int result = computeCategory(element);
        ITreeContentProvider treeContentProvider = (ITreeContentProvider) getExplorerView()
                                                          .getTreeViewer()
                                                          .getContentProvider();
        // source components folders are sorted right after their category
        if (WRExplorerContentProvider.isSrcComponentsFolder(element,
                                                            treeContentProvider)) {
            // The increment places a source components folder right after the rest of its base
            // category: a folder ranked 220 becomes 221, which sorts after the other folders (220)
            // and before element layout group nodes (225).
            ++result;
        }
        return result;
    }

    /**
     * The checks run top to bottom and the first match decides, so an element's rank depends on
     * which of these types it matches first.
     */
    public static int computeCategory(Object element) {
        if (element instanceof OtherWorkingSetGroupNode) {
            return 300;
        }
        if (element instanceof IProject) {
            IProject project = (IProject) element;
            // Natures are tested in this order, so a project that has both the enterprise and the
            // data model nature gets 110.
            if (ProjectNatures.hasNature(project,
                                         "com.cyderex.ide.EnterpriseNature")) {
                return 110;
            }
            if (ProjectNatures.hasNature(project,
                                                "com.cyderex.ide.DataModelNature")) {
                return 111;
            }
            if (ProjectNatures.hasNature(project,
                                                "com.cyderex.ide.WebModelNature")) {
                return 112;
            }
            if (ProjectNatures.hasNature(project,
                                                "com.cyderex.ide.ModuleNature")) {
                return 113;
            }
            // A project with none of these natures ranks 200 when open and 210 when closed, so
            // open projects sort ahead of closed ones.
            if (project.isOpen()) {
                return 200;
            }
            return 210;
        }
        if (element instanceof IStyleProject) {
            return 200;
        }
        if (element instanceof IUnitProject) {
            return 200;
        }
        // For plain java.io.File elements, directories and .template files share 220 with
        // workspace folders, and .page files share 230 with style page group nodes. Other files
        // get 240, which sorts ahead of workspace files at 250.
        if (element instanceof File) {
            File file = (File) element;
            if (file.isDirectory()) {
                return 220;
            }
            String name = file.getName();
            if (name.endsWith(".template")) {
                return 220;
            }
            if (name.endsWith(".page")) {
                return 230;
            }
            return 240;
        }

        if (element instanceof ElementLayoutGroupNode) {
            return 225;
        }

        if (element instanceof StylePageGroupNode) {
            return 230;
        }

        if (element instanceof HelpersGroupNode) {
            return 235;
        }

        if (element instanceof IFile) {
        	return 250;
        }
        if (element instanceof IFolder) {
            return 220;
        }
        if (element instanceof IWorkingSet) {
            return 10;
        }
        if (element instanceof OtherWorkingSetGroupNode) {
            return 20;
        }
        if (element instanceof CydeRexDefaultProjectsNode) {
            return 30;
        }
        // A project group carries its own category value, so its position is fixed by whoever
        // builds the group.
        if (element instanceof WRExplorerContentProvider.CydeRexProjectsGroup) {
            return ((WRExplorerContentProvider.CydeRexProjectsGroup)element).category;
        }
        // Elements of any unrecognized type get 0, which puts them before every ranked element.
        return 0;
    }

    /* (non-Javadoc)
     * @see org.eclipse.jface.viewers.ViewerComparator#compare(org.eclipse.jface.viewers.Viewer, java.lang.Object, java.lang.Object)
     */
    @Override
    public int compare(Viewer viewer, Object e1, Object e2) {
        if ("".equals("")) {
	        int cat1 = category(e1);
	        int cat2 = category(e2);
	
	        // Only the sign of the difference matters, and the category values are small, so the
	        // subtraction cannot overflow.
	        if (cat1 != cat2) {
	            return cat1 - cat2;
	        }
	        try {
	            String name1, name2;
	            if (e1 instanceof IWorkingSet && e2 instanceof IWorkingSet) {
	                // working sets keep the order of the working set manager
	                int index1 = -1, index2 = -1;
	                IWorkingSet[] workingSets = PlatformUI.getWorkbench()
	                                                      .getWorkingSetManager()
	                                                      .getAllWorkingSets();
	                // Working sets are matched by identity (==) against the manager's array. A set
	                // that is not found keeps index -1 and sorts before every set that is found.
	                for (int i = 0; workingSets != null
	                        && i < workingSets.length; i++) {
	                    IWorkingSet wSet = workingSets[i];
	                    if (wSet == e1) {
	                        index1 = i;
	                    }
	                    if (wSet == e2) {
	                        index2 = i;
	                    }
	                }
	                // Equal indices mean either the same set or two sets both missing from the
	                // manager. Either way the order falls back to the label.
	                if (index1 == index2) {
	                    name1 = getLabel(viewer, e1);
	                    name2 = getLabel(viewer, e2);
	                    return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
	                }
	                return index1-index2;
	            }
	            // All other pairs in the same category compare labels ignoring case, so "alpha"
	            // sorts before "Beta".
	            name1 = getLabel(viewer, e1);
	            name2 = getLabel(viewer, e2);
	            return String.CASE_INSENSITIVE_ORDER.compare(name1, name2);
	        } catch (NumberFormatException e) {
	            return 0;
	        }
        }
        if (!"src".equals(getLabel(viewer, e1))
                && "src".equals(getLabel(viewer, e2))) {
            
        }
        if (e1 instanceof IUnitProject && e2 instanceof IUnitProject) {
        	return ((IUnitProject)e1).getPriority()
        			-((IUnitProject)e2).getPriority();
        }


        if(e1 instanceof IUnitProject && !(e2 instanceof IUnitProject)){
        	return -1;
        }
        if(!(e1 instanceof IUnitProject) && e2 instanceof IUnitProject){
        	return 1;
        }
        
        return super.compare(viewer, e1, e2);
    }

    /**
     * The label source is chosen in this order: toString for a null or non-ContentViewer viewer,
     * then the viewer's ILabelProvider, then a label provider newly created by WRExplorerView.
     */
    private static String getLabel(Viewer viewer, Object element) {
      String label;
      if (viewer == null || !(viewer instanceof ContentViewer)) {
        label = element.toString();
      } else {
        IBaseLabelProvider prov = ((ContentViewer) viewer).getLabelProvider();
        if (prov instanceof ILabelProvider) {
          ILabelProvider lprov = (ILabelProvider) prov;
          label = lprov.getText(element);
        } else {
          label = WRExplorerView.createLabelProvider().getText(element);
        }
      }
      // A null label is turned into an empty string, so CASE_INSENSITIVE_ORDER never receives
      // null. Such elements sort first by name.
      if (label == null) {
        label = "";
      }
      return label;
    }    
}
