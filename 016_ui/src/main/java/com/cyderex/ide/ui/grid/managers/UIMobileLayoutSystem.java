/*
 * Gives the UI side of the model layout system registered as "mobile". It uses a 40 by 40 cell for
 * any column count, a mobile view page configuration, and only the web grid and cell property
 * sections, while conversion into it is not supported.
 */
package com.cyderex.ide.ui.grid.managers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.MobileLayoutSystem;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.grid.mobile.views.MobileViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.properties.CellLayoutWebPropertySection;
import com.cyderex.ide.ui.properties.GridLayoutWebPropertySection;

import org.eclipse.gef.commands.Command;

final class UIMobileLayoutSystem
		extends
			AbstractUILayoutSystem<MobileLayoutSystem> {

	UIMobileLayoutSystem() {
		// The base constructor looks this name up in the model layout manager and fails its null
		// check if nothing is registered under it.
		super("mobile");
	}

	@Override
	public Command convert(IGenericPanelLike page,
			boolean canBeAutomaticallyConveted) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean acceptPropertySection(IMFElement model, ISection section) {
		// The model is ignored, so these sections are accepted whatever the project's nature.
		if (section instanceof GridLayoutWebPropertySection) {
			return true;
		}
		if (section instanceof CellLayoutWebPropertySection) {
			return true;
		}
		return false;
	}

	@Override
	public int getColumnWidth(GridSystem.ColumnCount columnCount) {
		return 40;
	}

	@Override
	public int getRowHeight() {
		return 40;
	}

	@Override
	public AbstractViewPageConfiguration<MobileLayoutSystem> createViewPageConfiguration(LayoutViewerEditorPart layoutViewerEditorPart, MFGraphEditor graphEditor) {
		return new MobileViewPageConfiguration(layoutViewerEditorPart, graphEditor);
	}

}
