/*
 * Holds the state that decides how transparent a model element's figure is painted. create returns
 * null when the feature is disabled; otherwise it gets the graph editor's alpha manager through
 * the viewer, records the element's id, and asks the manager to recompute whether the element is
 * hidden given the current selection. updateFigureGraphics later queries the manager with that id
 * and sets the alpha: fully opaque unless HIDDEN, in which case the level comes from a preference,
 * clamped differently for connections and nodes.
 */
package com.cyderex.ide.ui.figures;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.editors.AlphaFigureManager;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFScrollingGraphicalViewer;
import com.cyderex.commons.mf.ui.viewers.SelectionHelper;
import com.cyderex.ide.ui.editors.AbstractWebMLAlphaFigureManager;

import java.util.List;

import org.eclipse.draw2d.Connection;
import org.eclipse.draw2d.Graphics;
import org.eclipse.draw2d.IFigure;
import org.eclipse.gef.EditPartViewer;

/**
 * A figure whose transparency is reduced when its element must be hidden.
 * 
 */
public interface IAlphaFigure extends IFigure {
	final class AlphaFigureInfoState {
		private final String elementId;
		private final AlphaFigureManager alphaFigureManager;

		/**
		 * @see AlphaFigureManager
		 */
		public static final AlphaFigureInfoState create(final IMFElement element,
				final EditPartViewer viewer) {
			// Callers must handle a null result here.
			if (!AlphaFigureManager.ENABLED) {
				return null;
			}
			String elementId = null;
			AbstractWebMLAlphaFigureManager alphaFigureManager = null;
			try {
				// With no element or no root element, both fields stay null and mustBeHidden
				// reports NO_HIDDEN, so the figure is painted opaque.
				if (element != null && element.getRootElement() != null) {
					// Any failure from here on, including a failed cast, is logged and a state is
					// still returned with whatever was found before it.
					final MFScrollingGraphicalViewer scrollingGraphicalViewer = (MFScrollingGraphicalViewer) viewer;
					final MFGraphEditor graphEditor = scrollingGraphicalViewer
							.getGraphEditor();
					alphaFigureManager = (AbstractWebMLAlphaFigureManager) graphEditor
							.getAlphaFigureManager();
					if (alphaFigureManager != null) {
						elementId = alphaFigureManager.getElementId(element);
						List<IMFElement> selectedElements = SelectionHelper
								.getModelElements(scrollingGraphicalViewer
										.getSelection(), false);
						alphaFigureManager.recomputeMustBeHidden(element,
								selectedElements);
					}
				}
			} catch (final Throwable e) {
				Logs.logError(e, MFUIPlugin.getDefault().getBundle());
			}
			return new AlphaFigureInfoState(elementId, alphaFigureManager);
		}

		private AlphaFigureInfoState(final String elementId,
				AlphaFigureManager alphaFigureManager) {
			this.elementId = elementId;
			this.alphaFigureManager = alphaFigureManager;
		}

		private AlphaFigureManager.HiddenState mustBeHidden() {
			if (alphaFigureManager != null) {
				return alphaFigureManager.mustBeHidden(elementId);
			} else {
				return AlphaFigureManager.HiddenState.NO_HIDDEN;
			}
		}

		public void updateFigureGraphics(IAlphaFigure figure, Graphics graphics) {
			if(figure == null) {
				return;
			}
			final AlphaFigureManager.HiddenState mustBeHidden = mustBeHidden();
			// 0xFF is fully opaque and is used whenever the element is not HIDDEN.
			int newAlpha = 0xFF;
			if (mustBeHidden == AlphaFigureManager.HiddenState.HIDDEN) {
				final int transparency = MFUIPlugin.getDefault()
						.getPreferenceStore().getInt(
								"MODELING_HIDDEN_TRANSPARENCY_LEVEL");
				if (figure instanceof Connection) {
					newAlpha = getConnectionAlphaValue(transparency);
				} else {
					newAlpha = getNodeAlphaValue(transparency);
				}
			}
			int alpha = graphics.getAlpha();
			// The alpha is set only when it differs from the current value.
			if (alpha != newAlpha) {
				graphics.setAlpha(newAlpha);
			}
		}

		public static final int getConnectionAlphaValue(int transparency) {
			// Clamps to the 0..255 alpha range: 300 gives 255, and -5 gives 0.
			return Math.max(0, Math.min(transparency, 255));
		}

		public static final int getNodeAlphaValue(int transparency) {
			// Nodes stay 20 steps more opaque than connections at the same setting: 100 gives 120,
			// while 240 is capped at 255.
			return Math.max(0, Math.min(transparency + 20, 255));
		}

	}
}
