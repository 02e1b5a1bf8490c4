package com.cyderex.commons.mf.modeldoc.modes;

import java.io.File;
import java.io.IOException;

import org.dom4j.Document;

/**
 * Writes a documentation (the XML made by ModelDoc.createDocument) in an output format.
 */
public interface IGenerationMode {

	IGenerationModeKind getGenerationModeKind();

	/** The folder the documentation is written to. */
	File getTargetDir();

	/** Writes the documentation; returns the file to open. */
	File write(Document modelDoc) throws IOException;
}
