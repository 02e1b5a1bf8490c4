/*
 * Adds a diagram image format to the inherited generation settings, passing every constructor
 * argument straight to the base class.
 */
package com.cyderex.commons.mf.ui.modeldoc;

import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationModeKindFactory;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.util.List;

/**
 * Generation settings with the image format the diagrams are exported in (PNG unless set).
 */
public class DefaultGenerationSettings extends GenerationSettings {

	private MFUIPlugin.ImageFormat diagramFormat = MFUIPlugin.ImageFormat.PNG;

	public DefaultGenerationSettings(IGenerationModeKindFactory generationModeKindFactory, int maxDiagramWidth,
			List<CustomBooleanPref> customBooleanPrefList, String modelName, String styleName, boolean bulk) {
		// All six arguments reach the base constructor unchanged, and the format stays PNG until
		// setDiagramFormat is called.
		super(generationModeKindFactory, maxDiagramWidth, customBooleanPrefList, modelName, styleName, bulk);
	}

	public MFUIPlugin.ImageFormat getDiagramFormat() {
		return diagramFormat;
	}

	public void setDiagramFormat(MFUIPlugin.ImageFormat diagramFormat) {
		// A null argument resets the format to PNG, so getDiagramFormat never returns null.
		this.diagramFormat = diagramFormat != null ? diagramFormat : MFUIPlugin.ImageFormat.PNG;
	}
}
