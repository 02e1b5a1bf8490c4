package com.cyderex.commons.mf.ui.viewers;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/**
 * The context menu contributor of a graph editor's own menu; the actions of a group are in
 * insertion order unless a category provider is built for it.
 */
public abstract class AbstractMFContextMenuContributor extends AbstractContextMenuContributor {

	protected AbstractMFContextMenuContributor(MFGraphEditor graphEditor) {
		super(graphEditor);
	}

	@Override
	protected ICategoryProvider buildCategoryProvider(String group) {
		return null;
	}
}
