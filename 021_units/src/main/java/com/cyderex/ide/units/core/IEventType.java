/*
 * Top plugin type for events. It adds icons with and without borders, small and big icons that
 * take image providers, and resets for the bordered small and big icons.
 */
package com.cyderex.ide.units.core;

import com.cyderex.commons.mf.ui.IMFImageProvider;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.graphics.Image;

public interface IEventType extends
		ITopPluginType<IEventProperty, IEventType, ISubEventType> {

	ImageDescriptor getSmallIconDescriptorWithoutBorder();

	ImageDescriptor getBigIconDescriptorWithoutBorder();

	Image getBigIconWithoutBorder();

	Image getSmallIcon(IMFImageProvider[] imageProviders);

	Image getBigIcon(IMFImageProvider[] imageProviders);

	void resetSmallIconWithBorder();

	void resetBigIconWithBorder();

}
