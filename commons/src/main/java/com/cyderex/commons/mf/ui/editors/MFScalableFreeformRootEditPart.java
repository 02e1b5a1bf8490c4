package com.cyderex.commons.mf.ui.editors;

import org.eclipse.gef.editparts.ScalableFreeformRootEditPart;

/** The root edit part of the graph editors (zoomable free-form layers). */
public class MFScalableFreeformRootEditPart extends ScalableFreeformRootEditPart {
}
