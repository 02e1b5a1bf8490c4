/*
 * Post-update strategy for domain class containers that contributes no follow-up changes:
 * postUpdateChanges returns null instead of an operations list.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.IDomainClassContainer;

public final class DomainClassContainerPostUpdateStrategy extends AbstractWebMLPostUpdateStrategy<IDomainClassContainer> {

	@Override
	protected RedoUndoOperations postUpdateChanges(
			IDomainClassContainer domainClassContainer, IMFRootElement rootElement) {
		return null;
	}
	
}
