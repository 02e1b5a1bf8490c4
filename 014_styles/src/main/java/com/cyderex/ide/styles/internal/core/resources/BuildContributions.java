/*
 * Turns contributions to the build-contributions extension point into live objects. Elements named
 * LayoutTemplateVerifier are picked out, and the class named by their problemFinder attribute is
 * instantiated as a TemplateProblemFinder. An element whose instantiation throws CoreException is
 * logged and skipped. The result is always an immutable list, which is empty when the extension
 * point is absent.
 */
package com.cyderex.ide.styles.internal.core.resources;

import com.google.common.collect.ImmutableList;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.transform.groovy.TemplateProblemFinder;
import com.cyderex.ide.styles.StylesPlugin;

import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionPoint;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

final class BuildContributions {
  private static final String EXTENSION_POINT = "com.cyderex.ide.styles.buildContributions";

  private static final String LAYOUT_TEMPLATE_VERIFIER = "LayoutTemplateVerifier";

  private static final String PROBLEM_FINDER = "problemFinder";

  private BuildContributions() {
  }

  /**
   * Each call creates fresh finder instances from the registry, so callers should keep the result
   * rather than call this repeatedly.
   */
  public static List<TemplateProblemFinder> getLayoutTemplateProblemFinders() {
    return createExecutableExtensions(getConfigurationElements(LAYOUT_TEMPLATE_VERIFIER),
        PROBLEM_FINDER, TemplateProblemFinder.class);
  }

  private static <T> List<T> createExecutableExtensions(List<IConfigurationElement> elements, String attributeName,
      Class<T> extensionType) {
    ImmutableList.Builder<T> list = ImmutableList.builder();
    for (IConfigurationElement elem : elements) {
      try {
        // Only CoreException from instantiation is caught. The cast checks the type of the object
        // created.
        T t = extensionType.cast(elem.createExecutableExtension(attributeName));
        list.add(t);
      } catch (CoreException e) {
        Logs.logError(e, StylesPlugin.getDefault().getBundle());
      }
    }
    return list.build();
  }

  private static List<IConfigurationElement> getConfigurationElements(String name) {
    IExtensionRegistry registry = Platform.getExtensionRegistry();
    IExtensionPoint extensionPoint = registry.getExtensionPoint(EXTENSION_POINT);
    // With no such extension point registered, an empty list comes back instead of null.
    if (extensionPoint == null) {
      return ImmutableList.of();
    }
    ImmutableList.Builder<IConfigurationElement> result = ImmutableList.builder();
    for (IConfigurationElement elem : extensionPoint.getConfigurationElements()) {
      // Only top-level configuration elements are matched, and by exact element name.
      if (name.equals(elem.getName())) {
        result.add(elem);
      }
    }
    return result.build();
  }
}
