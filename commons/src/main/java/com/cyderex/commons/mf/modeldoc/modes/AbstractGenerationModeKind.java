/*
 * Holds the three fixed values of a generation mode kind, namely its output format, style folder
 * and the file opened afterwards, behind final getters that subclasses cannot override.
 */
package com.cyderex.commons.mf.modeldoc.modes;

/**
 * The plain implementation of a mode kind.
 */
public abstract class AbstractGenerationModeKind implements IGenerationModeKind {

	private final IGenerationModeKindFactory.Kind kind;
	private final String styleFolder;
	private final String fileToOpen;

	protected AbstractGenerationModeKind(IGenerationModeKindFactory.Kind kind, String styleFolder, String fileToOpen) {
		this.kind = kind;
		this.styleFolder = styleFolder;
		this.fileToOpen = fileToOpen;
	}

	@Override
	public final IGenerationModeKindFactory.Kind getKind() {
		return kind;
	}

	@Override
	public final String getStyleFolder() {
		return styleFolder;
	}

	@Override
	public final String getFileToOpen() {
		return fileToOpen;
	}

	@Override
	public String toString() {
		// Gives the constant's name (e.g. MULTI_HTML), not its readable label.
		return kind.name();
	}
}
