/*
 * Holds the model-independent state of a documentation context and derives the project root
 * element once. It gives shared answers from that state: identifiers, owners, diagram children,
 * comment kinds, element order and attribute types. Every collection passed in is copied into a
 * read-only form, so callers cannot change it later. The icon cache is the only state changed
 * during a run, and it is guarded by its own lock. Subclasses supply the identification rule and
 * any extra attribute types.
 */
package com.cyderex.commons.mf.ui.modeldoc;

import com.cyderex.commons.mf.IMFCommentProvider;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.modeldoc.GenerationSettings;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocSheetProvider;
import com.cyderex.commons.mf.modeldoc.model.Item;
import com.cyderex.commons.mf.modeldoc.modes.IGenerationMode;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.commons.mf.ui.MFUIPlugin;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IFile;

/**
 * The part of a documentation context that does not depend on the model kind: the documented
 * models, the project, the mode and settings, identifiers, owners, diagram children and the order
 * of elements. Subclasses give texts, images, properties and the appendix.
 */
public abstract class AbstractModelDocContext implements IModelDocContext {

	private final List<IMFElement> models;
	private final Set<IMFElement> diagramModels;
	private final IFile projectFile;
	private final IGenerationMode mode;
	private final GenerationSettings generationSettings;
	private final MFUIPlugin.ImageFormat imageFormat;
	private final boolean generateAppendix;
	private final Comparator<Object> baseObjectComparator;
	private final Writer log;
	private final IMFRootElement projectRootElement;
	private List<ModelDocAttributeType> modelDocAttributeTypes;

	protected AbstractModelDocContext(List<IMFElement> models, Set<IMFElement> diagramModels, IFile projectFile,
			IGenerationMode mode, GenerationSettings generationSettings, MFUIPlugin.ImageFormat imageFormat,
			boolean generateAppendix, Comparator<Object> baseObjectComparator, Writer log) {
		// The copy makes later changes to the caller's list invisible here; a null list fails at
		// this point.
		this.models = Collections.unmodifiableList(new ArrayList<IMFElement>(models));
		// A null set becomes empty; the linked copy keeps the caller's iteration order.
		this.diagramModels = diagramModels != null ? Collections.unmodifiableSet(new LinkedHashSet<IMFElement>(diagramModels))
				: Collections.<IMFElement>emptySet();
		this.projectFile = projectFile;
		this.mode = mode;
		this.generationSettings = generationSettings;
		// A missing format falls back to PNG.
		this.imageFormat = imageFormat != null ? imageFormat : MFUIPlugin.ImageFormat.PNG;
		this.generateAppendix = generateAppendix;
		this.baseObjectComparator = baseObjectComparator;
		this.log = log;
		// The root comes from the plug-in's model of the project file when one exists, else from
		// the first documented model; it stays null with neither.
		IMFRootElement root = null;
		if (projectFile != null && MFPlugin.getDefault() != null) {
			root = MFPlugin.getDefault().getModel(projectFile);
		}
		if (root == null && !this.models.isEmpty()) {
			root = this.models.get(0).getRootElement();
		}
		this.projectRootElement = root;
	}

	/** Whether an element is identified by its qualified name (elements that stand once in a project). */
	protected abstract boolean useQNameAsIdentified(IMFElement element);

	/** The attribute types documented after the general and appearance ones. */
	protected List<ModelDocAttributeType> createModelDocAttributeTypes() {
		// With the default, the attribute types are exactly GENERAL then APPEARANCE.
		return Collections.emptyList();
	}

	/**
	 * Maps a sanitized tag to the relative path of its written icon, so each icon file is written
	 * only once per context.
	 */
	private final java.util.Map<String, String> iconPaths = new java.util.HashMap<String, String>();

	/**
	 * Writes the image once per tag as {@code icons/<tag>.png} into the output folder; returns its
	 * path relative to that folder (null without an image or output folder).
	 */
	protected String registerIconForTag(org.eclipse.swt.graphics.Image image, String tag) {
		if (image == null || tag == null || mode == null || mode.getTargetDir() == null) {
			return null;
		}
		// Characters other than letters, digits, '_', '.' and '-' become '_', e.g. "a:b c" gives
		// "a_b_c"; tags that sanitize alike share one file.
		String name = tag.replaceAll("[^A-Za-z0-9_.-]", "_");
		// The lock keeps two threads from writing the same icon file at once.
		synchronized (iconPaths) {
			String path = iconPaths.get(name);
			if (path == null) {
				path = "icons/" + name + ".png";
				java.io.File file = new java.io.File(mode.getTargetDir(), path);
				file.getParentFile().mkdirs();
				org.eclipse.swt.graphics.ImageLoader loader = new org.eclipse.swt.graphics.ImageLoader();
				loader.data = new org.eclipse.swt.graphics.ImageData[] { image.getImageData() };
				// Icons are always PNG, whatever image format the diagrams use.
				loader.save(file.getAbsolutePath(), org.eclipse.swt.SWT.IMAGE_PNG);
				iconPaths.put(name, path);
			}
			return path;
		}
	}

	public List<IMFElement> getModels() {
		return models;
	}

	public Set<IMFElement> getDiagramModels() {
		return diagramModels;
	}

	public IMFRootElement getProjectRootElement() {
		return projectRootElement;
	}

	public IFile getProjectFile() {
		return projectFile;
	}

	public IGenerationMode getMode() {
		return mode;
	}

	public GenerationSettings getGenerationSettings() {
		return generationSettings;
	}

	public MFUIPlugin.ImageFormat getImageFormat() {
		return imageFormat;
	}

	public boolean isGenerateAppendix() {
		return generateAppendix;
	}

