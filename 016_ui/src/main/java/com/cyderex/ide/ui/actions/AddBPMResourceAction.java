/*
 * Adds a BPM resource to the selected model by handing the work to an action that a UI contributor
 * supplies, so this class only holds and drives that wrapped action. calculateEnabled looks up the
 * wrapped action through retrieveWrappingAction, passes it the current selection and reports its
 * enabled state. run then asks that same cached action for a command, binds the command to the
 * graph editor and executes it on the part's command stack, so run depends on calculateEnabled
 * having filled the cache first. Failures are logged to the plugin bundle instead of being thrown.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.commands.AbstractMFCommand;
import com.cyderex.commons.mf.ui.contributors.IMFGenericUIContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.enterprise.EnterpriseUI;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.swt.widgets.Event;
import org.eclipse.ui.IWorkbenchPart;

public final class AddBPMResourceAction extends LazySelectionAction {
	
	/**
	 * Contributors expose this through getAdapter; a provider may return null for a part and
	 * project it does not handle, and the lookup then moves on to the next contributor.
	 */
	public static interface AddBPMResoueceActionProvider{
		public AbstractWrappingAction getAction(IWorkbenchPart part,IWebProject project);
	}

	/**
	 * Base for wrapped actions, which only decide enablement and build a command; the outer action
	 * executes that command, so running a wrapped action directly just logs an error.
	 */
	public static abstract class AbstractWrappingAction extends LazySelectionAction{

		public AbstractWrappingAction(IWorkbenchPart workbenchPart) {
			super(workbenchPart);
		}

		/**
		 * A null command makes the outer run return without executing anything.
		 */
		public abstract AbstractMFCommand getCommand(ISelection selection);
		
		@Override
		public final void run() {	
			Logs.logError(new StringBuilder().append(getClass().getSimpleName()).append(" cannot be executed stand alone").toString(), WRUIPlugin
					.getDefault().getBundle());
		}
		
		@Override
		public final void runWithEvent(Event event) {
			// Declared final so subclasses cannot change event handling; it only delegates to the
			// superclass.
			super.runWithEvent(event);
		}
	}
	
	
	/**
	 * Wrapped action found by the most recent enablement check and read by run; null when the
	 * selection is excluded or no contributor supplies one.
	 */
	private AbstractWrappingAction wrappingAction;

	public AddBPMResourceAction(IWorkbenchPart workbenchPart) {
		super(workbenchPart);
		setText("Add BPM Resource"); 
		setDescription(getText());
		setImageDescriptor(WebMLImages.BPM_RESOURCE.getDescriptor());
	}
	
	@Override
	public void dispose() {
		try{
			// Guarded so a failure while disposing the wrapped action is logged and super.dispose
			// still runs.
			if (wrappingAction != null) wrappingAction.dispose();
		} catch (Throwable exception) {      
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		super.dispose();
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.actions.LazySelectionAction#calculateEnabled()
	 */
	protected final boolean calculateEnabled() {	
		try{
			// Looked up again on every check so the cached action always follows the current
			// selection.
			wrappingAction = retrieveWrappingAction(); 
			if (wrappingAction == null) return false;
			// The selection is passed on before isEnabled is asked, because the wrapped action
			// judges enablement against it.
			wrappingAction.setSelection(getSelection());
			return wrappingAction.isEnabled();
		} catch (Throwable exception) {      
			// Any exception, including a failed cast during lookup, leaves the action disabled.
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}
		return false;
	}

	private AbstractWrappingAction retrieveWrappingAction() {
		IMFElement selectedElement = SelectionHelper.getModelElement(getSelection(), true);
		if (selectedElement == null)
			return null;
		// The root element is cast to IWebProject; a different root throws here and is caught by
		// calculateEnabled.
		IWebProject webProject = (IWebProject) selectedElement.getRootElement();		
		IFile modelFile = MFPlugin.getDefault().getFile(webProject);
		// project stays null when the model has no backing file.
		IProject project = modelFile != null ? modelFile.getProject() : null;
		// Mobile projects never get this action.
		if(ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature"))
			return null;
		if(!EnterpriseUI.getDefault().calculateEnabledAction(getClass(), selectedElement))
			return null;
		// Contributors are asked in the order getMFUIContributorsByType returns them, and the
		// first non-null action wins.
		for(IMFGenericUIContributor contributor : MFUIPlugin.getMFUIContributorsByType(IMFGenericUIContributor.class)){
			AddBPMResoueceActionProvider addBPMActionProvider = contributor.getAdapter(AddBPMResoueceActionProvider.class);
			if(addBPMActionProvider != null){
				AbstractWrappingAction action = addBPMActionProvider.getAction(getWorkbenchPart(), webProject);
				if (action != null)return action; 
			}
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see com.cyderex.commons.mf.ui.actions.AbstractActionDelegate#run()
	 */
	public void run() {		
		try{
			// Fails with an exception, logged below, when calculateEnabled has not set a wrapped
			// action.
			Preconditions.checkNotNull(wrappingAction);
			AbstractMFCommand cmd = wrappingAction.getCommand(getSelection());
			if (cmd == null) return;
			// The cast assumes the part is an MFGraphEditor; any other part raises an exception
			// that is logged.
			cmd.setEditor((MFGraphEditor) getWorkbenchPart());
			getWorkbenchPart().getAdapter(CommandStack.class).execute(cmd);
		} catch (Throwable exception) {      
			Logs.logError(exception, exception.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
		}		
	}	
}
