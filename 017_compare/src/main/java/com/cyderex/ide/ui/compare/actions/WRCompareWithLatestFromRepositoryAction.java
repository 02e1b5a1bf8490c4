/*
 * Compares the file of one selected model element with the latest repository version, extending a
 * synchronize action and then focusing the compare view on that element. When computeResource is
 * called, it records the element's id in a static listener that is registered once with the
 * compare plugin's structure diff listeners. preDiff copies that id into finalElementId. postDiff,
 * on the tree's display thread, finds the diff nodes with that id, clears the id, then selects and
 * opens those nodes. All instances share one listener, so the most recent enablement check decides
 * which element is focused.
 */
package com.cyderex.ide.ui.compare.actions;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.compare.DiffNodeList;
import com.cyderex.commons.mf.ui.compare.MFComparePlugin;
import com.cyderex.commons.mf.ui.compare.MFStructureDiffViewer;
import com.cyderex.ide.ui.actions.WRSynchronizeWithRepositoryAction;
import com.cyderex.ide.ui.compare.WRComparePlugin;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPart;

public class WRCompareWithLatestFromRepositoryAction extends
        WRSynchronizeWithRepositoryAction {
    /**
     * One listener for every instance of the action. The static initializer adds it when the class
     * is first loaded.
     */
    private static final WRStructureDiffListenerClass LISTENER = new WRStructureDiffListenerClass();
    
    static {
        MFComparePlugin.getDefault().addWRStructureDiffListener(LISTENER); 
    }
    public WRCompareWithLatestFromRepositoryAction(IWorkbenchPart part) {
        super(part);
        setText("Compare with Latest from Repository");
        setToolTipText(getText());
    }
    
    @Override
    protected boolean calculateEnabled() {
        // The pending id is cleared before the parent check, so only an id recorded during this
        // check can survive, and a failed check clears it again.
        LISTENER.setSelectedElementId(null);
        boolean b = super.calculateEnabled();
        if (b == false) {
            LISTENER.setSelectedElementId(null);
        }
        return b;
    }
    
    protected Set<IResource> computeResource(List<IMFElement> selectedElements, IProject project) {
        Set<IResource> resources = new HashSet<IResource>();
        // Only a selection of exactly one element yields a file; zero or several give an empty
        // set.
        if (project != null && selectedElements != null && selectedElements.size() == 1) {
            IMFElement element = selectedElements.get(0);
            String elementId = element.valueOf("@id");
            IFile file = MFPlugin.getDefault().getFileByMainElement(element, false);
            if (file != null && file.exists()) {
                // The id is recorded only when the file exists, so an element without a file never
                // becomes the focus target.
                LISTENER.setSelectedElementId(elementId);
                resources.add(file);
            }            
        }
        return resources;
    }
    
    // Selects and opens the diff node of the compared element once the structure diff is done
    final static class WRStructureDiffListenerClass implements
            MFStructureDiffViewer.MFStructureDiffListener {
        private String selectedElementId;
        /**
         * Snapshot taken in preDiff, so a later enablement check cannot change the element that a
         * running diff focuses.
         */
        String finalElementId;

        private WRStructureDiffListenerClass() {
        }

        @Override
        public void preDiff(MFStructureDiffViewer viewer,
                IProgressMonitor monitor) {
            finalElementId = selectedElementId;
        }

        public void setSelectedElementId(String selectedElementId) {
            this.selectedElementId = selectedElementId;
        }
        
        @Override
        public void postDiff(final MFStructureDiffViewer viewer,
                IProgressMonitor monitor) {
            try {
                final Tree tree = viewer.getTree();
                if (tree == null || tree.isDisposed()) {
                    return;
                }
                // syncExec runs the lookup on the tree's display thread and blocks until it is
                // done. Disposal is checked again inside because the tree may close meanwhile.
                tree.getDisplay().syncExec(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A null or blank id, for example from an element without an id
                            // attribute, skips selection.
                            if (StringUtils.isBlank(finalElementId) || tree == null || tree.isDisposed()) {
                                return;
                            }
                            DiffNodeList diffNodeList = viewer.getDiffNodesById(Collections.singleton(finalElementId), DiffNodeList.PredicateType.INCLUDE_ALL_NODES);
                            // Cleared once it is used, so a postDiff without a fresh preDiff does
                            // not reselect the same element.
                            finalElementId = null;
                            if (diffNodeList == null || diffNodeList.isEmpty()) {
                                return;
                            }
                            // All diff nodes that match the id are selected and opened together.
                            viewer.selectAndOpen(diffNodeList.asArray(), true, false);
                        } catch (Throwable e) {
                            Logs.logError(e, WRComparePlugin.getDefault().getBundle());
                        }
                    }
                });
            } catch (Throwable e) {
                Logs.logError(e, WRComparePlugin.getDefault().getBundle());
            }          
        }
        
    }
}
