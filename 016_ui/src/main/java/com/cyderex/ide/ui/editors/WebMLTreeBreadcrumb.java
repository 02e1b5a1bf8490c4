/*
 * Tree breadcrumb for the WebML graph editor, labelled by the shared WebML label provider. A
 * generic module definition becomes the editor input directly, and other targets are resolved by
 * the base class.
 */
package com.cyderex.ide.ui.editors;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.AbstractTreeBreadcrumb;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

public class WebMLTreeBreadcrumb extends AbstractTreeBreadcrumb{

	public WebMLTreeBreadcrumb(MFGraphEditor graphEditor) {
		super(graphEditor, WebMLElementLabelProvider.INSTANCE);
	}
	
	@Override
	protected IMFElement computeNewGraphEditorInputElement(IMFElement after) {
		if(after instanceof IGenericModuleDefinition){
			return after;
		} else {
			return super.computeNewGraphEditorInputElement(after);
		}
	}
	@Override
	protected boolean canHaveChildren(IMFElement element) {
		// Any module definition container can have children, and instanceof returns false for
		// null.
		return element instanceof IModuleDefinitionContainer;
	}

}
