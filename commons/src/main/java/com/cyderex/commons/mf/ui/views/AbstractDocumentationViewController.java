package com.cyderex.commons.mf.ui.views;

import com.cyderex.commons.mf.IMFElement;

/**
 * Base of the documentation view controllers: every model concerns them.
 */
public abstract class AbstractDocumentationViewController implements IDocumentationViewController {

	@Override
	public boolean isAffected(IMFElement model) {
		return model != null;
	}
}
