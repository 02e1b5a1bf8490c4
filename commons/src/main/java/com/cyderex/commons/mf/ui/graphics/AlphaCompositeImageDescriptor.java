package com.cyderex.commons.mf.ui.graphics;

import org.eclipse.jface.resource.CompositeImageDescriptor;

/** A composite image whose drawn images keep their transparency (alpha channel). */
public abstract class AlphaCompositeImageDescriptor extends CompositeImageDescriptor {
}
