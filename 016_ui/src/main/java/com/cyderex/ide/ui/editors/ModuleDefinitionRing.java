/*
 * Computes horizontal placement for the port definitions of a generic module definition and the
 * box drawn around its content. get scans the module's direct children and one level of bag
 * contents, using figure bounds from the edit part registry. It records the widest input port, and
 * through ContentMargin the leftmost and rightmost edges of the other laid-out elements. The
 * resulting instance turns those measures into x coordinates for input and output ports.
 * computeRing builds the ring rectangle from the root figure's children, falling back to those
 * coordinates when a side has no port figure.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.gef.EditParts;
import com.cyderex.commons.mf.IBag;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.ide.model.IGenericInputPortDefinition;
import com.cyderex.ide.model.IGenericModuleDefinition;
import com.cyderex.ide.model.IGenericOutputPortDefinition;
import com.cyderex.ide.model.IPortDefinition;
import com.cyderex.ide.model.IWebMLXYElement;
import com.cyderex.ide.ui.figures.GenericModuleDefinitionRootFigure;
import com.cyderex.ide.ui.figures.IInputPortDefinitionFigure;
import com.cyderex.ide.ui.figures.IOutputPortDefinitionFigure;

import java.util.Iterator;
import java.util.Map;

import org.eclipse.draw2d.IFigure;
import org.eclipse.draw2d.geometry.Insets;
import org.eclipse.draw2d.geometry.Rectangle;
import org.eclipse.gef.GraphicalEditPart;

public final class ModuleDefinitionRing {

	/**
	 * Evaluates to false, so both port coordinate methods take the branches based on
	 * maxInputPortWidth.
	 */
	private static boolean ZERO_ON_RIGHT_INPUT_PORT_DEFINITIONS = "".equals("x");

	/**
	 * Evaluates to true, so computeRing shrinks the clip vertically and then grows top and bottom
	 * to cover every child figure.
	 */
	private static boolean DRAW_TOP_BOTTOM_MARGINS = "".equals("");
	
	/**
	 * Evaluates to false.
	 */
	public static boolean FILL_OUTSIDE_SPACE = "".equals("x");

	/**
	 * Horizontal extent of the non-port content; both sides stay null when no such element was
	 * included.
	 */
	private final ContentMargin contentMargin;
	/**
	 * Width of the widest input port definition figure, or 180 when the module has no input port
	 * children.
	 */
	private final int maxInputPortWidth;

	/**
	 * Tracks a running minimum left edge and maximum right edge, each null until the first
	 * include.
	 */
	private static final class ContentMargin {
		
		private Integer fContentLeft = null;
		private Integer fContentRight = null;
		
		public Integer getLeft() {
			return fContentLeft;
		}
		
		public Integer getRight() {
			return fContentRight;
		}
		
		/**
		 * Left becomes the minimum of figure x values and right the maximum of x plus width. An
		 * element with no registered edit part or figure counts as x 0 and width 0, so it can pull
		 * left down to 0. Example: elements at x 40 width 100 and x 200 width 50 give left 40 and
		 * right 250.
		 */
		private void include(IWebMLXYElement element, Map<Object, GraphicalEditPart> editPartRegistry) {
			// Null and port definitions are rejected here; get measures input ports separately.
			Preconditions.checkArgument(!(element instanceof IPortDefinition) && element != null);
			try {
				int x = computeLeft(element, editPartRegistry);
				if (fContentLeft == null) {
					fContentLeft = x;
				} else {
					fContentLeft = Math.min(fContentLeft.intValue(), x);
				}
				int r = x + computeWidth(element, editPartRegistry);
				if (fContentRight == null) {
					fContentRight = r;
				} else {
					fContentRight = Math.max(fContentRight.intValue(), r);
				}
			} catch (NumberFormatException e) {
			}
		}
	}
	
	private ModuleDefinitionRing(int maxInputPortWidth, ContentMargin contentMargin ) {
		this.maxInputPortWidth = maxInputPortWidth;
		this.contentMargin = contentMargin;
	}

	public static ModuleDefinitionRing get(IGenericModuleDefinition<?> moduleDefinition, Map<Object, GraphicalEditPart> editPartRegistry) {

		
		ContentMargin contentMargin = new ContentMargin();
		Integer maxInputPortWidth = null; 
				
		// Input ports only feed the maximum width, output ports are skipped, other XY elements are
		// included directly, and XY elements inside a bag child are included one level deep only.
		for (IMFElement child : moduleDefinition.selectElements("*")) {
			if (child instanceof IGenericInputPortDefinition) {
				int w = computeWidth((IGenericInputPortDefinition<?>) child, editPartRegistry);
				if (maxInputPortWidth == null) {
					maxInputPortWidth = w;
				} else {
					maxInputPortWidth = Math.max(maxInputPortWidth.intValue(), w);
				}
			} else if (!(child instanceof IGenericOutputPortDefinition)) {
				if (child instanceof IWebMLXYElement) {
					contentMargin.include((IWebMLXYElement) child, editPartRegistry);
				} else if (child instanceof IBag) {
					for(IMFElement child2 : child.selectElements("*")) {
						if (child2 instanceof IWebMLXYElement) {
							contentMargin.include((IWebMLXYElement) child2, editPartRegistry);
						}
					}
				}
			}
		}
		if (maxInputPortWidth == null) {
			maxInputPortWidth = 180;
		}
		return new ModuleDefinitionRing(maxInputPortWidth.intValue(), contentMargin);
	}

	/**
	 * Returns the x of the element's figure bounds, or 0 when the registry has no edit part for it
	 * or the edit part has no figure.
	 */
	private static int computeLeft(IWebMLXYElement element, Map<Object,GraphicalEditPart> editPartRegistry) {
		GraphicalEditPart graphicalEditPart = editPartRegistry.get(element);
		IFigure figure = (graphicalEditPart != null) ? graphicalEditPart.getFigure() : null;
		int w = 0;
		if (figure != null) {
			w = figure.getBounds().x;
		}
		return w;
	}
	
	/**
	 * Same lookup as computeLeft, returning the bounds width or 0.
	 */
	private static int computeWidth(IWebMLXYElement element, Map<Object,GraphicalEditPart> editPartRegistry) {
		GraphicalEditPart graphicalEditPart = editPartRegistry.get(element);
		IFigure figure = (graphicalEditPart != null) ? graphicalEditPart.getFigure() : null;
		int w = 0;
		if (figure != null) {
			w = figure.getBounds().width;
		}
		return w;
	}
	
	/**
	 * Output ports sit 60 right of the content's right edge but never left of minX. Example with
	 * the flag false and maxInputPortWidth 100: minX is 525; content right 600 gives 660, content
	 * right 300 gives 525, no content gives 525. The body reads neither parameter, so computeRing
	 * passes null for both.
	 */
	public int computeOutputPortDefinitionXCoord(IGenericOutputPortDefinition<?> portDefinition, Map<Object,GraphicalEditPart> editPartRegistry) {
		Integer right = this.contentMargin.getRight();
		
		int minX;
		if (ZERO_ON_RIGHT_INPUT_PORT_DEFINITIONS) {
			minX = 350;
		} else {			
			minX = 425 + this.maxInputPortWidth;
		}	
		
		if (right != null) {
			right += 60;
		} else {
			right = minX;
		}
		
		return Math.max(right, minX);
	}
	
	/**
	 * A port's right edge ends 60 left of the content's left edge, capped at maxX; narrower ports
	 * shift right by the width difference so capped right edges line up. Example: widest 120, this
	 * port 80, content left 300: maxX is 65, the content rule gives 160, so 65 is returned;
	 * content left 100 gives -40. A null port uses the widest width and never touches the
	 * registry, giving maxX 25.
	 */
	public int computeInputPortDefinitionXCoord(IGenericInputPortDefinition<?> portDefinition, Map<Object,GraphicalEditPart> editPartRegistry) {
		int portDefinitionWidth = this.maxInputPortWidth;
		if (portDefinition != null) {
			portDefinitionWidth = computeWidth(portDefinition, editPartRegistry);
		}
		Integer left = this.contentMargin.getLeft();
		
		int maxX;
		if (ZERO_ON_RIGHT_INPUT_PORT_DEFINITIONS) {
			maxX = -portDefinitionWidth;
		} else {
			int offsetX = this.maxInputPortWidth - portDefinitionWidth;
			maxX = offsetX + 25;
		}
		if (left != null) {
			left -= 60;
			left -= portDefinitionWidth;
		} else {
			left = maxX;
		}
		return Math.min(left, maxX);
	}

	/**
	 * Insets serves here as four absolute edges, not thicknesses. The clip is widened by 10 on
	 * each side and narrowed by half the border's bottom inset at top and bottom before the edges
	 * are taken.
	 */
	public static Rectangle computeRing(GenericModuleDefinitionRootFigure moduleDefinitionFigure, Rectangle clip) {
	    Insets rootFigureBorderInsets = moduleDefinitionFigure.getBorder().getInsets(moduleDefinitionFigure); 
	    int margin = rootFigureBorderInsets.bottom / 2;	    
	    if (DRAW_TOP_BOTTOM_MARGINS) {
	        clip = clip.getExpanded(10, -margin);
	    }
		int clipTop = clip.y; 
		int clipBottom = clip.y + clip.height; 
		int clipLeft = clip.x;
		int clipRight = clip.x + clip.width;
		Insets insets = new Insets(clipTop, clipLeft, clipBottom, clipRight);
		boolean computedLeft = false;
        boolean computedRight = false;
		// Left becomes the right edge of the first input port figure and right the x of the first
		// output port figure, replacing the clip's sides; later port figures are ignored.
		for (Object child : moduleDefinitionFigure.getChildren()) {
		    IFigure figure = (IFigure)child;
		    Rectangle figureBounds = figure.getBounds();			
            if (DRAW_TOP_BOTTOM_MARGINS) {
                insets.top = Math.min(insets.top, figureBounds.y - margin);
                insets.bottom = Math.max(insets.bottom, figureBounds.getBottom().y + margin);
            }
			if (figure instanceof IInputPortDefinitionFigure && !computedLeft) {
				insets.left = figureBounds.getRight().x;
				computedLeft = true;
			}
			if (figure instanceof IOutputPortDefinitionFigure && !computedRight) {
				insets.right = figureBounds.x;
				computedRight = true;
			}
		}

		// Without port definition figures, derive the sides from the module content
		if (!computedLeft || !computedRight) {
			// Only reached when a side is missing, since it rescans the whole model through the
			// edit part registry.
			IGenericModuleDefinition<?> moduleDefinition = (IGenericModuleDefinition<?>) moduleDefinitionFigure.getModel();
			Map<Object, GraphicalEditPart> editPartRegistry = EditParts.getEditPartRegistry(moduleDefinitionFigure.getViewer());
			ModuleDefinitionRing moduleDefinitionRing = ModuleDefinitionRing.get(moduleDefinition, editPartRegistry);
			if (!computedLeft) {
				// Null arguments make the input rule use the widest port width; 180 is then added
				// to the returned x.
				insets.left = moduleDefinitionRing.computeInputPortDefinitionXCoord(null, null) + 180; 
				computedLeft = true;
			}
			if (!computedRight) {
				insets.right = moduleDefinitionRing.computeOutputPortDefinitionXCoord(null, null);
				computedRight = true;
			}
		}
		
		Preconditions.checkState(computedLeft && computedRight);

	    // Pads the ring 25 outward on both sides, whichever source gave the edges.
	    insets.right += 25;
	    insets.left -= 25;		

		return new Rectangle(insets.left, insets.top, insets.right - insets.left, insets.bottom - insets.top);
	}
	
}
