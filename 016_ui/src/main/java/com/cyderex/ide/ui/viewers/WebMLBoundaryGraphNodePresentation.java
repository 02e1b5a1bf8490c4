/*
 * Graph node presentation for boundary elements that passes the attribute names "gr:x" and "gr:y"
 * to its superclass.
 */
package com.cyderex.ide.ui.viewers;

import com.google.common.base.Preconditions;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFGraphNodeConfig;
import com.cyderex.ide.model.IBoundaryElement;

public final class WebMLBoundaryGraphNodePresentation extends AbstractWebMLGraphNodePresentation {

	public WebMLBoundaryGraphNodePresentation() {
		super("gr:x", "gr:y"); //$NON-NLS-1$ //$NON-NLS-2$
	}

	@Override
	public IMFGraphNodeConfig.GraphModelInfo getGraphModelInfo(IMFElement model, IMFGraphNodeConfig nodeConfig) {
		// Passing any other element kind throws IllegalStateException naming it.
		Preconditions.checkState(model instanceof IBoundaryElement, "Expected boundary element %s", model); //$NON-NLS-1$
		// The same fixed info (0, 0) for every boundary element.
		return new IMFGraphNodeConfig.GraphModelInfo(0, 0);
	}
}