	public Comparator<Object> getBaseObjectComparator() {
		return baseObjectComparator;
	}

	public Writer getLog() {
		return log;
	}

	/** Writes a line to the generation log (if any). */
	public void log(String message) {
		// Without a log, messages are dropped; flushing each line keeps the log readable even if
		// the run later fails.
		if (log != null) {
			try {
				log.write(message);
				log.write(System.lineSeparator());
				log.flush();
			} catch (IOException e) {
				// the log is informative only
			}
		}
	}

	public String getTitle() {
		// The title comes first from the settings, if non-empty, then from the project name, then
		// from the root element's text, and otherwise is "".
		String title = generationSettings != null ? generationSettings.getGenerationDocInfo().getTitle() : null;
		if (title != null && title.length() > 0) {
			return title;
		}
		if (projectFile != null) {
			return projectFile.getProject().getName();
		}
		return projectRootElement != null ? getText(projectRootElement) : "";
	}

	public String getIdentifier(Object element) {
		if (element instanceof IMFElement) {
			IMFElement elem = (IMFElement) element;
			// Elements identified by qualified name skip the id attribute entirely.
			if (useQNameAsIdentified(elem)) {
				return elem.getQualifiedName();
			}
			String id = elem.valueOf("@id");
			// An id attribute yielding no characters falls back to the qualified name.
			return id.length() > 0 ? id : elem.getQualifiedName();
		}
		if (element instanceof Class) {
			return ((Class<?>) element).getSimpleName();
		}
		// Any other object, including null, is identified by its string form.
		return String.valueOf(element);
	}

	public IMFElement getOwnerMainModel(IMFElement element) {
		// Walks from the element up its ancestors and returns the first one that is a documented
		// model; an element outside every model gives null.
		for (IMFElement e = element; e != null; e = e.getParentElement()) {
			if (models.contains(e)) {
				return e;
			}
		}
		return null;
	}

	public Collection<? extends IMFElement> getDiagramChildren(IMFElement diagramElement, IMFElement element) {
		IMFClipboardHandler handler = element != null ? element.getClipboardHandler() : null;
		// Only a clipboard handler that is also a sheet provider knows the diagram's children;
		// otherwise the diagram has none.
		if (handler instanceof ModelDocSheetProvider) {
			return ((ModelDocSheetProvider) handler).getDiagramChildren(diagramElement, element);
		}
		return Collections.emptyList();
	}

	/** The comment kinds the settings' mode kind factory documents, the description without a factory. */
	public List<Item.ItemCommentDataType> getCommentDataTypes() {
		if (generationSettings != null && generationSettings.getGenerationModeKindFactory() != null) {
			return generationSettings.getGenerationModeKindFactory().getCommentDataTypes(generationSettings);
		}
		return Collections.singletonList(IMFCommentProvider.DESCRIPTION_COMMENT_DATA_TYPE);
	}

	/** Orders elements by their text, then by the base comparator. */
	public Comparator<? super IMFElement> getFlatElementComparator() {
		return new Comparator<IMFElement>() {
			public int compare(IMFElement e1, IMFElement e2) {
				// Texts compare case-insensitively, and a null text compares as "null".
				int result = String.valueOf(getText(e1)).compareToIgnoreCase(String.valueOf(getText(e2)));
				// Equal texts fall to the base comparator; without one they are treated as equal.
				return result != 0 || baseObjectComparator == null ? result : baseObjectComparator.compare(e1, e2);
			}
		};
	}

	/** Orders elements as the model tree holds them (document order). */
	public Comparator<? super IMFElement> getHierarchicalElementComparator() {
		return new Comparator<IMFElement>() {
			public int compare(IMFElement e1, IMFElement e2) {
				// Paths run from the root down to the element, so equal prefixes mean shared
				// ancestors.
				List<IMFElement> path1 = path(e1);
				List<IMFElement> path2 = path(e2);
				int n = Math.min(path1.size(), path2.size());
				for (int i = 0; i < n; i++) {
					IMFElement a = path1.get(i);
					IMFElement b = path2.get(i);
					// At the first differing depth both elements have the same parent, and their
					// positions among its children decide; e.g. A/B/C versus A/D compares the
					// indexes of B and D under A.
					if (a != b) {
						IMFElement parent = a.getParentElement();
						if (parent == null) {
							// Elements under different roots are treated as equal.
							return 0;
						}
						List<IMFElement> children = parent.getChildren();
						return Integer.compare(children.indexOf(a), children.indexOf(b));
					}
				}
				// When one path is a prefix of the other, the ancestor, with the shorter path,
				// comes first.
				return Integer.compare(path1.size(), path2.size());
			}

			private List<IMFElement> path(IMFElement e) {
				List<IMFElement> path = new ArrayList<IMFElement>();
				for (IMFElement x = e; x != null; x = x.getParentElement()) {
					// Inserting at the front builds the path root-first.
					path.add(0, x);
				}
				return path;
			}
		};
	}

	@Override
	public List<ModelDocAttributeType> getModelDocAttributeTypes() {
		// Built on the first call and cached; GENERAL and APPEARANCE always lead, and subclass
		// types already in the list are not added twice.
		if (modelDocAttributeTypes == null) {
			List<ModelDocAttributeType> types = new ArrayList<ModelDocAttributeType>();
			types.add(ModelDocAttributeType.GENERAL);
			types.add(ModelDocAttributeType.APPEARANCE);
			for (ModelDocAttributeType type : createModelDocAttributeTypes()) {
				if (!types.contains(type)) {
					types.add(type);
				}
			}
			modelDocAttributeTypes = Collections.unmodifiableList(types);
		}
		return modelDocAttributeTypes;
	}
}
