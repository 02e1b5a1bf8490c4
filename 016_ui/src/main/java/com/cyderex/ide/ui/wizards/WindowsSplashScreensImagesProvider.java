/*
 * Binds the shared splash-screen provider to the Windows platform, while its generation step
 * ignores the paths and both orientation flags and writes nothing.
 */
package com.cyderex.ide.ui.wizards;

final class WindowsSplashScreensImagesProvider extends AbstractSplashMobileImagesProvider {

	public WindowsSplashScreensImagesProvider() {
		super(MobileBuildImagesWizard.Context.MobilePlatform.WINDOWS);
	}

	@Override
	public void doGenerateImages(String inputPath, String outputPath, boolean portrait, boolean landscape)
			throws Exception {
		// No splash screens are generated for Windows
	}

}
