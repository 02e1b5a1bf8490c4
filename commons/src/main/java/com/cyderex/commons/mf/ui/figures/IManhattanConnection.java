package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;

/** A connection routed with horizontal and vertical segments only. */
public interface IManhattanConnection extends Connection {
}
