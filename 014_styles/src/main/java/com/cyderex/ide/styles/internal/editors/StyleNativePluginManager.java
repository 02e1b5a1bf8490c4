/*
 * Gives the shared native-plugin manager base the context of one style project. configureContext
 * registers plugin folders for the current, builtin and default style projects and the mobile
 * components builtin folder, and getAvailableTo lists the plugin instances visible to this style.
 * The remaining methods place copied plugin files under the project's NativePlugins folder, list
 * the selectable items, and resolve plugins by local identifier. Inherited lookups go to the
 * default style project.
 */
package com.cyderex.ide.styles.internal.editors;

import com.google.common.base.Preconditions;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IStyleProject;
import com.cyderex.ide.units.internal.nativ.editors.AbstractNativePluginManager;
import com.cyderex.ide.units.internal.nativ.editors.NativePluginItem;
import com.cyderex.model.query.Context;
import com.cyderex.model.query.mobile.NativePluginsExplorer;
import com.cyderex.model.query.mobile.nativ.PluginInstance;

import java.io.File;
import java.util.Collection;

import javax.annotation.Nullable;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;

public final class StyleNativePluginManager extends AbstractNativePluginManager {
  /**
   * Used both to find the default style project's name and to look that project up in the style
   * model.
   */
  private static final String STYLE_NATURE_ID = "com.cyderex.ide.styles.mobilestylenature";
  private final IStyleProject fStyleProject;
  private final String fDefaultStyleProjectName;

  /**
   * A null style project is rejected at once by checkNotNull.
   */
  public StyleNativePluginManager(IStyleProject styleProject) {
    fStyleProject = Preconditions.checkNotNull(styleProject);
    fDefaultStyleProjectName = StylesPlugin.getDefaultStyleProjectName(STYLE_NATURE_ID);
  }

  @Override
  protected void configureContext(Context context) {
    // Keys are project names, so a project that is at once the current, builtin or default one is
    // stored a single time. HashBiMap.put throws IllegalArgumentException if the same folder comes
    // under a different name.
    BiMap<String, File> stylePluginDirs = HashBiMap.<String, File> create();

    // Always add current style project
    stylePluginDirs.put(fStyleProject.getName(), //
                        new File(fStyleProject.getAbsolutePath()));
    // Also add builtin style project
    IStyleProject buitinStyleProject = fStyleProject.getBuiltinStyleProject();
    stylePluginDirs.put(buitinStyleProject.getName(), //
                        new File(buitinStyleProject.getAbsolutePath()));
    // Also add default style project
    IStyleProject defaultStyleProject = StylesPlugin.getStyleModel()
                                                    .getStyleProject(fDefaultStyleProjectName,
                                                                     STYLE_NATURE_ID,
                                                                     null);
    stylePluginDirs.put(defaultStyleProject.getName(), //
                        new File(defaultStyleProject.getAbsolutePath()));
    
    context.setStylePluginDirs(stylePluginDirs);
    // Components plugins are looked up only in the mobile components builtin folder.
    context.setComponentsPluginDirs(ImmutableSet.of(ComponentsProjectType.MOBILE.getBuiltinDirectory()));
  }

  @Override
  protected Collection<PluginInstance> getAvailableTo(NativePluginsExplorer nativePluginsExplorer) {
    return nativePluginsExplorer.getAvailableToStyle(fStyleProject.getName());
  }

  /**
   * Names the target after the source file, inside the project's NativePlugins folder. For
   * example, src/foo.zip maps to NativePlugins/foo.zip. Nothing is created or copied here.
   */
  public IFile computeTargetNativePluginLocation(File srcFile) {
    IProject prj = fStyleProject.getProject();
    @SuppressWarnings("null")
    IFolder folder = prj.getFolder("NativePlugins");
    return folder.getFile(srcFile.getName());
  }

  @Override
  public Collection<NativePluginItem> computeSelectableNativePluginItems() {
    // ImmutableSet keeps insertion order and drops equal items, so the available plugins come
    // first and the separator is always last.
    ImmutableSet.Builder<NativePluginItem> builder = ImmutableSet.<NativePluginItem> builder();
    for (PluginInstance pluginInstance : getAvailablePluginInstances()) {
      builder.add(new NativePluginItem.AvailableNativePluginItem(pluginInstance));
    }
    builder.add(new NativePluginItem.Separator());
    return builder.build();
  }

  @Nullable
  PluginInstance getPluginInstanceByLocalIdentifier(String localIdentifier, boolean isInherited) {
    if (!isInherited) {
      return getPluginInstanceByLocalIdentifier(localIdentifier);
    }
    try {
      return getNativePluginsExplorer().getAvailableToStyle(fDefaultStyleProjectName, localIdentifier);
    } catch (Exception e) {
      Logs.logError(e,
                    "Cannot retrieve inherited plugin instance " + localIdentifier +
                          " for project " + fStyleProject.getName(),
                    StylesPlugin.getDefault().getBundle());
      return null;
    }
  }
}
