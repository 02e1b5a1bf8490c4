/*
 * Listens for resource changes. When a project with a style nature is about to close or be
 * deleted, it asks AbstractIncrementalBuilder to clean the state kept for StyleBuilder on that
 * project. All other event types are ignored, and a CoreException is logged instead of propagating
 * to the notifier.
 */
package com.cyderex.ide.styles.internal.core.resources;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.core.resources.AbstractIncrementalBuilder;
import com.cyderex.ide.styles.StylesPlugin;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * Project removal listener that delegates clean up work when a style project
 * is deleted or closed to the {@link StyleBuilder} class.
 * 
 */
public final class StyleBuildCleaner implements IResourceChangeListener {

  public void resourceChanged(IResourceChangeEvent event) {
    try {
      switch (event.getType()) {
      // Close and delete share the same handling.
      case IResourceChangeEvent.PRE_CLOSE:
      case IResourceChangeEvent.PRE_DELETE:
        // Only project-level events are handled; events for any other resource fall through.
        if (event.getResource() instanceof IProject) {
          IProject project = (IProject) event.getResource();
          // Projects without a style nature are skipped, so builder state is cleaned only for
          // style projects.
          if (!Strings.isNullOrEmpty(StylesPlugin.getStyleProjecNature(project))) {
            // clean removed project resources
            AbstractIncrementalBuilder.cleanRemoved((IProject) event.getResource(),
                new NullProgressMonitor(), StyleBuilder.class);
          }
        }
        break;
      default:
        break;
      }
    } catch (CoreException e) {
      Logs.logError(e, StylesPlugin.getDefault().getBundle());
    }
  }

}
