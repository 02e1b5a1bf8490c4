package com.cyderex.commons.mf.modeldoc.modes;

/**
 * An output format with its style folder and the file opened after the generation.
 */
public interface IGenerationModeKind {

	IGenerationModeKindFactory.Kind getKind();

	/** The folder of the style (relative to the templates folder). */
	String getStyleFolder();

	/** The file (relative to the target folder) opened after the generation. */
	String getFileToOpen();
}
