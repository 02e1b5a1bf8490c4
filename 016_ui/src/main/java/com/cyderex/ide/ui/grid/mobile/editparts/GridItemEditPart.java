/*
 * Base class for the mobile grid view's graphical edit parts; generics fix the figure and model
 * types, and the class adds shared checks. The factory must call setConfiguration before setModel,
 * and once a model is set it cannot be replaced. Grid helpers are found by walking up the parents,
 * and the root part is found through the viewer's root contents. Connections are not supported,
 * since every anchor is null.
 */
package com.cyderex.ide.ui.grid.mobile.editparts;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.ide.core.grid.GridHelper;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.grid.mobile.views.MobileViewPageConfiguration;

import java.util.List;

import org.eclipse.draw2d.ConnectionAnchor;
import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.Label;
import org.eclipse.draw2d.MarginBorder;
import org.eclipse.draw2d.geometry.Dimension;
import org.eclipse.gef.ConnectionEditPart;
import org.eclipse.gef.NodeEditPart;
import org.eclipse.gef.Request;
import org.eclipse.gef.RootEditPart;
import org.eclipse.gef.commands.Command;
import org.eclipse.gef.editparts.AbstractGraphicalEditPart;

public abstract class GridItemEditPart<M, F extends IFigure>
extends AbstractGraphicalEditPart
implements NodeEditPart, GridHelper.GridHelperProvider
{

	@Override
	protected final F createFigure()
	{
		// This is final so every subclass builds its figure through doCreateFigure, which returns
		// the typed figure that getFigure casts back to F.
		return doCreateFigure();
	}
	abstract F doCreateFigure();

	private MobileViewPageConfiguration configuration;
	
	final void setConfiguration(MobileViewPageConfiguration configuration)
	{
		this.configuration = configuration;
		// Throws NullPointerException when given null, and setModel depends on this having run
		// first.
		Preconditions.checkNotNull(getConfiguration());
	}
	public final MobileViewPageConfiguration getConfiguration()
	{
		return configuration;
	}
	
	@SuppressWarnings("unchecked")
	public final GridRootEditPart getGridRootEditPart()
	{
		if (getParent() == null)
			return null;
		RootEditPart rootEditPart = getRoot();
		if (rootEditPart == null)
			return null;
		// Throws ClassCastException if the viewer's contents part is not a GridRootEditPart.
		return (GridRootEditPart)rootEditPart.getContents();
	}
	@SuppressWarnings("unchecked")
	@Override
	public final F getFigure()
	{
		return (F)super.getFigure();
	}
	// may be null
	public Dimension getCornerDimension()
	{
		return null;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public final M getModel()
	{
		return (M)super.getModel();
	}
	@Override
	public void setModel(Object model)
	{
		Preconditions.checkNotNull(getConfiguration());
		// Setting the same instance again only logs a warning and returns, while a different
		// instance throws IllegalStateException.
		if (getModel() != null) {
			Preconditions.checkState(
					getModel() == model,
					"Cannot change the model of "+getClass().getSimpleName());
			/* Already initialized.
			 */
			Logs.logWarning("", WRUIPlugin.getDefault().getBundle());
			return;
		}
		super.setModel(model);
	}
	@SuppressWarnings("unchecked")
	@Override
	public final MFScrollingGraphicalViewer getViewer()
	{
		return (MFScrollingGraphicalViewer)super.getViewer();
	}
	protected abstract List<?> getModelChildren();
	
	@Override
	public GridHelper getGridHelper()
	{
		// Delegates up through GridItemEditPart parents until one of them overrides this method
		// with its own helper. It returns null at the first parent that is not a grid part, or
		// when there is no parent.
		if (getParent() instanceof GridItemEditPart<?, ?>)
			return ((GridItemEditPart<?, ?>)getParent()).getGridHelper();
		return null;
	}

	/*
	 * utility methods
	 */
	public static final IFigure createLabelToolTipFigure(String text)
	{
		// Null text gives an empty label, and the 3-pixel margin pads the tooltip.
		Label label = new Label(Strings.nullToEmpty(text));
		label.setBorder(new MarginBorder(3));
		return label;
	}

	/*
	 * draw2d / GEF methods
	 */
	@Override
	public final Command getCommand(Request request)
	{
		try {
			// Any failure while building a command is logged and turned into null, which GEF
			// treats as a request that cannot be executed.
			return super.getCommand(request);
		} catch(Throwable exception) {
			Logs.logError(
					exception,
					exception.getLocalizedMessage(),
					WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}
	@Override
	public final ConnectionAnchor getSourceConnectionAnchor(ConnectionEditPart connection)
	{
		return null;
	}
	@Override
	public final ConnectionAnchor getSourceConnectionAnchor(Request request)
	{
		return null;
	}
	@Override
	public final ConnectionAnchor getTargetConnectionAnchor(ConnectionEditPart connection)
	{
		return null;
	}
	@Override
	public final ConnectionAnchor getTargetConnectionAnchor(Request request)
	{
		return null;
	}

}
