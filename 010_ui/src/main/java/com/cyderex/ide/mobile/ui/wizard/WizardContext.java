/*
 * Holds the state the mobile synchronization wizard shares. The mobile domain model and selected
 * elements are fixed at construction, and the server project and domain model are set together.
 * The synchronization model is replaced by SynchronizationPage each time that page is shown.
 */
package com.cyderex.ide.mobile.ui.wizard;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.mobile.ui.model.MobileSyncModel;
import com.cyderex.ide.model.IDomainModel;

import java.util.Set;

import org.eclipse.core.resources.IProject;

public class WizardContext {

	public final IDomainModel	mobileDomainModel;
	public final Set<IMFElement>	selectedElements;
	private IProject serverProject;
	private IDomainModel		serverDomainModel;

	private MobileSyncModel dialogModel;


	public WizardContext(IDomainModel mobileDomainModel,
			Set<IMFElement> selectedElements) {
		this.mobileDomainModel = mobileDomainModel;
		this.selectedElements = selectedElements;
	}

	public void setSyncModel(MobileSyncModel dialogModel) {
		this.dialogModel = dialogModel;
	}

	public MobileSyncModel getSyncModel() {
		return dialogModel;
	}

	public IProject getServerProject() {
		return serverProject;
	}

	public IDomainModel getServerDomainModel() {
		return serverDomainModel;
	}

	public void setServerDomainModel(IProject serverProject, IDomainModel serverDomainModel) {
		this.serverProject = serverProject;
		this.serverDomainModel = serverDomainModel;
	}

	/**
	 * Clears the sync and server models but keeps the server project, so getServerProject still
	 * returns it.
	 */
	public void reset() {
		dialogModel = null;
		serverDomainModel  = null;
	}

}
