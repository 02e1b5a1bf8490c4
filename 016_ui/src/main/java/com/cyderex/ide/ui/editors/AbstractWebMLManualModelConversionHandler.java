/*
 * Checks whether a project's Model.wr marks its WebProject element with sample2="true" by
 * streaming lines until the attribute is found or the start tag's ">" closes it. If the tag never
 * appears, the answer is false. The constructor accepts only the "webml" model id.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.google.common.io.CharSource;
import com.google.common.io.LineProcessor;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.mf.IManualModelConversionHandler;

import java.io.IOException;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;

abstract class AbstractWebMLManualModelConversionHandler extends
		IManualModelConversionHandler.AbstractManualModelConversionHandler {

	public AbstractWebMLManualModelConversionHandler(String modelId) {
		super(modelId);
		// Any other model id throws IllegalArgumentException.
		Preconditions.checkArgument("webml".equals(modelId));
	}

	/**
	 * Tells whether the project's model file marks the WebProject as a sample2 project.
	 */
	public boolean isSample(IProject project) throws IOException {
		IFile modelFile = project.getFile("Model.wr");
		return hasSample2(modelFile);
	}

	private final boolean hasSample2(IFile file) throws IOException {
		// A one-element array lets the anonymous processor hand back its answer, since the
		// processor's own result is not used.
		final boolean[] found = new boolean[1];
		CharSource source = Workspaces.asCharSource(file);
		Boolean.TRUE.equals(source.readLines(new LineProcessor<Boolean>() {

			private final String TAG = "<WebProject";

			private boolean webProjectTagFound = false;

			@Override
			public boolean processLine(String line) throws IOException {
				if (line != null) {
					int index = line.indexOf(TAG);
					if (index >= 0) {
						webProjectTagFound = true;
					}
					if (webProjectTagFound) {
						// On the tag's line the search starts after "<WebProject", and on later
						// lines it starts at column 0. The attribute test runs before the ">"
						// test, so in <WebProject name="x" sample2="true"> it is found first.
						int _nextToChar = index >= 0 ? index + TAG.length() : 0;
						int indexSampleVersion = line.indexOf(
								" sample2=\"true\"", _nextToChar);
						if (indexSampleVersion >= 0) {
							found[0] = true;
							return false;
						} else if (line.indexOf(">", _nextToChar) >= 0) {
							// end tag when webproject was found
							found[0] = false;
							return false;
						}
					}
					return true;
				}
				return true;
			}

			@Override
			public Boolean getResult() {
				return null;
			}
		}));
		return found[0];
	}

}
