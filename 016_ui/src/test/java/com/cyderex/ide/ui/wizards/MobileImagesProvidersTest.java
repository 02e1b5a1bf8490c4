/*
 * Checks the Android image providers against a temporary folder. Each provider reads a master PNG
 * and writes resized copies into the folder path, which is passed with a trailing separator. The
 * icon provider writes one square file per density; the splash provider writes portrait and
 * landscape files as its two flags ask.
 */
package com.cyderex.ide.ui.wizards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Branding images of a mobile project generated from one master image. */
public class MobileImagesProvidersTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void androidIconsAreWrittenInEveryDensity() throws Exception {
		File master = tmp.newFile("master.png");
		// The 500 by 400 master is not square, yet every icon comes out square: 36, 48, 72, 96 and
		// 192 pixels from ldpi to xxhdpi.
		ImageIO.write(new BufferedImage(500, 400, BufferedImage.TYPE_INT_RGB), "png", master);
		AndroidIconsImagesProvider provider = new AndroidIconsImagesProvider();
		File out = new File(tmp.getRoot(), "project/" + provider.getRelativePath() + "/");
		provider.generateImages(master.getPath(), out.getPath() + "/", true, true);

		assertEquals("Icons/android", provider.getRelativePath());
		assertSize(new File(out, "xxhdpi.png"), 192, 192);
		assertSize(new File(out, "hdpi.png"), 72, 72);
		assertSize(new File(out, "ldpi.png"), 36, 36);
		assertSize(new File(out, "mdpi.png"), 48, 48);
		assertSize(new File(out, "xhdpi.png"), 96, 96);
	}

	@Test
	public void androidSplashScreensFollowTheOrientationFlags() throws Exception {
		File master = tmp.newFile("splash.png");
		ImageIO.write(new BufferedImage(1000, 1000, BufferedImage.TYPE_INT_ARGB), "png", master);
		File out = tmp.newFolder("screens");
		// With the flags true, false only the portrait file is written, and mdpi portrait is 320
		// by 480.
		new AndroidSplashScreenImagesProvider().generateImages(master.getPath(), out.getPath() + "/", true, false);

		assertSize(new File(out, "screen-mdpi-portrait.png"), 320, 480);
		assertTrue(!new File(out, "screen-mdpi-landscape.png").exists());
	}

	@Test(expected = IOException.class)
	public void aFileThatIsNoImageIsRefused() throws Exception {
		// An empty .txt file cannot be read as an image, so the provider is expected to throw
		// IOException.
		File master = tmp.newFile("master.txt");
		new AndroidIconsImagesProvider().generateImages(master.getPath(), tmp.getRoot().getPath() + "/out/", true, true);
	}

	private static void assertSize(File file, int width, int height) throws IOException {
		BufferedImage image = ImageIO.read(file);
		// The file name is the failure message, so a wrong size names its density.
		assertEquals(file.getName(), width, image.getWidth());
		assertEquals(file.getName(), height, image.getHeight());
	}
}
