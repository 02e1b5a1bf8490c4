/*
 * Removes an installed store item from chosen projects. It first scans every workspace project's
 * store mapping for bindings that match the item's store name and id. For each binding, it deletes
 * the bound resources that lie in the given projects and drops the binding through
 * StoreLocalMapper. The progress monitor counts one unit per binding and is always closed, even on
 * failure.
 */
package com.cyderex.ide.store.core;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.eclipse.core.runtime.ProgressMonitors;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IResourceBinding;
import com.cyderex.ide.store.core.model.IStoreMapping;

import java.io.IOException;
import java.util.Set;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

final class StoreInstaller {

  private StoreLocalMapper mapper;

  StoreInstaller(StoreLocalMapper mapper) {
    this.mapper = mapper;
  }

  void uninstall(IItem item, Set<IProject> projects, IProgressMonitor monitor) throws StoreException,
  CoreException, IOException {
    try {
      Set<IResourceBinding> bindings = Sets.newHashSet();
      // The scan covers all workspace projects, not only those passed in; the projects set filters
      // deletions later.
      for (IProject project : ResourcesPlugin.getWorkspace().getRoot().getProjects()) {
        IStoreMapping mapping = StoreCore.getDefault().getMapping(project);
        if (mapping != null) {
          for (IResourceBinding binding : mapping.getResourceBindingList()) {
            // A binding matches only when both store name and item id agree; a binding with a null
            // store matches only a store whose name is also null.
            if (Objects.equal(item.getParentStore().getName(), binding.getStore())
                && item.getId() == binding.getItemId()) {
              bindings.add(binding);
            }
          }
        }
      }
      // The task size is known only after the scan, so it is started here with one unit per
      // collected binding.
      monitor.beginTask("", bindings.size());
      for (IResourceBinding binding : bindings) {
        for (IResource secondaryResource : binding.getSecondaryResources()) {
          if (projects.contains(secondaryResource.getProject())) {
            secondaryResource.delete(true, ProgressMonitors.emptyMonitor());
          }
        }
        IResource resource = binding.getResource();
        // A binding whose resource is gone or is not a file, folder or project is unmapped
        // whatever its project. A live resource outside the chosen projects keeps both the
        // resource and its binding.
        if (resource == null
            || !(resource instanceof IFile || resource instanceof IFolder || resource instanceof IProject)) {
          mapper.unmapResource(binding.getPath(), binding.getMapping().getProject());
        } else if (projects.contains(resource.getProject())) {
          resource.delete(true, ProgressMonitors.emptyMonitor());
          // After a file is deleted, a parent folder left empty is removed too. Only folders are
          // checked, and only one level up.
          if (resource instanceof IFile) {
            IFolder parentFolder = Objects2.as(resource.getParent(), IFolder.class);
            if (parentFolder != null && parentFolder.members().length == 0) {
              parentFolder.delete(true, ProgressMonitors.emptyMonitor());
            }
          }
          mapper.unmapResource(binding.getPath(), binding.getMapping().getProject());
        }
        monitor.worked(1);
      }
    } finally {
      monitor.done();
    }
  }

}
