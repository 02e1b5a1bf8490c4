/*
 * Writes Android splash screens in six densities, in landscape, portrait or both, as the two flags
 * ask. The input is scaled to a 2208×2208 square, from which two centred crop pairs are cut, one
 * 3:2 and one 5:3. Each output is scaled from the crop that has its aspect ratio, so nothing is
 * stretched.
 */
package com.cyderex.ide.ui.wizards;

import java.awt.image.BufferedImage;

final class AndroidSplashScreenImagesProvider extends AbstractSplashMobileImagesProvider {
	
	public AndroidSplashScreenImagesProvider() {
		super(MobileBuildImagesWizard.Context.MobilePlatform.ANDROID);
	}
	
	@Override
	public void doGenerateImages(String inputPath, String outputPath, boolean portrait, boolean landscape) throws Exception {
		BufferedImage originalImage = resizeImage(get32BitBufferedImage(readImage(inputPath)), 2208, 2208, 6);
		// Each offset is half of what the crop leaves off the square: (2208 - 1472) / 2 = 368, so
		// the 2208×1472 crop keeps the middle rows. The portrait crop swaps the axes.
		BufferedImage androidAuxiliary1Landscape = cropMyImage(originalImage, 2208, 1472, 0, 368);
		BufferedImage androidAuxiliary1Portrait = cropMyImage(originalImage, 1472, 2208, 368, 0);
		// The second pair is 5:3 (2190 / 1314 ≈ 1.667), trimmed by (2208 - 2190) / 2 = 9 and (2208
		// - 1314) / 2 = 447.
		BufferedImage androidAuxiliary2Landscape = cropMyImage(originalImage, 2190, 1314, 9, 447);
		BufferedImage androidAuxiliary2Portrait = cropMyImage(originalImage, 1314, 2190, 447, 9);


		// sizes scaled from the first crop

		BufferedImage screenMdpiLandscape = resizeImage(androidAuxiliary1Landscape, 480, 320, 6);
		// 480×320 keeps the first crop's 3:2 ratio. Both orientations are scaled whatever the
		// flags say; the flags only choose which files are written.
		BufferedImage screenMdpiPortrait = resizeImage(androidAuxiliary1Portrait, 320, 480, 6);
		if (landscape) {
			// File names join outputPath directly, so a prefix "out/" gives
			// out/screen-mdpi-landscape.png.
			writeImage(screenMdpiLandscape, outputPath + "screen-mdpi-" + "landscape" + ".png", "png");
		}
		if (portrait) {
			writeImage(screenMdpiPortrait, outputPath + "screen-mdpi-" + "portrait" + ".png", "png");
		}
		
		BufferedImage screenXhdpiLandscape = resizeImage(androidAuxiliary1Landscape, 960, 640, 6);
		BufferedImage screenXhpiPortrait = resizeImage(androidAuxiliary1Portrait, 640, 960, 6);
		if (landscape) {
			writeImage(screenXhdpiLandscape, outputPath + "screen-xhdpi-" + "landscape" + ".png", "png");
		}
		if (portrait) {
			writeImage(screenXhpiPortrait, outputPath + "screen-xhdpi-" + "portrait" + ".png", "png");
		}

		BufferedImage screenXXXhdpiLandscape = resizeImage(androidAuxiliary1Landscape, 1920, 1280, 6);
		BufferedImage screenXXXhpiPortrait = resizeImage(androidAuxiliary1Portrait, 1280, 1920, 6);
		if (landscape) {
			writeImage(screenXXXhdpiLandscape, outputPath + "screen-xxxhdpi-" + "landscape" + ".png", "png");
		}
		if (portrait) {
			writeImage(screenXXXhpiPortrait, outputPath + "screen-xxxhdpi-" + "portrait" + ".png", "png");
		}

		// sizes scaled from the second crop

		BufferedImage screenHdpiLandscape = resizeImage(androidAuxiliary2Landscape, 800, 480, 6);
		// 800×480, 400×240 and 1600×960 all keep the 5:3 ratio of the second crop.
		BufferedImage screenHdpiPortrait = resizeImage(androidAuxiliary2Portrait, 480, 800, 6);
		if (landscape) {
			writeImage(screenHdpiLandscape, outputPath + "screen-hdpi-" + "landscape" + ".png", "png");
		}
		if (portrait) {
			writeImage(screenHdpiPortrait, outputPath + "screen-hdpi-" + "portrait" + ".png", "png");
		}

		BufferedImage screenLdpiLandscape = resizeImage(androidAuxiliary2Landscape, 400, 240, 6);
		BufferedImage screenLdpiPortrait = resizeImage(androidAuxiliary2Portrait, 240, 400, 6);
		if (landscape) {
			writeImage(screenLdpiLandscape, outputPath + "screen-ldpi-" + "landscape" + ".png", "png");
		}
		if (portrait) {
			writeImage(screenLdpiPortrait, outputPath + "screen-ldpi-" + "portrait" + ".png", "png");
		}

		BufferedImage screenXXhdpiLandscape = resizeImage(androidAuxiliary2Landscape, 1600, 960, 6);
		BufferedImage screenXXhdpiPortrait = resizeImage(androidAuxiliary2Portrait, 960, 1600, 6);
		if (landscape) {
			writeImage(screenXXhdpiLandscape, outputPath + "screen-xxhdpi-" + "landscape" + ".png", "png");
		}
		if (portrait) {
			writeImage(screenXXhdpiPortrait, outputPath + "screen-xxhdpi-" + "portrait" + ".png", "png");
		}

	}

}
