/*
 * Base for the compare manager of one model kind. It caches the label provider and the two
 * factories, which subclasses create. It reads a model with the kind's document factory and builds
 * the compare tree that the structure creator returns. getStructure takes the input, reads a root
 * from a project's persister or from the input stream, asks handleReadModel, and passes the root
 * to the comparator factory.
 */
package com.cyderex.commons.mf.ui.compare;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFElementHelper;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.model.IModelPersister;
import com.cyderex.commons.mf.ui.compare.comparators.IMFComparatorFactory;
import com.cyderex.commons.mf.ui.compare.comparators.IMFStructureComparator;
import com.cyderex.commons.mf.ui.compare.properties.IMFPropertyDescriptorFactory;
import com.cyderex.commons.mf.ui.viewers.IMFTreeChildrenComparator;

import com.cyderex.commons.mf.ui.editors.IMFTreeNodeConfig;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.nio.charset.StandardCharsets;

import org.dom4j.Document;
import org.dom4j.io.SAXReader;
import org.eclipse.compare.CompareConfiguration;
import org.eclipse.compare.IResourceProvider;
import org.eclipse.compare.IStreamContentAccessor;
import org.eclipse.compare.structuremergeviewer.IStructureComparator;
import org.eclipse.compare.structuremergeviewer.IStructureCreator;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Base of the compare managers: caches the factories and the label provider, reads models with
 * the model kind's document factory and builds their compare trees.
 */
public abstract class AbstractCompareManager<E extends IMFElement> implements IMFCompareManager<E> {

	/**
	 * Returned by getName and by the structure creator's getName.
	 */
	private final String name;

	private final String typeName;

	/**
	 * Selects the document factory, model factory and model persister from MFRegistry.
	 */
	private final String modelId;

	private final String fileExtension;

	/**
	 * This field and the two factory fields are created on first request. The getters are
	 * synchronized, so concurrent first calls create a single instance.
	 */
	private IMFCompareLabelProvider<E> labelProvider;

	private IMFComparatorFactory comparatorFactory;

	private IMFPropertyDescriptorFactory propertyDescriptorFactory;

	protected AbstractCompareManager(String name, String typeName, String modelId, String fileExtension) {
		this.name = name;
		this.typeName = typeName;
		this.modelId = modelId;
		this.fileExtension = fileExtension;
	}

	@Override
	public String getName() {
		return name;
	}

	public String getTypeName() {
		return typeName;
	}

	@Override
	public String getModelId() {
		return modelId;
	}

	@Override
	public String getFileExtension() {
		return fileExtension;
	}

	/**
	 * Called at most once per manager by getCompareLabelProvider, because the result is cached.
	 */
	public abstract IMFCompareLabelProvider<E> createCompareLabelProvider();

	public abstract IMFComparatorFactory createComparatorFactory();

	public abstract IMFPropertyDescriptorFactory createPropertyDescriptorFactory();

	@Override
	public synchronized IMFCompareLabelProvider<E> getCompareLabelProvider() {
		if (labelProvider == null) {
			labelProvider = createCompareLabelProvider();
		}
		return labelProvider;
	}

	@Override
	public synchronized IMFComparatorFactory getComparatorFactory() {
		if (comparatorFactory == null) {
			comparatorFactory = createComparatorFactory();
		}
		return comparatorFactory;
	}

	@Override
	public synchronized IMFPropertyDescriptorFactory getPropertyDescriptorFactory() {
		if (propertyDescriptorFactory == null) {
			propertyDescriptorFactory = createPropertyDescriptorFactory();
		}
		return propertyDescriptorFactory;
	}

	/** The order of the children in the compare tree; none by default. */
	protected IMFTreeChildrenComparator getTreeChildrenComparator() {
		// Null means the compare tree keeps no particular child order.
		return null;
	}

	@Override
	public String getKeyComposite(IMFElement element) {
		// The key is the public type as a string; a null type gives "null", so every element
		// without a type shares one key.
		return String.valueOf(element.getPublicType());
	}

	@Override
	public boolean handleReadModel(IMFRootElement root) {
		// By default every root is accepted; a subclass returning false makes getStructure return
		// no tree.
		return true;
	}

	@Override
	public IMFRootElement readModel(InputStream in) throws Exception {
		// The reader uses the kind's document factory, so the parsed nodes are built by the
		// factory registered for modelId.
		SAXReader reader = new SAXReader(MFRegistry.getDocumentFactory(modelId));
		// These three features stop the parser from loading external general entities, external
		// parameter entities and external DTDs, so parsing reads only the given stream.
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = reader.read(in);
		IMFElement root = MFElementHelper.createElement(doc.getRootElement(), modelId);
		// A document root that is not an IMFRootElement gives null, which getStructure treats as
		// no tree.
		return root instanceof IMFRootElement ? MFRegistry.getModelFactory(modelId).createRootElement(doc) : null;
	}

