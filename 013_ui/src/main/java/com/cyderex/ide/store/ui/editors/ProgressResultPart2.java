package com.cyderex.ide.store.ui.editors;

import com.cyderex.commons.eclipse.ui.dialogs.ProgressResultPart;

import org.eclipse.swt.widgets.Composite;

/**
 * The search page's progress line: the framework's progress/result part, shown while the catalogue
 * loads and when loading fails.
 */
final class ProgressResultPart2 extends ProgressResultPart {

	ProgressResultPart2(Composite parent, boolean cancelable) {
		super(parent, cancelable);
	}
}
