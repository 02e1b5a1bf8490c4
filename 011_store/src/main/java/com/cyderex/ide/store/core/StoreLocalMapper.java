package com.cyderex.ide.store.core;

import com.google.common.base.Charsets;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.dom4j.AttributePredicates;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.core.runtime.Statuses;
import com.cyderex.ide.store.core.model.IResourceBinding;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IStoreMapping;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.core.model.StoreMetaModel;
import com.cyderex.ide.store.core.model.TempNamespace;
import com.cyderex.mf.core.IModelDocument;
import com.cyderex.mf.core.ModelReader;
import com.cyderex.mf.core.ModelWriter;

import java.io.IOException;

import org.dom4j.Attribute;
import org.dom4j.DocumentException;
import org.dom4j.Namespace;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IWorkspaceRunnable;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Records, in a .StoreMapping file at each project root, which workspace paths came from which
 * store, item and version. The file is read into an IStoreMapping model through ModelReader.
 * mapResource and unmapResource each run an operation that loads the mapping and adds, updates or
 * removes one binding by path. The operation then writes the whole document back through
 * MODEL_WRITER. Both operations run under the write scheduling rule of that project's mapping
 * file, so writes to the same mapping are serialized. Every model change is wrapped in startUpdate
 * and endUpdate on the owning document.
 */
final class StoreLocalMapper {

  private static final String STORE_MAPPING_FILE_PATH = ".StoreMapping";
  /**
   * Shared writer that leaves out attributes in the temporary namespace, so temporary attributes
   * held in the model never reach the saved file.
   */
  private static final ModelWriter MODEL_WRITER;
  static {
    Namespace tempNs = Namespace.get(TempNamespace.INSTANCE.getUri());
    Predicate<Attribute> attrPredicate = Predicates.not(AttributePredicates.hasNamespace(tempNs));
    MODEL_WRITER = new ModelWriter.Builder().attributePredicate(attrPredicate).build();
  }

  /**
   * The flag value 1 is IWorkspace.AVOID_UPDATE, so resource change notifications are held until
   * the operation ends. A CoreException from the operation, including a failed write, reaches
   * callers wrapped in a StoreException.
   */
  void mapResource(String resourcePath, IVersion version, IProject project) throws StoreException {
    try {
      ResourcesPlugin.getWorkspace()
          .run(new MapResourceOperation(resourcePath, version, project),
              Workspaces.getWriteSchedulingRule(getMappingFile(project)), 1, null);
    } catch (CoreException e) {
      throw new StoreException(e); 
    }  
  }

  void unmapResource(String resourcePath, IProject project) throws StoreException {
    try {
      ResourcesPlugin.getWorkspace()
      .run(new UnmapResourceOperation(resourcePath, project),
          Workspaces.getWriteSchedulingRule(getMappingFile(project)), 1, null);    
    } catch (CoreException e) {
      throw new StoreException(e);
    }
  }

  /**
   * Returns null both when the project has no mapping file and when loadMapping fails, so callers
   * cannot tell the two apart.
   */
  IStoreMapping getMapping(IProject project) {
    IFile mappingFile = getMappingFile(project);
    if (mappingFile.exists()) {
      return loadMapping(mappingFile);
    }
    return null;
  }

  private static IFile getMappingFile(IProject project) {
    return project.getFile(STORE_MAPPING_FILE_PATH);
  }

  /**
   * Linear scan that returns the first binding whose path equals resourcePath exactly, or null.
   */
  private static IResourceBinding getResourceBinding(IStoreMapping mapping, String resourcePath) {
    for (IResourceBinding binding : mapping.getResourceBindingList()) {
      if (resourcePath.equals(binding.getPath())) {
        return binding;
      }
    }
    return null;
  }

  /**
   * The version's document root must be an IStore, or the cast fails. Version and item ids are
   * left for updateBinding, which MapResourceOperation always calls next.
   */
  private static IResourceBinding addBinding(IStoreMapping mapping, String resourcePath,
      IVersion version) {
    IModelDocument doc = mapping.getDocument();
    try {
      doc.startUpdate();
      IResourceBinding binding = doc.create(IResourceBinding.class);
      mapping.addResourceBinding(binding);
      binding.setPath(resourcePath);              
      binding.setStore(((IStore) version.getDocument().getRootElement()).getName());
      return binding;
    } finally {
      doc.endUpdate();
    }
  }

