package com.cyderex.commons.mf.ui.modeldoc.modes.pdf;

import java.io.File;

import com.lowagie.text.Document;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;

import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;

/** What a creator writes with: the document, the folder of the output (images are found under it), the front matter and the fonts. */
public class PDFCreatorContext {

	public final Document document;

	public final File targetDir;

	public final GenerationDocInfo docInfo;

	public final Font titleFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 16);

	public final Font headingFont = FontFactory.getFont(FontFactory.HELVETICA_BOLD, 11);

	public final Font normalFont = FontFactory.getFont(FontFactory.HELVETICA, 9);

	public final Font commentFont = FontFactory.getFont(FontFactory.HELVETICA_OBLIQUE, 9);

	public PDFCreatorContext(Document document, File targetDir, GenerationDocInfo docInfo) {
		this.document = document;
		this.targetDir = targetDir;
		this.docInfo = docInfo;
	}
}
