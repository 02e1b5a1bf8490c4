package com.cyderex.commons.mf.ui.editors;

import org.eclipse.swt.graphics.Image;

/** An editor whose title image follows the problems of its file. */
public interface IUpdatableTitleEditor {

	void updatedTitleImage(Image image);
}
