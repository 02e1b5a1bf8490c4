/*
 * Writes Android launcher icons: the input is scaled to a 192×192 xxhdpi icon, and the other
 * densities are scaled down from that icon.
 */
package com.cyderex.ide.ui.wizards;

import java.awt.image.BufferedImage;

final class AndroidIconsImagesProvider extends AbstractIconsMobileImagesProvider {
	
	/**
	 * Index-aligned with NAMES, so 72 pairs with hdpi and 36 with ldpi. Names are appended
	 * straight onto outputPath with no separator.
	 */
	private static final int[] DIMS = new int[] {72, 36, 48, 96};
	private static final String[] NAMES = new String[] {"hdpi", "ldpi", "mdpi", "xhdpi"};
	
	public AndroidIconsImagesProvider() {
		super(MobileBuildImagesWizard.Context.MobilePlatform.ANDROID);
	}
	
	@Override
	public void doGenerateImages(String inputPath, String outputPath) throws Exception {
		BufferedImage xxHdpiIcon = resizeImage(get32BitBufferedImage(
                readImage(inputPath)), 192, 192, 6);
		writeImage(xxHdpiIcon, outputPath + "xxhdpi.png", "png");
		for (int i = 0; i < DIMS.length; i++) {
			writeImage(resizeImage(xxHdpiIcon, DIMS[i], DIMS[i], 6),
					outputPath + NAMES[i] + ".png", "png");
		}
	}

}
