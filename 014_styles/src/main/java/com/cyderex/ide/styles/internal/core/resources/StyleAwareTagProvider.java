/*
 * Decorates another tag provider. Namespace, tag file and config lookups are forwarded unchanged,
 * while initExpandVars also adds a "style" variable for templates. That variable holds an
 * "availableResources" map keyed by resource name, and each entry gives the name, version, type
 * and a testVersionRange closure. On every call the style project is looked up by project name and
 * the nature id captured at construction, and its layout document is read again, so templates see
 * the current configuration.
 */
package com.cyderex.ide.styles.internal.core.resources;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.cyderex.commons.transform.groovy.IGroovyTagProvider;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.styles.core.resources.LayoutXMLPersister;
import com.cyderex.ide.styles.internal.editors.RequiredResource;
import com.cyderex.ide.styles.internal.editors.ResourceModel;
import com.cyderex.ide.styles.internal.editors.ResourcesModel;

import groovy.lang.Closure;

import java.io.File;
import java.util.Map;

import org.dom4j.Element;
import org.eclipse.core.resources.IProject;

/**
 * <p>
 * Wrapping {@link IGroovyTagProvider} implementation instance that makes some
 * style information available to Groovy templates through <code>style</code>
 * variable during generation.
 * </p>
 * 
 * 
 */
final class StyleAwareTagProvider implements IGroovyTagProvider {

  private final IGroovyTagProvider tagProvider;

  private final IProject project;

  /**
   * Captured once. Construction fails with IllegalStateException when the project has no style
   * nature, whether the value is null or empty.
   */
  private final String styleNatureId;

  /**
   * @param tagProvider
   *          the tag provider to be wrapped by the newly created object
   * @param project
   *          the project owning the builder including the newly installed tag
   *          provider
   */
  StyleAwareTagProvider(IGroovyTagProvider tagProvider, IProject project) {
    this.tagProvider = Preconditions.checkNotNull(tagProvider);
    this.project = Preconditions.checkNotNull(project);
    this.styleNatureId = StylesPlugin.getStyleProjecNature(project);
    Preconditions.checkState(!Strings.isNullOrEmpty(styleNatureId));
  }

  @Override
  public boolean isProvidedTagNamespace(String namespace) {
    return tagProvider.isProvidedTagNamespace(namespace);
  }

  @Override
  public File getStartTagFile(String namespace) {
    return tagProvider.getStartTagFile(namespace);
  }

  @Override
  public File getEndTagFile(String namespace) {
    return tagProvider.getEndTagFile(namespace);
  }

  @Override
  public Element getConfig(String namespace) {
    return tagProvider.getConfig(namespace);
  }

  @Override
  public void initExpandVars(Map<String, Object> vars) {
    // The wrapped provider fills its variables first. Putting "style" afterwards replaces any
    // "style" entry it set.
    tagProvider.initExpandVars(vars);
    ImmutableMap.Builder<String, Object> styleInfo = ImmutableMap.builder();
    ImmutableMap.Builder<String, Map<String, Object>> availableResources = ImmutableMap.builder();
    // retrieve style project information
    IStyleProject styleProject = StylesPlugin.getStyleModel().getStyleProject(project.getName(), styleNatureId, null);
    // Without a layout document, "style" is still set, with an empty availableResources map.
    if (LayoutXMLPersister.isDocumentAvailable(styleProject)) {
      LayoutXMLPersister.LayoutXMLDocument layoutXmlDoc;
      try {
        layoutXmlDoc = LayoutXMLPersister.readDocument(styleProject);
      } catch (Exception e) {
        // A read failure is rethrown unchecked and aborts setting up the variables.
        throw new RuntimeException("Error retrieving layout.xml model", e);
      }
      final ResourcesModel resources = new ResourcesModel(layoutXmlDoc.document.getRootElement(), styleProject);
      // reload is called before the included resources are listed.
      resources.reload();
      for (final ResourceModel resource : resources.getIncludedResources()) {
        ImmutableMap.Builder<String, Object> resourceInfo = ImmutableMap.builder();
        // Entries go into Guava immutable builders, so a null value is rejected and two resources
        // with the same name make build() throw.
        resourceInfo.put("name", resource.name);
        resourceInfo.put("version", resource.getVersion());
        resourceInfo.put("type", resource.getType().value);
        // Templates call this as testVersionRange(min, max). Empty bounds are turned into null
        // before RequiredResource.get is called.
        resourceInfo.put("testVersionRange", new Closure<Object>(null) {
          private static final long serialVersionUID = 2565550189594954487L;

          public boolean doCall(String min, String max) {
            RequiredResource req = RequiredResource.get(resource.name, Strings.emptyToNull(min),
                Strings.emptyToNull(max));
            ResourceModel availableResourceModel = resources.getIncludedResourceByName(req != null ? req.name : null);
            // True only when a requirement was produced, a resource with that name is included,
            // and LayoutConfigurationBuilder.checkVersion accepts it.
            if (availableResourceModel != null
                && LayoutConfigurationBuilder.checkVersion(req, availableResourceModel)) {
              return true;
            }
            return false;
          }
        });
        availableResources.put(resource.name, resourceInfo.build());
      }
    }
    styleInfo.put("availableResources", availableResources.build());
    vars.put("style", styleInfo.build());
  }

}
