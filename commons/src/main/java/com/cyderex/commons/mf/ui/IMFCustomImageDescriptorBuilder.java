package com.cyderex.commons.mf.ui;

import org.eclipse.jface.resource.ImageDescriptor;

/** Builds an image descriptor drawn in code instead of read from a file. */
public interface IMFCustomImageDescriptorBuilder {

	ImageDescriptor get();
}
