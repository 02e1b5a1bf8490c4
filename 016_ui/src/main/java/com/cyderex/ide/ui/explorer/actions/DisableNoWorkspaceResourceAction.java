/*
 * Sets a per-style-project preference flag from the explorer. setSelection checks a single
 * selected style project, decides whether the action applies and stores a preference key. run
 * writes the flag under that key and refreshes the explorer tree. Each instance only disables or
 * only enables, fixed at construction, and stays registered as a workspace listener until dispose
 * is called.
 */
package com.cyderex.ide.ui.explorer.actions;

import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.dialogs.ExceptionDialog;
import com.cyderex.commons.mf.ui.explorer.views.MFExplorerView;
import com.cyderex.ide.styles.core.IStyleProject;

import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Shell;

public class DisableNoWorkspaceResourceAction extends Action implements IResourceChangeListener {

	private final MFExplorerView explorerView;
	/**
	 * True for a Disable action and false for Enable. It is also the value written to the
	 * preference and the availability a project must have for the action to apply.
	 */
	private final boolean disableFlag;

	/**
	 * Preference key computed by setSelection; null means the action does not apply.
	 */
	private String key;

	/**
	 * Instantiates a new disable available action.
	 * 
	 * @param wrExplorerView the wr explorer view
	 */
	public DisableNoWorkspaceResourceAction(MFExplorerView wrExplorerView, boolean disableFlag) {
        super(disableFlag ? "Disable" : "Enable");
        this.explorerView = wrExplorerView;
        this.disableFlag = disableFlag;
        ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
	}


	/**
	 * Sets the selection.
	 * 
	 * @param selection the new selection
	 */
	public void setSelection(IStructuredSelection selection) {
	    
	    setEnabled(false);
		IStyleProject srcStyleProject = null;
		if (selection != null && selection.size() == 1) {
			Object obj = selection.getFirstElement();
			if (obj instanceof IStyleProject) {
				srcStyleProject = (IStyleProject) obj;
			}
		}
		
		if(srcStyleProject != null){
		    if(srcStyleProject.isWorkspaceProject()){
		        srcStyleProject = null;
		    }else{
		        // Keeps the project only when its availability equals the flag: a Disable action
		        // needs an available project, and an Enable action needs an unavailable one.
		        if(!(srcStyleProject.isAvailable(null) == disableFlag)){
		            srcStyleProject = null;
		        }
		    }
		}
		
		key = null;
		if (srcStyleProject != null && !srcStyleProject.isDefault()) {
		    key = new StringBuilder("MODELING_DISABLE_DEFAULT_STYLE.").append(srcStyleProject.getName()).toString();
		}
        setEnabled(key != null);
	}


	@Override
	public void run() {
	    if(key == null)
	        return;
	    try{
	        doRun();
	    }finally{
	        // Clearing the key means a second run does nothing until setSelection is called again.
	        key = null;
	    }
	}

	private void doRun() {
		Shell shell = this.explorerView.getSite().getShell();
		try {
		    MFUIPlugin.getDefault().getPreferenceStore().setValue(key, disableFlag);
			TreeViewer viewer = this.explorerView.getViewer();
			viewer.refresh(viewer.getInput());
		} catch (Throwable e) {
			ExceptionDialog.openException(shell, getText() + " Error", "Unable to " + getText().toLowerCase() + " style project", e);
		}

	}


	public void resourceChanged(IResourceChangeEvent event) {
	}

	/**
	 * Dispose.
	 */
	public void dispose() {
		ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}

}
