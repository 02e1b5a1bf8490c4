/*
 * Workspace-modifying operation that reconnects a main project to a chosen project in place of a
 * missing sub-project. It takes the main and missing projects from the fix reference and the
 * nature id from the candidate list.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.actions.WorkspaceModifyOperationExecutor;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;

class ReconnectSubProjectExecutor extends WorkspaceModifyOperationExecutor {

	final ProjectEditorEnterpriseStructurePart._FixSubProjectReference reference;

	private final IProject chosenProject;

	private final ProjectEditorEnterpriseStructurePart.CandidateProjects candidateProjectsInfo;

	ReconnectSubProjectExecutor(ProjectEditorEnterpriseStructurePart._FixSubProjectReference reference,
			IProject chosenProject, ProjectEditorEnterpriseStructurePart.CandidateProjects candidateProjectsInfo) {
		this.reference = reference;
		this.chosenProject = chosenProject;
		this.candidateProjectsInfo = candidateProjectsInfo;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws Throwable {
		ProjectEditorEnterpriseStructurePart.reconnectSubProject(reference.fInput.mainProject, reference.fMissingProject, this.chosenProject,
				this.candidateProjectsInfo.natureId);
	}

	@Override
	protected void handleException(Throwable t) {
		// The failure is rethrown wrapped, with a message naming the chosen, main and missing
		// projects so the log shows which reconnection failed.
		throw new RuntimeException("Cannot reconnect " + chosenProject.getName() + " to " + reference.fInput.mainProject.getName() + " replacing " + reference.fMissingProject.getName(),
				t);
	}

}
