package com.cyderex.ide.ui.wizards;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Generates the images of one kind (icons or splash screens) for one mobile platform from a master
 * image, into {@code <project>/<kind folder>/<platform folder>/} (e.g. Screens/android, where the
 * model's assets check looks for them).
 */
abstract class AbstractMobileImagesProvider {

	private final MobileBuildImagesWizard.Context.ImageKind imageKind;
	private final MobileBuildImagesWizard.Context.MobilePlatform platform;

	protected AbstractMobileImagesProvider(MobileBuildImagesWizard.Context.ImageKind imageKind,
			MobileBuildImagesWizard.Context.MobilePlatform platform) {
		this.imageKind = imageKind;
		this.platform = platform;
	}

	public final MobileBuildImagesWizard.Context.ImageKind getImageKind() {
		return imageKind;
	}

	public final MobileBuildImagesWizard.Context.MobilePlatform getPlatform() {
		return platform;
	}

	public final String getTitle() {
		return "Generating " + imageKind.getLabel() + " images for " + platform.getLabel(); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/** The output folder relative to the project, with '/' separators. */
	public final String getRelativePath() {
		return imageKind.folderName + '/' + platform.folderName;
	}

	/**
	 * Creates the output folder (a path ending with a separator) and writes the images of the
	 * master image at inputPath into it.
	 */
	public final void generateImages(String inputPath, String outputPath, boolean portrait, boolean landscape)
			throws IOException {
		if (inputPath == null) {
			throw new IOException("No master image chosen for " + imageKind.getLabel()); //$NON-NLS-1$
		}
		File outputFolder = new File(outputPath);
		if (!outputFolder.isDirectory() && !outputFolder.mkdirs()) {
			throw new IOException("Cannot create " + outputFolder); //$NON-NLS-1$
		}
		try {
			doGenerateImages(inputPath, outputPath, portrait, landscape);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	protected abstract void doGenerateImages(String inputPath, String outputPath, boolean portrait, boolean landscape)
			throws Exception;

	protected static BufferedImage readImage(String path) throws IOException {
		BufferedImage image = ImageIO.read(new File(path));
		if (image == null) {
			throw new IOException("Not a readable image: " + path); //$NON-NLS-1$
		}
		return image;
	}

	/** A copy of the image with 8-bit alpha, red, green and blue. */
	protected static BufferedImage get32BitBufferedImage(BufferedImage image) {
		BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = copy.createGraphics();
		try {
			g.drawImage(image, 0, 0, null);
		} finally {
			g.dispose();
		}
		return copy;
	}

	/** The image scaled to width x height, in a new image of the given BufferedImage type. */
	protected static BufferedImage resizeImage(BufferedImage image, int width, int height, int type) {
		BufferedImage resized = new BufferedImage(width, height, type);
		Graphics2D g = resized.createGraphics();
		try {
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
			g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.drawImage(image, 0, 0, width, height, null);
		} finally {
			g.dispose();
		}
		return resized;
	}

	/** The width x height region of the image whose top-left corner is (x, y). */
	protected static BufferedImage cropMyImage(BufferedImage image, int width, int height, int x, int y) {
		return image.getSubimage(x, y, width, height);
	}

	protected static void writeImage(BufferedImage image, String path, String format) throws IOException {
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
			throw new IOException("Cannot create " + parent); //$NON-NLS-1$
		}
		if (!ImageIO.write(image, format, file)) {
			throw new IOException("No writer for " + format); //$NON-NLS-1$
		}
	}
}
