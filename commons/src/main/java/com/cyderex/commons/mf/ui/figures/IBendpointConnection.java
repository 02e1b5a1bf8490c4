package com.cyderex.commons.mf.ui.figures;

import org.eclipse.draw2d.Connection;

/** A connection whose route goes through bendpoints kept in its model element. */
public interface IBendpointConnection extends Connection {
}
