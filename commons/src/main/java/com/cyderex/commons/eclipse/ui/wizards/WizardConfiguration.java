/*
 * Carries the settings a wizard is set up with: window title, default page image, whether it needs
 * a progress monitor and whether help is available. A Builder collects the values through chained
 * setters, and build() copies them into an instance whose fields cannot change afterwards. Later
 * changes to the builder therefore do not reach configurations already built.
 */
package com.cyderex.commons.eclipse.ui.wizards;

import org.eclipse.jface.resource.ImageDescriptor;

/** Window title, default page image and progress monitor need of a common wizard. */
public class WizardConfiguration {

	private final String windowTitle;
	private final ImageDescriptor defaultPageImageDescriptor;
	private final boolean needsProgressMonitor;
	private final boolean helpAvailable;

	/**
	 * Copies each builder field as it stands at the time of the call; any value the builder never
	 * set stays null or false. The constructor is protected, so outside code gets instances
	 * through Builder.build() or a subclass.
	 */
	protected WizardConfiguration(Builder builder) {
		this.windowTitle = builder.windowTitle;
		this.defaultPageImageDescriptor = builder.defaultPageImageDescriptor;
		this.needsProgressMonitor = builder.needsProgressMonitor;
		this.helpAvailable = builder.helpAvailable;
	}

	public String getWindowTitle() {
		return windowTitle;
	}

	public ImageDescriptor getDefaultPageImageDescriptor() {
		return defaultPageImageDescriptor;
	}

	public boolean isNeedsProgressMonitor() {
		return needsProgressMonitor;
	}

	public boolean isHelpAvailable() {
		return helpAvailable;
	}

	public static class Builder {
		private String windowTitle;
		private ImageDescriptor defaultPageImageDescriptor;
		private boolean needsProgressMonitor;
		private boolean helpAvailable;

		public Builder windowTitle(String windowTitle) {
			this.windowTitle = windowTitle;
			return this;
		}

		public Builder defaultPageImageDescriptor(ImageDescriptor descriptor) {
			this.defaultPageImageDescriptor = descriptor;
			return this;
		}

		public Builder needsProgressMonitor(boolean needsProgressMonitor) {
			this.needsProgressMonitor = needsProgressMonitor;
			return this;
		}

		public Builder helpAvailable(boolean helpAvailable) {
			this.helpAvailable = helpAvailable;
			return this;
		}

		/**
		 * Each call makes a new, independent configuration, so one builder can be adjusted and
		 * built again, e.g. once per wizard with a different title.
		 */
		public WizardConfiguration build() {
			return new WizardConfiguration(this);
		}
	}
}
