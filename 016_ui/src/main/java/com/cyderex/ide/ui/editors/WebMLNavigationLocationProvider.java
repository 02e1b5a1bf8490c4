/*
 * Supplies WebML-specific entries for the editor's navigation history. Candidate labels name an
 * element together with its nearest ancestor-or-self that holds view components or operations.
 * Each location gets a marker model that can redirect navigation to the editor of a preferred
 * definitions bag. The marker model also rebuilds its stored editor and input paths from the first
 * recorded location before the inherited recomputation runs.
 */
package com.cyderex.ide.ui.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.editors.MFNavigationLocationProvider;
import com.cyderex.ide.model.IDefinitionsBag;
import com.cyderex.ide.model.IModuleDefinitionContainer;
import com.cyderex.ide.model.IWebMLElement;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

@SuppressWarnings("deprecation")
public class WebMLNavigationLocationProvider extends
		MFNavigationLocationProvider {

	/**
	 * Returns null for missing inputs, web projects and non-WebML elements. Otherwise it joins the
	 * container label and then the element label with " > ", e.g. "Page1 > Entry1". When the
	 * element is its own container, only one label appears.
	 */
	@Override
	protected String computeCandidateLabel(final IMFElement model,
			final IMFElement graphEditorInputElement) {
		if (model == null || graphEditorInputElement == null)
			return null;
		if (model instanceof IWebProject)
			return null;
		if (model instanceof IWebMLElement
				&& graphEditorInputElement instanceof IWebMLElement) {
			final IWebMLElement webMLElement = (IWebMLElement) model;
			final List<String> labels = new ArrayList<String>();
			final Set<IWebMLElement> elements = new HashSet<IWebMLElement>();

			// nearest ancestor (or self) holding view components or operations
			IMFElement container = null;
			// The walk starts at the element itself, so an element holding ViewComponents or
			// Operations counts as its own container.
			IMFElement e = model;
			while (e != null) {
				if (e.selectSingleElement("ViewComponents") != null || e.selectSingleElement("Operations") != null) {
					container = e;
					break;
				}
				e = e.getParentElement();
			}

			if (container != null && !elements.contains(container)) {
				elements.add((IWebMLElement) container);
				labels.add(WebMLElementLabelProvider.INSTANCE.getText(container));
			}

			if (!elements.contains(webMLElement))
				labels.add(WebMLElementLabelProvider.INSTANCE
						.getText(webMLElement));
			if (labels.isEmpty())
				return null;
			return StringUtils.join(labels, " > ");
		}
		return null;
	}

	@Override
	protected MFNavigationMarkerModel createMFNavigationMarkerModel(
			final String graphEditorPath, final String graphEditorInputPath,
			final String label, final MFNavigationMarkerModel.ExtraInfo extraInfo) throws Exception {
		// New markers get a fresh id from genNewId and are flagged as not cloned.
		return new WebMLNavigationMarkerModel(genNewId(), graphEditorPath,
				graphEditorInputPath, false, label, extraInfo);
	}

	/**
	 * Marker model that can move a WebML navigation target to the graph editor chosen for its
	 * container.
	 */
	private static final class WebMLNavigationMarkerModel extends
			MFNavigationMarkerModel {

		protected WebMLNavigationMarkerModel(final String id,
				final String graphEditorPath,
				final String graphEditorInputPath, final boolean cloned,
				final String label, final ExtraInfo extraInfo)
				throws Exception {
			super(id, graphEditorPath, graphEditorInputPath, cloned, label,
					extraInfo);
		}

		@Override
		protected MFNavigationMarkerModel createClone() throws Exception {
			// A clone reuses the id, base label, paths and extra info, and is flagged as cloned.
			return new WebMLNavigationMarkerModel(id, getGraphEditorPath(),
					getGraphEditorInputPath(), true, baseLabel, getExtraInfo());
		}

		@Override
		public CustomInfo getCustomInfo(final MFMultiEditor multiEditor,
				final MFGraphEditor graphEditor,
				final String graphEditorPath,
				final String graphEditorInputPath) {
			// A redirect is returned only when three things hold. The editor path must resolve to
			// a definitions bag, and the input path to a module definition container. The
			// preferred bag for that container must also be open in a different editor than the
			// current one. The input path is kept unchanged. Any failure, including a missing
			// editor for the preferred bag, is logged and yields null.
			try {
				final IMFRootElement rootElement = multiEditor.getInputModel();
				final IMFElement graphEditorElement = rootElement.selectSingleElement(graphEditorPath);
				if (!(graphEditorElement instanceof IDefinitionsBag)) return null;

				final IMFElement graphEditorInputElement = rootElement.selectSingleElement(graphEditorInputPath);
				if (!(graphEditorInputElement instanceof IModuleDefinitionContainer)) return null;

				final IDefinitionsBag bag = (IDefinitionsBag) graphEditorElement;
				final IModuleDefinitionContainer container = (IModuleDefinitionContainer) graphEditorInputElement;
				final IMFElement newGraphEditorElement = AbstractWebMLSelectionHandler.computePreferredDefinitionsBag(bag, container);
				final MFGraphEditor newGraphEditor = Preconditions.checkNotNull(multiEditor.getEditor(newGraphEditorElement));
				if (newGraphEditor == graphEditor) return null;

				final String newGraphEditorPath = newGraphEditorElement.getXPath();
				return new CustomInfo(newGraphEditorPath, newGraphEditorElement, newGraphEditor, graphEditorInputPath);
			} catch (final Throwable t) {
				Logs.logError(t,  WRUIPlugin.getDefault().getBundle());
				return null;
			}
		}



		@Override
		public String recomputeGraphEditorPath(final IMFRootElement inputModel) throws Exception {
			// The graph editor path is rebuilt from the first location the set's iterator yields,
			// then the inherited recomputation runs. With no locations, the stored path is left
			// unchanged.
			final Set<String> locations = getLocations();
			if (!locations.isEmpty()) {
				final IMFElement element = inputModel.selectSingleElement(locations.iterator().next());
				setGraphEditorPath(AbstractWebMLSelectionHandler.computeGraphEditorPath(element));
			}
			return super.recomputeGraphEditorPath(inputModel);
		}

		@Override
		public String recomputeGraphEditorInputPath(final IMFRootElement inputModel) throws Exception {
			// The input path is derived the same way, from that first location, before delegating
			// to the superclass.
			final Set<String> locations = getLocations();
			if (!locations.isEmpty()) {
				final IMFElement element = inputModel.selectSingleElement(locations.iterator().next());
				setGraphEditorInputPath(AbstractWebMLSelectionHandler.computeGraphEditorInputPath(element));
			}
			return super.recomputeGraphEditorInputPath(inputModel);
		}

	}

}
