package com.cyderex.ide.ui;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.commons.mf.ui.palette.ISpecialInputElementType;
import com.cyderex.commons.mf.ui.palette.MFPaletteToolbar;
import com.cyderex.commons.mf.ui.search.ISearchResultElement;
import com.cyderex.commons.mf.ui.search.SearchPatternData;
import com.cyderex.commons.mf.ui.search.SearchResultElementsContainer;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISection;
import com.cyderex.commons.mf.ui.views.properties.tabbed.ISectionDescriptor;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.ide.units.core.ITopPluginType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Attribute;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.gef.palette.PaletteEntry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * The rules of business modeling projects (nature com.cyderex.bpm.businessmodelingnature): their
 * web model is edited like a generic one, and their process diagrams (Processes/*.bpm) take part
 * in reference searches.
 */
public final class BusinessProjectUI {

	/** The model id of hits in process diagrams. */
	public static final String BPM_MODEL_ID = "bpm"; //$NON-NLS-1$

	private BusinessProjectUI() {
	}

	/** Session components belong to the web interaction: their palette category is hidden. */
	public static boolean isAvailablePaletteEntry(PaletteEntry paletteEntry, ISpecialInputElementType eltType,
			MFGraphEditor editor) {
		return !(MFPaletteToolbar.class.getName() + ".Session Components").equals(paletteEntry.getId()); //$NON-NLS-1$
	}

	public static boolean isComponentTypeEnabled(ITopPluginType pluginType, MFGraphEditor graphEditor) {
		return !"Session Components".equals(pluginType.getUnitProject().getExternalName()); //$NON-NLS-1$
	}

	/** The mobile tab is hidden; every other section is shown for an element. */
	public static boolean acceptPropertySection(IMFElement current, IProject project, ISectionDescriptor descriptor) {
		if (current == null || descriptor.getSectionClass() == null) {
			return false;
		}
		return !WebMLPropertyGroup.MOBILE.getId().equals(descriptor.getTargetTab());
	}

	public static boolean evaluateEditablePropertySection(IMFElement current, IProject project, ISection section) {
		return current != null;
	}

	/**
	 * Opens the process diagram of a hit in its editor, at a search marker carrying the hit's
	 * location; returns the editor (null when nothing could be opened).
	 */
	public static IEditorPart getJumpBPMResultInfo(ISearchResultElement resultElement) {
		IFile file = resultElement.getFile();
		if (file == null || !file.exists() || !PlatformUI.isWorkbenchRunning()) {
			return null;
		}
		try {
			IWorkbenchPage page = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage();
			IMarker marker = resultElement.getMarkerCreator().createMarker();
			try {
				return marker != null ? IDE.openEditor(page, marker) : IDE.openEditor(page, file);
			} finally {
				if (marker != null) {
					marker.delete();
				}
			}
		} catch (Exception e) {
			Logs.logError(e, e.getLocalizedMessage(), WRUIPlugin.getDefault().getBundle());
			return null;
		}
	}

	/**
	 * Adds to the project's hits every element of the diagrams having an attribute that refers to
	 * the searched identifier (the attribute's value, split at spaces and commas, holds it).
	 * Returns whether a hit was found.
	 */
	public static boolean searchInBusinessDiagram(SearchResultElementsContainer projectResult, Collection<IFile> diagrams,
			SearchPatternData patternData) {
		String identifier = StringUtils.trimToEmpty(patternData.getCurrentPattern());
		if (diagrams == null || diagrams.isEmpty() || identifier.length() == 0) {
			return false;
		}
		List<ISearchResultElement> hits = new ArrayList<ISearchResultElement>(projectResult.getResultElements());
		boolean found = false;
		for (IFile diagram : diagrams) {
			Document document;
			try (InputStream in = diagram.getContents(true)) {
				document = new SAXReader().read(in);
			} catch (Exception e) {
				Logs.logError(e, "Cannot read " + diagram.getFullPath(), WRUIPlugin.getDefault().getBundle()); //$NON-NLS-1$
				continue;
			}
			found |= collect(document.getRootElement(), identifier, diagram, projectResult, hits);
		}
		if (found) {
			projectResult.setResultElements(hits);
		}
		return found;
	}

	private static boolean collect(Element element, String identifier, IFile diagram, SearchResultElementsContainer container,
			List<ISearchResultElement> hits) {
		boolean found = false;
		for (Iterator<?> it = element.attributeIterator(); it.hasNext();) {
			Attribute attribute = (Attribute) it.next();
			if (!"id".equals(attribute.getName()) //$NON-NLS-1$
					&& arrayContains(StringUtils.split(attribute.getValue(), " ,"), identifier)) { //$NON-NLS-1$
				hits.add(new DiagramHit(element, diagram, container));
				found = true;
				break;
			}
		}
		for (Iterator<?> it = element.elementIterator(); it.hasNext();) {
			found |= collect((Element) it.next(), identifier, diagram, container, hits);
		}
		return found;
	}

	private static boolean arrayContains(String[] values, String value) {
		if (values != null) {
			for (String v : values) {
				if (v.equals(value)) {
					return true;
				}
			}
		}
		return false;
	}

	/** A diagram element referring to the searched identifier. */
	private static final class DiagramHit implements ISearchResultElement {
		private final IFile file;
		private final SearchResultElementsContainer container;
		private final String label;
		private final String location;
		private boolean indirect;
		private String propertyTabId;

		DiagramHit(Element element, IFile file, SearchResultElementsContainer container) {
			this.file = file;
			this.container = container;
			this.location = element.getUniquePath();
			String name = element.attributeValue("name"); //$NON-NLS-1$
			this.label = (name != null ? name : element.getName()) + " (" + file.getName() + ")"; //$NON-NLS-1$ //$NON-NLS-2$
		}

		public String getLabel() {
			return label;
		}

		public Image getImage() {
			return null;
		}

		public IFile getFile() {
			return file;
		}

		public IProject getProject() {
			return file.getProject();
		}

		public String getModelId() {
			return BPM_MODEL_ID;
		}

		public String getLocation() {
			return location;
		}

		public boolean isIndirect() {
			return indirect;
		}

		public void setIndirect(boolean indirect) {
			this.indirect = indirect;
		}

		public String getPropertyTabId() {
			return propertyTabId;
		}

		public void setPropertyTabId(String propertyTabId) {
			this.propertyTabId = propertyTabId;
		}

		public boolean belongsToOtherProject() {
			return false;
		}

		public IMarkerCreator getMarkerCreator() {
			return new IMarkerCreator() {
				public IMarker createMarker() throws CoreException {
					IMarker marker = file.createMarker(SearchResultElementsContainer.SEARCH_MARKER);
					marker.setAttribute("xpath", location); //$NON-NLS-1$
					return marker;
				}
			};
		}

		public SearchResultElementsContainer getContainer() {
			return container;
		}
	}
}