	@Override
	public IStructureCreator createStructureCreator(CompareConfiguration configuration) {
		return new IStructureCreator() {
			@Override
			public String getName() {
				return name;
			}

			@Override
			public IStructureComparator getStructure(Object input) {
				// A comparator passed back in is returned as it is, without reading anything
				// again.
				if (input instanceof IMFStructureComparator) {
					// a node of a model read (a difference opened in the compare)
					return (IMFStructureComparator) input;
				}
				if (!(input instanceof IStreamContentAccessor)) {
					return null;
				}
				IProject project = null;
				IResource r = null;
				// A project is known only when the input supplies a resource; otherwise it stays
				// null.
				if (input instanceof IResourceProvider) {
					r = ((IResourceProvider) input).getResource();
					project = r != null ? r.getProject() : null;
				}
				// the model file of a project whose model is in files of its own, compared with another file of the
				// workspace (both sides editable): the whole model of the project, as its editor opens it
				IModelPersister persister = MFRegistry.getModelPersister(modelId);
				// The whole project model is read only when all of these hold: the input is an
				// IFile, both sides are editable, a persister exists, the file is one of the
				// project's editable files, and the project's model folder exists. Because r must
				// be an IFile, project is non-null by the time getFolder runs.
				boolean projectModel = r instanceof IFile && configuration.isLeftEditable() && configuration.isRightEditable()
						&& persister != null && persister.getEditableFiles(project).contains(r)
						&& project.getFolder(persister.getModelFolderName()).exists();
				try {
					IMFRootElement root;
					if (projectModel) {
						root = persister.readModel((IFile) r, new NullProgressMonitor()).getRootElement();
						// Records on the plugin which file the root was read from.
						MFPlugin.getDefault().setReadFile(root, (IFile) r);
					} else {
						try (InputStream in = ((IStreamContentAccessor) input).getContents()) {
							// An input with no contents gives no tree.
							if (in == null) {
								return null;
							}
							root = readModel(in);
						}
					}
					if (root == null || !handleReadModel(root)) {
						return null;
					}
					return getComparatorFactory().createComparator(root, project);
				} catch (CoreException e) {
					// A CoreException is wrapped as it is, while any other failure gets a message
					// that starts "Unable to read the model".
					throw new IllegalStateException(e);
				} catch (Exception e) {
					throw new IllegalStateException("Unable to read the model: " + e.getMessage(), e);
				}
			}

			@Override
			public String getContents(Object node, boolean ignoreWhitespace) {
				// A comparator node supplies its own content text. When whitespace is ignored, the
				// text is trimmed and each run of whitespace becomes one space, so " a\n  b "
				// becomes "a b".
				if (node instanceof com.cyderex.commons.mf.ui.compare.comparators.AbstractMFStructureComparator) {
					String s = ((com.cyderex.commons.mf.ui.compare.comparators.AbstractMFStructureComparator) node)
							.getContentText();
					return ignoreWhitespace ? MFCompareHelper.normalize(s) : s;
				}
				if (node instanceof IStreamContentAccessor) {
					try (InputStream in = ((IStreamContentAccessor) node).getContents()) {
						// Stream nodes are read as UTF-8; a missing stream or a read error gives
						// null.
						return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
					} catch (Exception e) {
						return null;
					}
				}
				return null;
			}

			@Override
			public IStructureComparator locate(Object path, Object input) {
				// locate always returns null, and save changes nothing.
				return null;
			}

			@Override
			public void save(IStructureComparator node, Object input) {
			}
		};
	}

	/** Adds each config of configs to the list of its element type in treeNodeConfigs. */
	protected static void fillMap(Map<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> configs,
			Map<Class<? extends IMFElement>, List<IMFTreeNodeConfig<? extends IMFElement>>> treeNodeConfigs) {
		// Merges configs into per-type lists. For example, two calls that each bring a different
		// config for the same class leave a list of two, and a config that is already present is
		// not added again.
		for (Map.Entry<Class<? extends IMFElement>, IMFTreeNodeConfig<? extends IMFElement>> e : configs.entrySet()) {
			List<IMFTreeNodeConfig<? extends IMFElement>> list = treeNodeConfigs.get(e.getKey());
			if (list == null) {
				list = new ArrayList<IMFTreeNodeConfig<? extends IMFElement>>();
				treeNodeConfigs.put(e.getKey(), list);
			}
			if (!list.contains(e.getValue())) {
				list.add(e.getValue());
			}
		}
	}

	/** The node of a model read elsewhere. */
	public IMFStructureComparator createRootComparator(IMFRootElement root, IProject project) {
		// Builds the tree of a root read elsewhere, using the same cached comparator factory as
		// getStructure.
		return getComparatorFactory().createComparator(root, project);
	}
}
