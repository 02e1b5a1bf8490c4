/*
 * Builds the iOS splash screen PNG set from one source image. The source is read, converted to
 * 32-bit and resized to a 2732 by 2732 square, and every later image is derived from that square
 * rather than from the source. Smaller squares of 2208, 1334, 1242 and 1278 pixels are resized
 * from it, and wide or tall slices are cut from each square and written beside it. The universal
 * files are always written. The two flags decide only whether the iphone and ipad comany and
 * anycom files are written.
 */
package com.cyderex.ide.ui.wizards;

import java.awt.image.BufferedImage;

final class IOSSplashScreensImagesProvider extends
		AbstractSplashMobileImagesProvider {

	/**
	 * Passes the iOS platform to the abstract base; no other state is set here.
	 */
	public IOSSplashScreensImagesProvider() {
		super(MobileBuildImagesWizard.Context.MobilePlatform.IOS);
	}

	@Override
	public void doGenerateImages(String source, String platformFolderPath,
			boolean portraitRequired, boolean landscapeRequired)
			throws Exception {
		// The source's own size never reaches later steps, because every output starts from the
		// 2732 square produced below.
		BufferedImage fullImage = readImage(source);
		BufferedImage fullImage32bit = get32BitBufferedImage(fullImage);
		BufferedImage resizedFullImage = resizeImage(fullImage32bit, 2732,
				2732, 6);
		BufferedImage scaledImage = resizedFullImage;
		// platformFolderPath is joined by plain string concatenation, so it must already end with
		// a path separator or the file name fuses onto the folder name.
		String caricareDefault = platformFolderPath
				+ "Default@2x~universal~anyany.png";
		writeImage(scaledImage, caricareDefault, "png");

		// The offsets are symmetric: 727 + 1278 + 727 = 2732. The tall slice therefore keeps equal
		// margins inside the 2732 square, and the next call swaps width and height to make the
		// wide slice.
		BufferedImage croppedImage = cropMyImage(scaledImage, 1278, 2732, 727,
				0);
		String splashAnyCom = platformFolderPath
				+ "Default@2x~universal~comany.png";
		writeImage(croppedImage, splashAnyCom, "png");

		BufferedImage croppedImage2 = cropMyImage(scaledImage, 2732, 1278, 0,
				727);
		String splashComAny = platformFolderPath
				+ "Default@2x~universal~anycom.png";
		writeImage(croppedImage2, splashComAny, "png");

		BufferedImage scaledImage2 = resizeImage(resizedFullImage, 1334, 1334,
				6);
		// The same symmetry holds on the 1334 square: 292 + 750 + 292 = 1334.
		BufferedImage croppedImage3 = cropMyImage(scaledImage2, 1334, 750, 0,
				292);
		String splashComCom = platformFolderPath
				+ "Default@2x~universal~comcom.png";
		writeImage(croppedImage3, splashComCom, "png");

		BufferedImage scaledImage3 = resizeImage(resizedFullImage, 2208, 2208,
				6);
		String caricareDefault3 = platformFolderPath
				+ "Default@3x~universal~anyany.png";
		writeImage(scaledImage3, caricareDefault3, "png");

		// The @3x set uses a 2208 square, where 483 + 1242 + 483 = 2208.
		BufferedImage croppedImage4 = cropMyImage(scaledImage3, 2208, 1242, 0,
				483);
		String splashAnyCom3 = platformFolderPath
				+ "Default@3x~universal~anycom.png";
		writeImage(croppedImage4, splashAnyCom3, "png");

		BufferedImage croppedImage5 = cropMyImage(scaledImage3, 1242, 2208,
				483, 0);
		String splashComAny3 = platformFolderPath
				+ "Default@3x~universal~comany.png";
		writeImage(croppedImage5, splashComAny3, "png");

		BufferedImage scaledImage4 = resizeImage(resizedFullImage, 1242, 1242,
				6);
		// On the 1242 square, 246 + 750 + 246 = 1242.
		BufferedImage croppedImage6 = cropMyImage(scaledImage4, 1242, 750, 0,
				246);
		String splashComCom3 = platformFolderPath
				+ "Default@3x~universal~comcom.png";
		writeImage(croppedImage6, splashComCom3, "png");

		BufferedImage scaledImagePhoneAA = resizeImage(resizedFullImage, 1334,
				1334, 6);
		String splashPhoneAA = platformFolderPath
				+ "Default@2x~iphone~anyany.png";
		writeImage(scaledImagePhoneAA, splashPhoneAA, "png");

		BufferedImage croppedImage7 = cropMyImage(scaledImagePhoneAA, 750,
				1334, 292, 0);
		// The crop is computed even when portraitRequired is false; the flag gates only the write.
		if (portraitRequired) {
			String splashPhoneCA = platformFolderPath
					+ "Default@2x~iphone~comany.png";
			writeImage(croppedImage7, splashPhoneCA, "png");
		}

		BufferedImage croppedImage8 = cropMyImage(scaledImagePhoneAA, 1334,
				750, 0, 292);
		if (landscapeRequired) {
			String splashPhoneAC = platformFolderPath
					+ "Default@2x~iphone~anycom.png";
			writeImage(croppedImage8, splashPhoneAC, "png");
		}
		// The comcom file is written whatever landscapeRequired is, and it reuses the same wide
		// crop as the anycom file. This file exists even when landscape is off.
		String splashPhoneCC = platformFolderPath
				+ "Default@2x~iphone~comcom.png";
		writeImage(croppedImage8, splashPhoneCC, "png");

		BufferedImage scaledImagePhoneAA3 = resizeImage(resizedFullImage, 2208,
				2208, 6);
		String splashPhoneAA3 = platformFolderPath
				+ "Default@3x~iphone~anyany.png";
		writeImage(scaledImagePhoneAA3, splashPhoneAA3, "png");

		BufferedImage croppedImage9 = cropMyImage(scaledImagePhoneAA3, 1242,
				2208, 483, 0);
		if (portraitRequired) {
			String splashPhoneCA3 = platformFolderPath
					+ "Default@3x~iphone~comany.png";
			writeImage(croppedImage9, splashPhoneCA3, "png");
		}

		BufferedImage croppedImage10 = cropMyImage(scaledImagePhoneAA3, 2208,
				1242, 0, 483);
		if (landscapeRequired) {
			String splashPhoneAC3 = platformFolderPath
					+ "Default@3x~iphone~anycom.png";
			writeImage(croppedImage10, splashPhoneAC3, "png");
		}
		String splashPhoneCC3 = platformFolderPath
				+ "Default@3x~iphone~comcom.png";
		writeImage(croppedImage10, splashPhoneCC3, "png");

		// This aliases resizedFullImage, so the iPad @2x images come from the 2732 square with no
		// further resize and match the universal @2x crops.
		BufferedImage scaledImagePhoneAA7 = resizedFullImage;
		String splashPhoneAA7 = platformFolderPath
				+ "Default@2x~ipad~anyany.png";
		writeImage(scaledImagePhoneAA7, splashPhoneAA7, "png");

		BufferedImage croppedImage11 = cropMyImage(scaledImagePhoneAA7, 1278,
				2732, 727, 0);
		if (portraitRequired) {
			String splashPhoneCA7 = platformFolderPath
					+ "Default@2x~ipad~comany.png";
			writeImage(croppedImage11, splashPhoneCA7, "png");
		}

		BufferedImage croppedImage12 = cropMyImage(scaledImagePhoneAA7, 2732,
				1278, 0, 727);
		if (landscapeRequired) {
			String splashPhoneAC7 = platformFolderPath
					+ "Default@2x~ipad~anycom.png";
			writeImage(croppedImage12, splashPhoneAC7, "png");
		}

		// Unlike the phone comcom files, the iPad comcom image is a 1278 square resize rather than
		// a crop.
		BufferedImage scaledIpadComCom = resizeImage(scaledImagePhoneAA7, 1278,
				1278, 6);
		String splashIpadComCom = platformFolderPath
				+ "Default@2x~ipad~comcom.png";
		writeImage(scaledIpadComCom, splashIpadComCom, "png");

	}

}
