package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;

/**
 * Combo of the codes a flow may carry. With the code-reference flag the codes are ids of model
 * elements (stored in "codeRef"), otherwise plain codes (stored in "code"); the section reads the
 * flag to choose the attribute it writes.
 */
public class CodePropertyItem extends ComboPropertyItem {

	private boolean codeRefFlag;

	public CodePropertyItem(String attrName, String labelText, int externalEditorsCount) {
		super(attrName, labelText, externalEditorsCount);
	}

	public boolean isCodeRefFlag() {
		return codeRefFlag;
	}

	public void setCodeRefFlag(boolean codeRefFlag) {
		this.codeRefFlag = codeRefFlag;
	}
}
