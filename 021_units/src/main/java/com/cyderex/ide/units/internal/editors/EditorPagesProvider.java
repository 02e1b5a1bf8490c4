/*
 * Builds the ordered list of pages for a plugin element editor. A sub-elements page comes first,
 * logic and layout pages only for component types and a native plugins page only for mobile
 * projects, then documentation and version pages. The list order is the order of the adds.
 */
package com.cyderex.ide.units.internal.editors;

import com.google.common.base.Preconditions;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.ITopPluginType;
import com.cyderex.ide.units.editors.AbstractPluginElementFormEditor;
import com.cyderex.ide.units.internal.nativ.editors.NativePluginsPage;

import java.util.List;

public final class EditorPagesProvider
{
  /**
   * Only static use; no instances are made.
   */
  private EditorPagesProvider()
  {
  }

  /**
   * Example: a component type in a mobile project adds six pages (sub-elements, logic, layout,
   * native plugins or its error page, doc, version), while an event type in another project adds
   * three. A null project type makes checkNotNull throw NullPointerException before any page is
   * added.
   */
  public static void fill(final List<AbstractEditorPage> pages,
      final AbstractPluginElementFormEditor<? extends ITopPluginType<?, ?, ?>> editor,
      boolean readOnly)
  {
    final Class<? extends ITopPluginType<?, ?, ?>> clazz = editor
        .getTypeClass();
    final ComponentsProjectType componentsProjectType = Preconditions
        .checkNotNull(editor.getComponentsProjectType());
    pages.add(new SubElementsPage(editor, readOnly));
    if (clazz == IComponentType.class) {
      pages.add(new LogicPage(editor, readOnly));
      pages.add(new LayoutPage(editor, readOnly));
    }
    
    if (ComponentsProjectType.MOBILE == componentsProjectType) {
      AbstractEditorPage page;
      // Any Throwable from building the native plugins page is logged and replaced by an ErrorPage
      // titled "Native Plugins", so the failure doesn't stop the later pages being added.
      try {
        page = new NativePluginsPage(editor, readOnly);
      } catch (Throwable e) {
        Logs.logError(e, UnitsPlugin.getDefault().getBundle());
        page = new ErrorPage(editor, new StringBuilder().append(
            NativePluginsPage.class.getSimpleName()).append(".ErrorPage")
            .toString(), "Native Plugins", readOnly, e);
      }
      pages.add(Preconditions.checkNotNull(page));
    }
    pages.add(new DocPage(editor, readOnly));
    pages.add(new VersionPage(editor, readOnly));
  }
}
