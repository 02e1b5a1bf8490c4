package com.cyderex.ide.ui.grid.managers;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.core.grid.managers.ILayoutSystem;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;

import org.eclipse.gef.commands.Command;

/**
 * The abstraction of a {@code UI} related {@link ILayoutSystem}
 *
 * @param <LS> The {@link ILayoutSystem} type
 *
 */
@SuppressWarnings("squid:UndocumentedApi")
public interface IUILayoutSystem<LS extends ILayoutSystem> {

	/**
	 * Layout System
	 *
	 * @return The layout system we are interacting with through this UI part
	 */
	LS getLayoutSystem();

	/**
	 * Command that converts the layout system of the passed {@code page}
	 */
	Command convert(IGenericPanelLike page,
			boolean canBeAutomaticallyConveted);

	/**
	 * Method used to accept valid property sections
	 *
	 * @param model the model the section is run against
	 * @return {@code true} if the section should be accepted, {@code false} otherwise
	 */
	boolean acceptPropertySection(IMFElement model, ISection section);

	/**
	 * Grid column width
	 */
	int getColumnWidth(GridSystem.ColumnCount columnCount);

	/**
	 * Row height
	 */
	int getRowHeight();

	/**
	 * Returns the {@link AbstractViewPageConfiguration} for this sub system.
	 *
	 * @param graphEditor
	 *            passed on to the {@link AbstractViewPageConfiguration} constructor.
	 */
	AbstractViewPageConfiguration<LS> createViewPageConfiguration(
			LayoutViewerEditorPart parentPart, MFGraphEditor graphEditor);

}
