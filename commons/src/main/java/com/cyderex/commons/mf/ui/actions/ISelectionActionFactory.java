package com.cyderex.commons.mf.ui.actions;

import java.util.List;

import org.eclipse.gef.ui.actions.SelectionAction;

import com.cyderex.commons.mf.ui.editors.MFGraphEditor;

/** Makes a family of selection actions (e.g. one per component type) for a graph editor. */
public interface ISelectionActionFactory {

	List<SelectionAction> createActions(MFGraphEditor part);
}
