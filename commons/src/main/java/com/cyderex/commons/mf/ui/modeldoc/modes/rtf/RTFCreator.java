package com.cyderex.commons.mf.ui.modeldoc.modes.rtf;

import java.io.OutputStream;
import java.io.Writer;
import java.util.List;

import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.ui.modeldoc.modes.pdf.PDFCreator;
import com.lowagie.text.Chapter;
import com.lowagie.text.DocWriter;
import com.lowagie.text.DocumentException;

/**
 * Writes the model documentation as one RTF file ({@code index.rtf}) with the same chapters and
 * tables as the PDF one, through iText's RTF writer.
 */
public class RTFCreator extends PDFCreator {

	public RTFCreator(Writer log, List<ModelDocAttributeType> modelDocAttrTypes) {
		super(log, modelDocAttrTypes);
	}

	@Override
	protected String getFileName() {
		return "index.rtf";
	}

	@Override
	protected DocWriter createWriter(com.lowagie.text.Document document, OutputStream out) throws DocumentException {
		return com.lowagie.text.rtf.RtfWriter2.getInstance(document, out);
	}

	/** Whether the page of an element of that tag starts a chapter after the last one. */
	protected boolean needsNewChapter(Chapter lastChapter, String elementTag, String lastChapterTag) {
		return true;
	}

	/** Whether the section of the page is numbered one level deeper in the last chapter. */
	protected boolean incNumberDepth(Chapter lastChapter, String elementTag, String lastChapterTag) {
		return false;
	}

	@Override
	protected final boolean needsNewChapter(String elementTag, String lastChapterTag) {
		return needsNewChapter(getCurrentChapter(), elementTag, lastChapterTag);
	}

	@Override
	protected final boolean incNumberDepth(String elementTag, String lastChapterTag) {
		return incNumberDepth(getCurrentChapter(), elementTag, lastChapterTag);
	}
}
