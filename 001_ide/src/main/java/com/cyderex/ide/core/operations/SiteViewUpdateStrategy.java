/*
 * Update strategy for site views that ignores attribute changes and additions and acts only before
 * a delete. There it clears the parent's home reference when needed and queues a post-update of
 * every element whose component properties are typed as site views.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.MFUpdater;
import com.cyderex.commons.mf.operations.MFUpdater.MFUpdaterDebugInfo;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebModel;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentProperty;

import java.util.List;

public final class SiteViewUpdateStrategy extends AbstractInteractionElementUpdateStrategy<ISiteView> {

	@Override
	void doAboutToSetAttribute(ISiteView whElem, String attributeName, String value,
			MFUpdater mfUpdater, MFUpdaterDebugInfo debugInfo) {
		// nothing to check here
	}

	@Override
	void doAdded(ISiteView siteViewElem, MFUpdater updater, MFUpdaterDebugInfo debugInfo) {
		// nothing to do here
	}

	@Override
	void doAboutToDelete(ISiteView whElem, MFUpdater mfUpdater,
			MFUpdaterDebugInfo debugInfo) {
		final IMFRootElement rootElement = mfUpdater.getRootElement();
		IWebModel webElem = (IWebModel) whElem.getParentElement();
		// The parent's homeSiteView attribute is set to null only when the deleted site view is
		// the home one. A site view without a parent skips this step.
		if (webElem != null && whElem.isHomeSiteView()) {
			mfUpdater.prepareToSetAttribute(webElem, "homeSiteView", null, getClass(), debugInfo);
		}
		for (String qName : UnitsPlugin.getPropertyHolderQualifiedNamesByType(IComponentProperty.Type.SITE_VIEW)) {
			// Every element of each holder kind is copied into a fresh list and queued for
			// post-update, whether or not it actually refers to the deleted site view.
			List<IMFElement> holders = new java.util.ArrayList<IMFElement>(rootElement.<IMFElement>getElementsByQualifiedName(qName));
			mfUpdater.prepareToPostUpdate(holders, getClass(), debugInfo);
		}
	}

}
