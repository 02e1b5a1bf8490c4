/*
 * Update strategy for jobs that acts only when a job is about to be deleted; attribute changes and
 * additions do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IJob;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

public final class JobUpdateStrategy extends AbstractInteractionElementUpdateStrategy<IJob> {

	@Override
	void doAboutToDelete(IJob element, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {
		IMFRootElement rootElement = updater.getRootElement();
		// The job being deleted is never inspected. For each qualified name that UnitsPlugin lists
		// as holding JOB-typed component properties, every element of that name in the root is
		// queued for post-update, so all such holders are queued, not only those tied to this job.
		for (String tagName : UnitsPlugin
				.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.JOB)) {
			updater.prepareToPostUpdate(
					rootElement.getElementsByQualifiedName(tagName), getClass(),
					mFUpdaterDebugInfo);
		}
	}

	@Override
	void doAboutToSetAttribute(IJob element, String name, String value,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {		
	}

	@Override
	void doAdded(IJob element, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo mFUpdaterDebugInfo) {
	}

}
