/*
 * Navigates from an element that references a port definition to that definition, which it finds
 * by id.
 */
package com.cyderex.ide.ui.actions;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IPortDefinitionReference;

import org.eclipse.ui.IWorkbenchPart;

public final class GoToPortDefinitionAction extends WebMLGoToWebModelElementAction {
	public GoToPortDefinitionAction(IWorkbenchPart part, IPortDefinitionReference<?, ?> referencingElement) {
		super(part, referencingElement);
	}

	/**
	 * Available only for an IPortDefinitionReference whose definition id ref is neither null nor
	 * empty.
	 */
	@Override
	protected boolean isAvailable(IMFElement referencingElement) {
		if (referencingElement instanceof IPortDefinitionReference<?, ?>) {
			final String portDefId = ((IPortDefinitionReference<?, ?>) referencingElement).getDefinitionIdRef();
			if (!Strings.isNullOrEmpty(portDefId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The cast assumes an IPortDefinitionReference. For instance, the id ref "p1" yields
	 * "id('p1')", and a null or empty id ref yields null.
	 */
	@Override
	protected String computeTargetXPath(final IMFElement referencingElement) {
		if (referencingElement == null) {
			return null;
		}
		final String portDefId = ((IPortDefinitionReference<?, ?>) referencingElement).getDefinitionIdRef();
		if (Strings.isNullOrEmpty(portDefId)) {
			return null;
		}
		return "id('" + portDefId + "')";
	}
}
