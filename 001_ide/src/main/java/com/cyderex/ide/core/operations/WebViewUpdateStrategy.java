/*
 * Update strategy for web views that acts only on deletion. When the deleted view is its parent
 * web model's home view, it schedules setting the model's homeWebView attribute to null. Attribute
 * changes and additions do nothing.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.model.IWebView;

public final class WebViewUpdateStrategy extends
		AbstractInteractionElementUpdateStrategy<IWebView> {

	@Override
	void doAboutToSetAttribute(IWebView view, String name, String newValue,
			MFUpdater updater, MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

	@Override
	void doAboutToDelete(IWebView view, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {

		updater.getRootElement();

		// The cast assumes the parent is a web model. A view with no parent is skipped.
		IWebModel model = (IWebModel) view.getParentElement();
		if (model != null) {
			if (view.isHomeWebView()) {
				updater.prepareToSetAttribute(model,
						"homeWebView", null, this.getClass(),
						debugInfo);
			}
		}

	}

	@Override
	void doAdded(IWebView elem, MFUpdater updater,
			MFUpdater.MFUpdaterDebugInfo debugInfo) {
	}

}
