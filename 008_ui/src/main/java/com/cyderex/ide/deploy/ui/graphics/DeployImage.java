/*
 * Enumerates the deploy UI icons; each constant maps to a PNG named after it in lower case, loaded
 * relative to this class. Every accessor asks Images.register for a registry key built from the
 * constant, a disabled flag and up to four corner overlays. It then reads the image or descriptor
 * under that key from one lazily created registry shared by all constants.
 */
package com.cyderex.ide.deploy.ui.graphics;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;

import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.graphics.Images;
import com.cyderex.commons.eclipse.ui.widgets.Displays;

/**
 * Icons of the deploy UI: files next to this class (icons/NAME.png). All images live in one
 * registry bound to the display and are never disposed by callers.
 */
public enum DeployImage implements IImageProvider {
	ANDROID_BUILD,
	AWS_DEPLOY,
	BPM_CYDEREX_CLOUD_DEPLOY,
	BPM_LOCAL_DEPLOY,
	BPM_OPENSHIFT_DEPLOY,
	BPM_PROCESSES_DEPLOY,
	BUILD,
	CYDEREX,
	CYDEREX_CLOUD_DEPLOY,
	GEN_AND_RUN_ON_CLOUD_TOOL,
	GEN_AND_RUN_TOOL,
	GEN_FULL_TOOL,
	GEN_LAYOUT_TOOL,
	GEN_LOGIC_AND_LAYOUT_TOOL,
	GEN_LOGIC_TOOL,
	GEN_SELECTION_TOOL,
	GEN_WHOLE_EP_FULL_TOOL,
	GEN_WHOLE_EP_LAYOUT_TOOL,
	GEN_WHOLE_EP_LOGIC_TOOL,
	IOS_BUILD,
	LOCAL_DEPLOY,
	LOCAL_ENTERPRISE_DEPLOY,
	MOBILE_CONSOLE,
	OPENSHIFT_DEPLOY,
	SERVICE_DATA_PROVIDERS,
	TASK_ADDITIONAL_FOLDERS,
	TASK_ANT,
	TASK_BUILD_MOBILE_APP,
	TASK_CLEAR_DEPLOYMENT_FOLDER,
	TASK_COPY_LOCAL_WEBAPP,
	TASK_DELETE_HIBERNATE_JAVA_SOURCES,
	TASK_DEPLOY_PROCESS_ARCHIVE,
	TASK_EAR,
	TASK_EXECUTE_SQL,
	TASK_GENERATE_BPM_ENGINE,
	TASK_GENERATE_DOCUMENTATION,
	TASK_GENERATE_ENTERPRISE_APPLICATION,
	TASK_GENERATE_MOBILE_APP_CODE,
	TASK_GENERATE_PROCESS_ARCHIVE,
	TASK_GENERATE_WEB_APPLICATION,
	TASK_JAR_DESCRIPTOR_FOLDER,
	TASK_SYNCHRONIZE_DATABASES,
	TASK_WAR,
	WINDOWS_BUILD,
	WR_CLOUD_WIZBAN;

	private static ImageRegistry registry;

	private static synchronized ImageRegistry getImageRegistry() {
		// Created on first use under the class lock, so concurrent callers share one registry
		// bound to the display from Displays.getDisplay().
		if (registry == null) {
			registry = new ImageRegistry(Displays.getDisplay());
		}
		return registry;
	}

	private String getPath() {
		// Derived from the constant name: TASK_WAR loads icons/task_war.png next to this class, so
		// a renamed constant needs a renamed file.
		return "icons/" + name().toLowerCase() + ".png";
	}

	private String register(boolean disabled, IImageProvider tl, IImageProvider tr, IImageProvider br,
			IImageProvider bl) {
		// The descriptor comes as a supplier for Images.register to call; the string it returns is
		// the key that each accessor then looks up in the registry.
		return Images.register(getImageRegistry(), this, () -> ImageDescriptor.createFromFile(DeployImage.class, getPath()), disabled,
				tl, tr, br, bl);
	}

	@Override
	public Image get() {
		return getImageRegistry().get(register(false, null, null, null, null));
	}

	@Override
	public ImageDescriptor getDescriptor() {
		return getImageRegistry().getDescriptor(register(false, null, null, null, null));
	}

	@Override
	public ImageDescriptor getDisabledDescriptor() {
		// The only accessor passing disabled as true; there is no Image getter for the disabled
		// variant, only this descriptor.
		return getImageRegistry().getDescriptor(register(true, null, null, null, null));
	}

	@Override
	public Image get(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		// Overlay providers go in corner order top-left, top-right, bottom-right, bottom-left,
		// matching register's parameters; the plain accessors pass null for all four corners.
		return getImageRegistry().get(register(false, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider));
	}

	@Override
	public ImageDescriptor getDescriptor(IImageProvider topLeftOverlayProvider, IImageProvider topRightOverlayProvider,
			IImageProvider bottomRightOverlayProvider, IImageProvider bottomLeftOverlayProvider) {
		return getImageRegistry().getDescriptor(register(false, topLeftOverlayProvider, topRightOverlayProvider,
				bottomRightOverlayProvider, bottomLeftOverlayProvider));
	}
}
