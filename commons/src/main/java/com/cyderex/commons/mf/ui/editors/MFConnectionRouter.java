package com.cyderex.commons.mf.ui.editors;

import org.eclipse.draw2d.AbstractRouter;

/** A router that computes the whole route itself: the connections it routes keep no bendpoints in the model. */
public abstract class MFConnectionRouter extends AbstractRouter {
}
