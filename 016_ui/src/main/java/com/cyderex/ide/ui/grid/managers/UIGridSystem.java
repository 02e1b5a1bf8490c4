/*
 * Gives the UI side of the model layout system registered as "grid". It provides a column width
 * for each column count, a fixed row height, a view page configuration, a conversion command, and
 * a property-section filter chosen by the project's mobile nature. The width table is built once
 * in the constructor and never changes.
 */
package com.cyderex.ide.ui.grid.managers;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.ide.core.grid.managers.GridSystem;
import com.cyderex.ide.model.IGenericPanelLike;
import com.cyderex.ide.ui.grid.grsys.commands.FixLayoutManagerCommand;
import com.cyderex.ide.ui.grid.grsys.views.GrSysViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.AbstractViewPageConfiguration;
import com.cyderex.ide.ui.grid.views.LayoutViewerEditorPart;
import com.cyderex.ide.ui.properties.CellGrSysLayoutMobilePropertySection;
import com.cyderex.ide.ui.properties.CellGrSysLayoutWebPropertySection;
import com.cyderex.ide.ui.properties.GridGrSysLayoutMobilePropertySection;
import com.cyderex.ide.ui.properties.GridGrSysLayoutWebPropertySection;

import java.util.Collections;
import java.util.Map;

import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;

/**
 * {@link IUILayoutSystem} for the {@link GridSystem model grid system}
 *
 */
public final class UIGridSystem extends AbstractUILayoutSystem<GridSystem> {

	/**
	 * Width for each known column count, sized so that every count spans the same total width as
	 * the default count.
	 */
	private final Map<GridSystem.ColumnCount, Integer> widthMap;

	public static final int DEFAULT_COLUMN_WIDTH = 40;
	public static final int DEFAULT_ROW_HEIGHT = 40;

	@SuppressWarnings("squid:S1192")
	UIGridSystem() {
		super("grid");
		final Map<GridSystem.ColumnCount, Integer> theMap = Maps.newHashMap();
		// The total width is the default column width times the default count, and each count's
		// width is that total divided by its count, truncated. For example, with a default count
		// of 12 the total is 480, so a count of 12 gives 40 and a count of 5 gives 96.
		final int cellsWidth =
				DEFAULT_COLUMN_WIDTH * GridSystem.ColumnCount.DEFAULT.count;
		for (final GridSystem.ColumnCount cc : GridSystem.ColumnCount
				.getAllColumnCountSet()) {
			theMap.put(cc, cellsWidth / cc.count);
		}
		widthMap = Collections.unmodifiableMap(theMap);
	}

	@Override
	public final int getColumnWidth(GridSystem.ColumnCount columnCount) {
		final Integer res = widthMap.get(columnCount);
		// A null count, or one missing from getAllColumnCountSet, has no entry and fails here
		// instead of being unboxed from null.
		if (res == null) {
			throw new IllegalStateException("Invalid column count:"
					+ columnCount);
		}
		return res;
	}

	@Override
	public final int getRowHeight() {
		return DEFAULT_ROW_HEIGHT;
	}

	@Override
	public AbstractViewPageConfiguration<GridSystem> createViewPageConfiguration(LayoutViewerEditorPart layoutViewerEditorPart, MFGraphEditor graphEditor) {
		return new GrSysViewPageConfiguration(layoutViewerEditorPart, graphEditor);
	}

	@Override
	public final Command convert(IGenericPanelLike page,
			boolean canBeAutomaticallyConveted) {
		Preconditions.checkNotNull(page);
		// The command is executed at once with false, and what execute returns is handed back
		// rather than the command object.
		return new FixLayoutManagerCommand(getLayoutSystem(), page,
				canBeAutomaticallyConveted).execute(false);
	}

	@Override
	public final boolean acceptPropertySection(IMFElement model, ISection section) {
		final IProject project =
				MFPlugin.getDefault().getFile(model.getRootElement())
						.getProject();
		// Mobile projects accept only the mobile grid and cell sections, and all other projects
		// accept only the web ones; any other section is rejected.
		if (ProjectNatures.hasNature(project, "com.cyderex.ide.MobileNature")) {
			if (section instanceof GridGrSysLayoutMobilePropertySection) {
				return true;
			}
			if (section instanceof CellGrSysLayoutMobilePropertySection) {
				return true;
			}
		} else {
			if (section instanceof GridGrSysLayoutWebPropertySection) {
				return true;
			}
			if (section instanceof CellGrSysLayoutWebPropertySection) {
				return true;
			}
		}
		return false;
	}

}
