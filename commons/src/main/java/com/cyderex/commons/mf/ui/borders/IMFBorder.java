package com.cyderex.commons.mf.ui.borders;

import org.eclipse.draw2d.Border;

/** A border drawn around a node to show it highlighted or selected. */
public interface IMFBorder extends Border {
}
