/*
 * Collects the propertySection elements of the propertySections extensions whose contributorId
 * matches the one given at initialization, wrapping each in an MFSectionDescriptor. The platform
 * calls setInitializationData first, then getSectionDescriptors builds the array on its first call
 * and returns that same array afterwards.
 */
package com.cyderex.commons.mf.ui.views.properties.tabbed;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExecutableExtension;
import org.eclipse.core.runtime.Platform;
import org.eclipse.ui.views.properties.tabbed.ISectionDescriptorProvider;

/**
 * The sections of an MF property contributor, named as the sectionDescriptorProvider of its
 * propertyContributor: the propertySection elements of the
 * org.eclipse.ui.views.properties.tabbed.propertySections extensions with the same contributor id,
 * as {@link MFSectionDescriptor}s (whose filters see their descriptor).
 */
public class MFSectionDescriptorProvider implements ISectionDescriptorProvider, IExecutableExtension {

	private String contributorId;

	private MFSectionDescriptor[] descriptors;

	@Override
	public void setInitializationData(IConfigurationElement config, String propertyName, Object data) {
		contributorId = config.getAttribute("contributorId");
	}

	@Override
	public synchronized org.eclipse.ui.views.properties.tabbed.ISectionDescriptor[] getSectionDescriptors() {
		if (descriptors == null) {
			List<MFSectionDescriptor> list = new ArrayList<MFSectionDescriptor>();
			for (IConfigurationElement sections : Platform.getExtensionRegistry().getConfigurationElementsFor(
					"org.eclipse.ui.views.properties.tabbed.propertySections")) {
				// The name test skips other element kinds in these extensions, and String.valueOf
				// keeps a null contributorId from throwing here.
				if (!sections.getName().equals("propertySections")
						|| !String.valueOf(contributorId).equals(sections.getAttribute("contributorId"))) {
					continue;
				}
				for (IConfigurationElement section : sections.getChildren("propertySection")) {
					// A section whose descriptor cannot be built is logged with its id and left
					// out, so the other sections are still offered.
					try {
						list.add(new MFSectionDescriptor(section));
					} catch (CoreException | RuntimeException e) {
						Logs.logError(e, "Section " + section.getAttribute("id") + " left out", MFUIPlugin.getDefault()
								.getBundle());
					}
				}
			}
			// The array is cached even when empty, so extensions added later are not picked up;
			// synchronized makes concurrent first calls build it only once.
			descriptors = list.toArray(new MFSectionDescriptor[list.size()]);
		}
		return descriptors;
	}
}
