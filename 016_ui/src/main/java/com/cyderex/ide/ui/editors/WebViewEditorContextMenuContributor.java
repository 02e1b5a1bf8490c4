/*
 * Tailors the site-view context menu to the web view. It offers no operations, accepts a component
 * type only when it is enabled for the "WebView" view type under the project nature, and accepts
 * every event type.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;

public final class WebViewEditorContextMenuContributor
		extends AbstractSiteViewEditorContextMenuContributor {

	public WebViewEditorContextMenuContributor(MFGraphEditor graphViewer) {
		super(graphViewer);
	}

	@Override
	public boolean supportOperations() {
		return false;
	}

	@Override
	protected boolean accept(IComponentType operationType) {
		return operationType.isEnabledForViewType("WebView", getProjectNatureId());
	}

	@Override
	protected boolean accept(IEventType eventType) {
		return true;
	}
}
