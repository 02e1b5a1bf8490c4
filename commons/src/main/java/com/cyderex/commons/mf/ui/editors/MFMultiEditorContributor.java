package com.cyderex.commons.mf.ui.editors;

public class MFMultiEditorContributor {
}
