package com.cyderex.ide.ui.jobs.modeldoc;

import com.cyderex.commons.mf.modeldoc.modes.GenerationDocInfo;
import com.cyderex.commons.mf.modeldoc.modes.HTMLGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKind;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.jobs.AbstractGenerateModelDocJob;
import com.cyderex.ide.ui.jobs.modeldoc.modes.pdf.WebMLPDFCreator;
import com.cyderex.ide.ui.jobs.modeldoc.modes.rtf.WebMLRTFCreator;

import java.io.File;
import java.io.Writer;

import org.osgi.framework.Bundle;

/**
 * The output formats of the WebML model documentation: PDF and RTF written by the WebML creators
 * (WebML attribute types, reshaped service data providers), HTML by the framework's mode.
 */
public final class WebMLGenerationModeFactory {

	public static final WebMLGenerationModeFactory INSTANCE = new WebMLGenerationModeFactory();

	private WebMLGenerationModeFactory() {
	}

	/**
	 * The mode of the kind; the job, its UI bundle and templates folder are those of the running
	 * generation (the HTML mode and the creators need no more than the target folder and log).
	 */
	public IGenerationMode getGenerationMode(IGenerationModeKindFactory.Kind kind,
			IGenerationModeKindFactory kindFactory, GenerationDocInfo docInfo, File targetDir,
			AbstractGenerateModelDocJob job, Bundle uiPluginBundle, String templatesFolderName, Writer log) {
		IGenerationModeKind modeKind = kindFactory.getGenerationModeKind(kind);
		switch (kind) {
		case PDF:
			return new WebMLPDFCreator(log).createGenerationMode(modeKind, targetDir, docInfo);
		case RTF:
			return new WebMLRTFCreator(log).createGenerationMode(modeKind, targetDir, docInfo);
		default:
			return new HTMLGenerationMode(modeKind, targetDir);
		}
	}
}
