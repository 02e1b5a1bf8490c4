/*
 * Update strategy for parameter declarations whose aboutToDelete override has an empty body, so
 * deleting a declaration queues nothing through the updater here.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IParameterDeclaration;

public final class ParameterDeclarationUpdateStrategy extends AbstractWebMLUpdateStrategy<IParameterDeclaration>{

	@Override
	public void aboutToDelete(IParameterDeclaration parameterDeclaration,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo dbgInfo) {
		
	}

}
