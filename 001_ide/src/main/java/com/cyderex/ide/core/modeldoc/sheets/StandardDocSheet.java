/*
 * Base for sheets that document their model under the library's standard sheet kind instead of a
 * custom kind.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;

public abstract class StandardDocSheet extends AbstractWebMLDocSheet {
	
	public StandardDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext,ModelDocSheet.STANDARD_SHEET_KIND);
	}

}
