package com.cyderex.commons.mf.ui.editors;

public abstract class AbstractMultiEditorPartListener {
}
