/*
 * Adapts the general mobile-image provider to icons, whose generation ignores the portrait and
 * landscape flags and needs only input and output paths.
 */
package com.cyderex.ide.ui.wizards;

abstract class AbstractIconsMobileImagesProvider extends AbstractMobileImagesProvider {
	public AbstractIconsMobileImagesProvider(MobileBuildImagesWizard.Context.MobilePlatform platform) {
		super(MobileBuildImagesWizard.Context.ImageKind.ICON, platform);
	}

	@Override
	public final void doGenerateImages(String inputPath, String outputFolderInWorkspaceRelativePath, boolean portrait, boolean landscape) throws Exception {
		doGenerateImages(inputPath, outputFolderInWorkspaceRelativePath);
	}

	protected abstract void doGenerateImages(String inputPath, String outputFolderInWorkspaceRelativePath) throws Exception;
}
