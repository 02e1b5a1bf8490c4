/*
 * Binds the shared icon provider to the Windows platform, while its generation step ignores the
 * source icon and destination and writes nothing.
 */
package com.cyderex.ide.ui.wizards;

final class WindowsIconsImagesProvider extends AbstractIconsMobileImagesProvider {

	public WindowsIconsImagesProvider() {
		super(MobileBuildImagesWizard.Context.MobilePlatform.WINDOWS);
	}

	@Override
	public void doGenerateImages(String originalIconPath, String dest) throws Exception {
		// No icons are generated for Windows
	}

}
