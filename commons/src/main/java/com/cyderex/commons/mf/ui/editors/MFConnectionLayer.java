package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.ConnectionLayer;

/** The connection layer of the graph editors (created by {@link MFScalableFreeformRootEditPart}). */
public class MFConnectionLayer extends ConnectionLayer {
}
