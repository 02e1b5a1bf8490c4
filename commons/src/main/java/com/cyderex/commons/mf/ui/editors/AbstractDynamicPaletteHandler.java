package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.List;

/** A dynamic palette handler of one graph editor, with no extra categories by default. */
public abstract class AbstractDynamicPaletteHandler implements IMFDynamicPaletteHandler {

	private final MFGraphEditor editor;

	public AbstractDynamicPaletteHandler(MFGraphEditor editor) {
		this.editor = editor;
	}

	public MFGraphEditor getEditor() {
		return editor;
	}

	public List<DynamicExtraCategoryInfo> getExtraCategories(MFGraphEditor graphEditor) {
		return Collections.emptyList();
	}

	/** The label of a category: its key by default. */
	public String getCategoryLabel(String categoryKey) {
		return categoryKey;
	}
}
