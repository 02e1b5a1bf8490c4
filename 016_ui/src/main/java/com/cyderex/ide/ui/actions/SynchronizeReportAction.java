/*
 * Synchronizes the report of the page given through setPage, using a ReportHelper bound to the
 * active shell, for graph editors whose project qualifies.
 */
package com.cyderex.ide.ui.actions;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.mf.ui.actions.LazySelectionAction;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.ide.model.IPage;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.reports.ReportHelper;

import org.eclipse.core.resources.IProject;

public class SynchronizeReportAction extends LazySelectionAction {

	/**
	 * Null until setPage is called; run passes it to ReportHelper as it stands.
	 */
	private IPage page;
	
	public SynchronizeReportAction(MFGraphEditor graphEditor) {
		super(graphEditor);
		setId(getClass().getName());
		setText("Synchronize Report");
		setDescription("Synchronize Report");
		setImageDescriptor(WebMLImages.SYNC_REPORT.getDescriptor());
	}

	@Override
	protected final boolean calculateEnabled() {
		MFGraphEditor mfGraphEditor = (MFGraphEditor) getWorkbenchPart();
		MFMultiEditor multiEditor = mfGraphEditor.getMultiEditor();
		// Enabled only when the model file's project has neither the web nor the mobile nature;
		// e.g. a project with the mobile nature disables it.
		IProject p = multiEditor.getModelFile().getProject();
		if (ProjectNatures.hasNature(p, "com.cyderex.ide.WebNature")) {
			return false;
		}
		if (ProjectNatures.hasNature(p, "com.cyderex.ide.MobileNature")) {
			return false;
		}
		return true;
	}

	public void setPage(IPage page) {
		this.page = page;
	}
	
	@Override
	public void run() {
		ReportHelper helper = new ReportHelper(page, Workbenches.getActiveShell());
		helper.synchronizePageReport();
	}
	

}
