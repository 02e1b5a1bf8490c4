/*
 * Palette command that adds an abstract page, allowed only under an abstract page container, and
 * runs its drop location through WebMLElementCommandHelper before storing it.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IAbstractPage;
import com.cyderex.ide.model.IAbstractPageContainer;

import org.eclipse.draw2d.geometry.Point;

public final class AddAbstractPageCommand extends
		AbstractAddGenericElementCommand<IAbstractPage> {

	public AddAbstractPageCommand(String modelId) {
		super(IAbstractPage.class, true, true, true, true);
	}

	@Override
	protected void fillNewElement(IAbstractPage element, IMFElement parent,
			IMFElement selectedElement) {
		super.fillNewElement(element, parent, selectedElement);
	}

	@Override
	protected boolean doCanAddTo(IMFElement targetModel) {
		if (!(targetModel instanceof IAbstractPageContainer)) {
			return false;
		}
		return true;
	}


	@Override
	protected void updateLocation(MFElement element, IMFElement parent) {
		Point location = getLocation();
		if (location == null) {
			return;
		}
		WebMLElementCommandHelper.updateLocation(location, element, parent);
		setLocation(location);
	}
}
