/*
 * Generates the set of iOS app icon PNGs from one source image by scaling it once to 1024 pixels
 * square and then scaling that copy to each listed size.
 */
package com.cyderex.ide.ui.wizards;

import java.awt.image.BufferedImage;

final class IOSIconsImagesProvider extends AbstractIconsMobileImagesProvider {
	
	/**
	 * Square edge lengths in pixels, paired by index with NAMES; both arrays must keep the same
	 * length and order, so index 0 writes a 57 by 57 icon.png.
	 */
	private static final int[] DIMS = new int[] { 57, 114, 40, 80, 50, 100, 60, 120, 180, 72, 144, 76, 152, 167, 29, 58, 87, 1024 };
	
	private static final String NAMES[] = new String[] { "icon", "icon@2x", "icon-40", "icon-40@2x", "icon-50", "icon-50@2x", "icon-60", "icon-60@2x", "icon-60@3x", "icon-72", "icon-72@2x", "icon-76", "icon-76@2x", "icon-83.5@2x", "icon-small", "icon-small@2x", "icon-small@3x", "icon-1024" };
	
	public IOSIconsImagesProvider() {
		super(MobileBuildImagesWizard.Context.MobilePlatform.IOS);
	}

	@Override
	public void doGenerateImages(String genIconPath, String iosFolder) throws Exception {
		BufferedImage image = get32BitBufferedImage(readImage(genIconPath));
		
		// prepare a 1024x1024 image with alpha channel as the base for all sizes
		BufferedImage xxHdpiIcon = resizeImage(image, 1024, 1024, 6);
		
		for (int index = 0; index < DIMS.length; index++) {
			BufferedImage resizedIcon = resizeImage(xxHdpiIcon, DIMS[index], DIMS[index], 6);
			
			// The name is appended directly to iosFolder, so that path must end with a separator.
			writeImage(resizedIcon, iosFolder + NAMES[index] + ".png", "png");
		}
	}
}
