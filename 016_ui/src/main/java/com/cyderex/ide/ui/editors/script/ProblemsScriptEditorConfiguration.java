/*
 * Maps a problems script to its script kind by the name of the directory three levels above the
 * file.
 */
package com.cyderex.ide.ui.editors.script;

import com.cyderex.commons.mf.ui.editors.script.DefaultScriptEditorConfiguration;
import com.cyderex.ide.units.editors.UnitTemplateEditorInput;

import java.io.File;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.part.FileEditorInput;

/**
 * Common configuration for problems scripts.
 */
public class ProblemsScriptEditorConfiguration extends DefaultScriptEditorConfiguration {

	@Nullable
	public String getScriptKind(IEditorInput input) {
		String dirName = getDefinitionsDirName(input);
		// "ValidationRules" gives "vrule" and "Events" gives "event". "Components", any other name
		// and a null name all give "comp".
		if ("ValidationRules".equals(dirName)) {
			return "vrule";
		}
		if ("Events".equals(dirName)) {
			return "event";
		}
		if ("Components".equals(dirName)) {
			return "comp";
		}
		return "comp";
	}

	@Nullable
	private String getDefinitionsDirName(IEditorInput input) {
		// Both input kinds climb three ancestors from the file, so a file at
		// ValidationRules/a/b/file resolves to "ValidationRules". The path must have that many
		// ancestors.
		if (input instanceof UnitTemplateEditorInput) {
			File file = ((UnitTemplateEditorInput) input).getFile()
					.getParentFile();
			return file.getParentFile().getParentFile().getName();
		}
		if (input instanceof FileEditorInput) {
			IFile file = ((FileEditorInput) input).getFile();
			return file.getParent().getParent().getParent().getName();
		}
		// Other input types yield no directory name, which getScriptKind turns into "comp".
		return null;
	}
}
