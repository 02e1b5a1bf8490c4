package com.cyderex.commons.mf.modeldoc.modes;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.model.Item;

import java.util.List;

/**
 * The kinds of documentation output a kind of model offers, and the comments it documents.
 */
public interface IGenerationModeKindFactory {

	/** The output formats. */
	enum Kind {
		MULTI_HTML("HTML (one page per element)"), SINGLE_HTML("HTML (single page)"), PDF("PDF"), RTF("RTF");

		/** The stored value: the constant's name, so Kind.valueOf(id) gives the kind back. */
		public final String id = name();

		public final String label;

		Kind(String label) {
			this.label = label;
		}
	}

	/** The mode kind of an output format, null when not offered. */
	IGenerationModeKind getGenerationModeKind(Kind kind);

	/** The kinds of comments documented with the settings. */
	List<Item.ItemCommentDataType> getCommentDataTypes(GenerationSettings generationSettings);
}
