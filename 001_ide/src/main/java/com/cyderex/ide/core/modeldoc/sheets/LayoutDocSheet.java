/*
 * Defines an abstract sheet that documents layout model elements under its own sheet kind.
 * Subclasses inherit a fixed header section built for layout pages and supply the remaining
 * sections themselves.
 */
package com.cyderex.ide.core.modeldoc.sheets;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.modeldoc.DocSheetKind;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.sections.HeaderSection;
import com.cyderex.ide.core.modeldoc.sections.LayoutPageHeaderSection;

public abstract class LayoutDocSheet extends AbstractWebMLDocSheet {

	/**
	 * The four strings go straight to the DocSheetKind constructor, and every layout sheet shares
	 * this one instance through the constructor below.
	 */
	public static final DocSheetKind SHEET_KIND = new DocSheetKind("LYSK","Layout_","_LAY_","Layout_"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	
	public LayoutDocSheet(IMFElement model, String id, IModelDocContext modelDocContext) {
		super(model, id, modelDocContext, SHEET_KIND);
	}

	@Override
	protected final HeaderSection createHeaderSection(IMFElement model) {
		return new LayoutPageHeaderSection(model, this, modelDocContext);
	}
}
