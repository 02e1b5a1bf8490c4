/*
 * Maps each output kind of WebML documentation to a shared mode object naming the style directory
 * and the file to open after generation, and lists which comment data types the documentation
 * includes. The four mode objects are created once as static constants and handed out by
 * getGenerationModeKind.
 */
package com.cyderex.ide.core.modeldoc.modes;

import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.ModelDoc;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.AbstractGenerationModeKind;
import com.cyderex.commons.mf.modeldoc.modes.AbstractGenerationModeKindFactory;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKind;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.ide.core.WebMLCommentProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class WebMLGenerationModeKindFactory extends AbstractGenerationModeKindFactory {

	/**
	 * Multi-page HTML opens the index page carrying the standard sheet's page prefix; single-page
	 * HTML opens plain index.html.
	 */
	private static final IGenerationModeKind MULTI_HTML = new WebMLGenerationModeKind(
			IGenerationModeKindFactory.Kind.MULTI_HTML, ModelDocSheet.STANDARD_SHEET_KIND.pagePrefix + "index.html");

	private static final IGenerationModeKind SINGLE_HTML = new WebMLGenerationModeKind(
			IGenerationModeKindFactory.Kind.SINGLE_HTML, "index.html");

	private static final IGenerationModeKind PDF = new WebMLGenerationModeKind(IGenerationModeKindFactory.Kind.PDF,
			"WebProject.pdf");

	private static final IGenerationModeKind RTF = new WebMLGenerationModeKind(IGenerationModeKindFactory.Kind.RTF,
			"WebProject.rtf");

	public static final IGenerationModeKindFactory INSTANCE = new WebMLGenerationModeKindFactory();

	public IGenerationModeKind getGenerationModeKind(IGenerationModeKindFactory.Kind kind) {
		if (IGenerationModeKindFactory.Kind.MULTI_HTML == kind) {
			return MULTI_HTML;
		} else if (IGenerationModeKindFactory.Kind.SINGLE_HTML == kind) {
			return SINGLE_HTML;
		} else if (IGenerationModeKindFactory.Kind.PDF == kind) {
			return PDF;
		} else if (IGenerationModeKindFactory.Kind.RTF == kind) {
			return RTF;
		} else {
			// Any other kind, or a null kind, yields null, so callers must handle a missing mode.
			return null;
		}
	}

	private static final class WebMLGenerationModeKind extends AbstractGenerationModeKind {

		protected WebMLGenerationModeKind(IGenerationModeKindFactory.Kind kind, String fileToOpen) {
			// Every kind uses the same style directory, joined with the platform separator, giving
			// HTML\CydeRexDocStyle on Windows.
			super(kind, "HTML" + File.separator + "CydeRexDocStyle", fileToOpen);
		}
	}

	public final List<Item.ItemCommentDataType> getCommentDataTypes(GenerationSettings generationSettings) {
		// A new list is built per call, with the WebML comment type always first.
		List<Item.ItemCommentDataType> types = new ArrayList<Item.ItemCommentDataType>();
		types.add(WebMLCommentProvider.WEBML_COMMENT_DATA_TYPE);
		// The description type is added only when ModelDoc.ENABLE_DESCRIPTION is set, giving one
		// or two entries.
		if (ModelDoc.ENABLE_DESCRIPTION)
			types.add(IMFCommentProvider.DESCRIPTION_COMMENT_DATA_TYPE);
		return types;
	}
}
