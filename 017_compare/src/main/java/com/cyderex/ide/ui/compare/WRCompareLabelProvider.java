/*
 * Supplies images and texts for WebML elements in the compare views, mostly by delegating to the
 * shared WebMLElementLabelProvider instance.
 */
package com.cyderex.ide.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.compare.IMFCompareLabelProvider;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.ITeamLabelManager;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.graphics.Image;

public final class WRCompareLabelProvider implements
		IMFCompareLabelProvider<IWebMLElement> {

	/**
	 * Protected in a final class, so only code in this package, such as WRCompareManager, can
	 * create one.
	 */
	protected WRCompareLabelProvider() {
		// do nothing
	}

	/**
	 * Each source is tried only if the previous gave null: the custom provider, then the standard
	 * image, then the generic one; null comes back if all three fail.
	 */
	public Image getImage(IWebMLElement element, IProject project) {
		Image img = null;
		WebMLElementLabelProvider.ICustomLabelProvider customLabelProvider = WebMLElementLabelProvider.INSTANCE.getCustomLabelProvider(element);
		if (customLabelProvider != null) {
			img = customLabelProvider.getWebMLElementImage(element, project);
		}
		if (img == null) {
			img = WebMLElementLabelProvider.INSTANCE.getImage(element);
		}
		if (img == null) {
			img = WebMLElementLabelProvider.INSTANCE.getGenericImage(element);
		}
		return img;
	}

	public String getText(IWebMLElement element, IProject project) {
		return WebMLElementLabelProvider.INSTANCE.getText(element, project);
	}

	/**
	 * An element found in the root gives its usual text; otherwise, with a project, a team label
	 * is tried; failing both, the id itself is returned.
	 */
	public String getTextByIdRef(IMFRootElement rootElement, String idRef, IProject project) {
		IMFElement elem = rootElement.getElementById(idRef);
		if (elem != null) {
			return WebMLElementLabelProvider.INSTANCE.getText(elem, project);
		} else if (project != null) {
			ITeamLabelManager.TeamLabel teamLabel = WRUIPlugin.getTeamLabelManager().getTeamLabel(idRef, project);
			if (teamLabel != null) {
				return teamLabel.label;
			}
		}
		return idRef;
	}

	public String getGenericText(Class<? extends IMFElement> publicType) {
		return WebMLElementLabelProvider.getGenericText(publicType);
	}

	public String getIdRefsValueAsText(IMFRootElement rootElem, String value, IProject project) {
		return WebMLElementLabelProvider.getIdRefsValueAsText(rootElem, value, project);
	}

}