  /**
   * Runs for both new and existing bindings, so mapping the same path again moves it to the new
   * version; for example, remapping a path from version 3 to version 4 keeps one binding whose
   * versionId becomes 4.
   */
  private static void updateBinding(IResourceBinding binding, IVersion version) {
    IModelDocument doc = binding.getDocument();
    try {
      doc.startUpdate();
      binding.setVersionId(version.getId());
      binding.setItemId(version.getItem().getId());
    } finally {
      doc.endUpdate();
    }
  }

  private static void removeBinding(IResourceBinding binding) {
    IModelDocument doc = binding.getDocument();
    try {
      doc.startUpdate();
      binding.delete();
    } finally {
      doc.endUpdate();
    }
  }

  /**
   * Read and parse errors are logged and give null, as does a root element that is not an
   * IStoreMapping. The mapping's project is set from the file's own project, which is what
   * bindings later report through getMapping().getProject().
   */
  private static IStoreMapping loadMapping(IFile mappingFile) {
    try {
      IModelDocument doc = new ModelReader().loadDocumentFromReader(Workspaces.asCharSource(mappingFile),
          StoreMetaModel.INSTANCE);
      IStoreMapping mapping = Objects2.as(doc.getRootElement(), IStoreMapping.class);
      if (mapping != null) {
        doc.startUpdate();
        try {
          mapping.setProject(mappingFile.getProject());
        } finally {
          doc.endUpdate();
        }
      }
      return mapping;
    } catch (IOException e) {
      Logs.logError(e, "Unable to read mapping file " + mappingFile, StoreCore.getDefault().getBundle());
    } catch (DocumentException e) {
      Logs.logError(e, "Unable to parse mapping file " + mappingFile, StoreCore.getDefault().getBundle());
    }
    return null;
  }

  private static final class MapResourceOperation implements IWorkspaceRunnable {

    private String resourcePath;
    private final IVersion version;
    private final IFile mappingFile;

    public MapResourceOperation(String resourcePath, IVersion version, IProject project) {
      this.resourcePath = resourcePath;
      this.version = version;
      this.mappingFile = getMappingFile(project);
    }

    /**
     * When the file is missing or fails to load, a new empty mapping is created, and writing it
     * replaces any unreadable file with one holding only this binding. An existing binding keeps
     * its original store name; only its ids are updated.
     */
    @Override
    public void run(IProgressMonitor monitor) throws CoreException {
      IStoreMapping mapping = null;
      if (mappingFile.exists()) {
        mapping = loadMapping(mappingFile);
      }
      if (mapping == null) {
        IModelDocument doc = new ModelReader().newDocument(IStoreMapping.class, StoreMetaModel.INSTANCE);
        mapping = (IStoreMapping) doc.getRootElement();
      }
      IResourceBinding binding = getResourceBinding(mapping, resourcePath);
      if (binding == null) {
        binding = addBinding(mapping, resourcePath, version);
      }
      updateBinding(binding, version);
      try {
        MODEL_WRITER.write(mapping.getDocument(), Workspaces.asCharSink(mappingFile, Charsets.UTF_8.name()));
      } catch (IOException e) {
        throw new CoreException(Statuses.getErrorStatus(e, "Unable to write mapping file: " + mappingFile,
            StoreCore.getDefault().getBundle()));
      }
    }

  }

  private static final class UnmapResourceOperation implements IWorkspaceRunnable {

    private String resourcePath;
    private final IFile mappingFile;

    public UnmapResourceOperation(String resourcePath, IProject project) {
      this.resourcePath = resourcePath;
      this.mappingFile = getMappingFile(project);
    }

    /**
     * Leaves the project untouched when there is no mapping file or it cannot be loaded. Otherwise
     * the file is rewritten even if no binding matched the path.
     */
    @Override
    public void run(IProgressMonitor monitor) throws CoreException {
      if (!mappingFile.exists()) {
        return;
      }
      IStoreMapping mapping = loadMapping(mappingFile);
      if (mapping == null) {
        return;
      }
      IResourceBinding binding = getResourceBinding(mapping, resourcePath);
      if (binding != null) {
        removeBinding(binding);
      }
      try {
        MODEL_WRITER.write(mapping.getDocument(), Workspaces.asCharSink(mappingFile, Charsets.UTF_8.name()));        
      } catch (IOException e) {
        throw new CoreException(Statuses.getErrorStatus(e, "Unable to write mapping file: " + mappingFile,
            StoreCore.getDefault().getBundle()));
      }
    }

  }

}
