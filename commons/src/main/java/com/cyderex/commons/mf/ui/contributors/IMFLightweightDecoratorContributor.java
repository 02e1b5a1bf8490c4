package com.cyderex.commons.mf.ui.contributors;

import org.eclipse.core.resources.IResource;
import org.eclipse.jface.resource.ImageDescriptor;

/** Adds an overlay to the resources of the Explorer (null for none). */
public interface IMFLightweightDecoratorContributor {

	ImageDescriptor getImageDescriptor(IResource resource);
}
