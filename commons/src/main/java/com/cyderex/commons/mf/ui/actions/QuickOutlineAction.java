package com.cyderex.commons.mf.ui.actions;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/** The quick outline of a graph editor (a filtered tree of the model in a popup). */
public class QuickOutlineAction {

	/** Gives the tree configuration of a type in the quick outline of an editor. */
	public interface IMFTreeNodeConfigProvider {

		IMFTreeNodeConfig<? extends IMFElement> get(Class<? extends IMFElement> publicType, MFGraphEditor graphEditor);
	}
}
