/*
 * Post-update hook for site views that returns null for every site view and root, producing no
 * RedoUndoOperations object.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.ide.model.ISiteView;

public final class SiteViewPostUpdateStrategy extends AbstractWebModelElementPostUpdateStrategy<ISiteView> {

	@Override
	RedoUndoOperations postUpdate(ISiteView siteViewElem, IMFRootElement rootElem) {
		return null;
	}

}
