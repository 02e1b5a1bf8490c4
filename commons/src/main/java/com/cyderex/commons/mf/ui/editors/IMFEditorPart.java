package com.cyderex.commons.mf.ui.editors;

import org.eclipse.ui.IEditorPart;

/** An editor of a model file of the framework. */
public interface IMFEditorPart extends IEditorPart {
}
