package com.cyderex.commons.mf.ui.editors;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;

/**
 * Makes the entries of the navigation history of the model editors: where the user was (the page
 * and the element it shows, given as XPaths) with a label and the editor's extra state.
 */
public abstract class MFNavigationLocationProvider {

	private static long lastId;

	protected static synchronized String genNewId() {
		return Long.toString(++lastId);
	}

	/** The label of the entry for the model shown in the element's page, or null for no entry. */
	protected abstract String computeCandidateLabel(IMFElement model, IMFElement graphEditorInputElement);

	protected abstract MFNavigationMarkerModel createMFNavigationMarkerModel(String graphEditorPath,
			String graphEditorInputPath, String label, MFNavigationMarkerModel.ExtraInfo extraInfo) throws Exception;

	/** An entry for the model shown by the editor, or null when it gets none. */
	public MFNavigationMarkerModel createMarkerModel(MFGraphEditor graphEditor, IMFElement model,
			String graphEditorPath, String graphEditorInputPath, String modelPath) throws Exception {
		String label = computeCandidateLabel(model, graphEditor.getGraphEditorInputElement());
		if (label == null) {
			return null;
		}
		String extra = graphEditor.getSelectionHandler() == null ? null
				: graphEditor.getSelectionHandler().getNavigationExtraInfo(graphEditor);
		MFNavigationMarkerModel markerModel = createMFNavigationMarkerModel(graphEditorPath, graphEditorInputPath,
				label, extra == null ? null : new MFNavigationMarkerModel.ExtraInfo(extra));
		if (modelPath != null) {
			markerModel.addLocation(modelPath);
		}
		return markerModel;
	}

	/** One entry of the navigation history. */
	public abstract static class MFNavigationMarkerModel {

		/** Editor-specific state kept with the entry. */
		public static final class ExtraInfo {

			private final String content;

			public ExtraInfo(String content) {
				this.content = content;
			}

			public String getContent() {
				return content;
			}
		}

		/** Another page to go to than the one recorded. */
		public static final class CustomInfo {

			public final String graphEditorPath;
			public final IMFElement graphEditorElement;
			public final MFGraphEditor graphEditor;
			public final String graphEditorInputPath;

			public CustomInfo(String graphEditorPath, IMFElement graphEditorElement, MFGraphEditor graphEditor,
					String graphEditorInputPath) {
				this.graphEditorPath = graphEditorPath;
				this.graphEditorElement = graphEditorElement;
				this.graphEditor = graphEditor;
				this.graphEditorInputPath = graphEditorInputPath;
			}
		}

		protected final String id;

		protected final String baseLabel;

		private String graphEditorPath;

		private String graphEditorInputPath;

		private final boolean cloned;

		private final ExtraInfo extraInfo;

		private final Set<String> locations = new LinkedHashSet<String>();

		protected MFNavigationMarkerModel(String id, String graphEditorPath, String graphEditorInputPath,
				boolean cloned, String label, ExtraInfo extraInfo) throws Exception {
			this.id = id;
			this.graphEditorPath = graphEditorPath;
			this.graphEditorInputPath = graphEditorInputPath;
			this.cloned = cloned;
			this.baseLabel = label;
			this.extraInfo = extraInfo;
		}

		protected abstract MFNavigationMarkerModel createClone() throws Exception;

		public MFNavigationMarkerModel getClone() throws Exception {
			MFNavigationMarkerModel clone = createClone();
			clone.locations.addAll(locations);
			return clone;
		}

		/** Another page to show than the recorded one, or null. */
		public CustomInfo getCustomInfo(MFMultiEditor multiEditor, MFGraphEditor graphEditor, String graphEditorPath,
				String graphEditorInputPath) {
			return null;
		}

		/** The page path to use in the model as it is now. */
		public String recomputeGraphEditorPath(IMFRootElement inputModel) throws Exception {
			return graphEditorPath;
		}

		public String getId() {
			return id;
		}

		public String getLabel() {
			return baseLabel;
		}

		public boolean isCloned() {
			return cloned;
		}

		public String getGraphEditorPath() {
			return graphEditorPath;
		}

		protected void setGraphEditorPath(String graphEditorPath) {
			this.graphEditorPath = graphEditorPath;
		}

		public String getGraphEditorInputPath() {
			return graphEditorInputPath;
		}

		protected void setGraphEditorInputPath(String graphEditorInputPath) {
			this.graphEditorInputPath = graphEditorInputPath;
		}

		/** The path of the page's input element to use in the model as it is now. */
		public String recomputeGraphEditorInputPath(IMFRootElement inputModel) throws Exception {
			return graphEditorInputPath;
		}

		public ExtraInfo getExtraInfo() {
			return extraInfo;
		}

		/** The XPaths of the selected elements. */
		public Set<String> getLocations() {
			return Collections.unmodifiableSet(locations);
		}

		public void addLocation(String xpath) {
			locations.add(xpath);
		}
	}
}
