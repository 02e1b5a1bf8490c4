/*
 * Before a domain class container is deleted, registers its package list and then its domain class
 * list with the updater, tagging both with this strategy's class and the given debug info.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IDomainClassContainer;

public final class DomainClassContainerUpdateStrategy extends AbstractWebMLUpdateStrategy<IDomainClassContainer> {

	@Override
	public void aboutToDelete(IDomainClassContainer domainClassContainer, MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
		updater.prepareToDelete(domainClassContainer.getPackageList(), getClass(), debugInfo);
		updater.prepareToDelete(domainClassContainer.getDomainClassList(), getClass(), debugInfo);
	}

}
