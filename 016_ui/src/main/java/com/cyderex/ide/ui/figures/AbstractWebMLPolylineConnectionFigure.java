/*
 * Base for model connection figures: it sets the model's comment as the tooltip and paints with
 * the transparency state that computeMustBeHidden captures. On each paint, the doUpdate hook runs
 * first. The alpha state is then applied inside a push/restore/pop of the graphics state, so it
 * affects only this connection.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.figures.AbstractMFPolylineConnectionFigure;
import com.cyderex.commons.mf.ui.figures.CommentableFigureHelper;
import com.cyderex.commons.mf.ui.figures.IBendpointConnection;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IWebMLConnection;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import org.eclipse.draw2d.Graphics;
import org.eclipse.gef.EditPartViewer;

abstract class AbstractWebMLPolylineConnectionFigure<T extends IWebMLConnection> extends AbstractMFPolylineConnectionFigure<T>
        implements IBendpointConnection, IAlphaFigure {

    /**
     * Null until computeMustBeHidden runs; while null, the connection paints normally.
     */
    private AlphaFigureInfoState alphaFigureInfoState;

    public final void initToolTip(final IMFElement model) {
        CommentableFigureHelper.setCommentAsToolTip(this, model, WebMLElementLabelProvider.INSTANCE);
    }

    public final String getCommentXPath(final IMFRootElement root) {
        return WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(root);
    }

    @Override
    public final void paint(final Graphics graphics) {
        // Runs before the graphics state is pushed, so changes the hook makes to the figure take
        // effect in this same paint.
        doUpdate();

        graphics.pushState();


        try {
            if (alphaFigureInfoState != null) {
                alphaFigureInfoState.updateFigureGraphics(this, graphics);
            }
            super.paint(graphics);
        } finally {
            graphics.restoreState();
            graphics.popState();
        }
    }

    protected void doUpdate() {
        // do nothing
    }

    protected final void computeMustBeHidden(final IMFElement model, final EditPartViewer editPartViewer) {
        this.alphaFigureInfoState = AlphaFigureInfoState.create(model, editPartViewer);
    }
}
