/*
 * Fixes the image kind to splash, so subclasses choose only the mobile platform.
 */
package com.cyderex.ide.ui.wizards;

abstract class AbstractSplashMobileImagesProvider extends AbstractMobileImagesProvider {

	public AbstractSplashMobileImagesProvider(MobileBuildImagesWizard.Context.MobilePlatform platform) {
		super(MobileBuildImagesWizard.Context.ImageKind.SPLASH, platform);
	}

}
