/*
 * Supplies a palette filter for graph editors. getAdapter returns one shared, stateless
 * contributor when asked for ICydeRexViewEditorPaletteHandlerContributor, and null for any other
 * adapter type. The contributor leaves everything enabled unless the editor's root element is an
 * IWebProject. For such projects it checks the project's natures: component decisions go to
 * DataServiceProjectUI for the data-service nature, otherwise to BusinessProjectUI for the
 * business-modeling nature. Errors are logged and the component falls back to enabled.
 */
package com.cyderex.ide.ui.transform.properties;

import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.contributors.AbstractMFExecutableExtension;
import com.cyderex.commons.mf.ui.contributors.IMFGenericUIContributor;
import com.cyderex.commons.mf.ui.editors.MFGraphEditor;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.BusinessProjectUI;
import com.cyderex.ide.ui.WRUIPlugin;
import com.cyderex.ide.ui.editors.AbstractCydeRexViewEditorPaletteHandler.ICydeRexViewEditorPaletteHandlerContributor;
import com.cyderex.ide.ui.mobile.DataServiceProjectUI;
import com.cyderex.ide.units.core.IComponentType;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.ITopPluginType;

import org.eclipse.core.resources.IProject;

public class WRGenericUIContributor extends AbstractMFExecutableExtension
    implements IMFGenericUIContributor {

  /**
   * The contributor holds no state, so getAdapter returns this same object to every caller.
   */
  private static final ICydeRexViewEditorPaletteHandlerContributor
    WEB_VIEW_EDITOR_PALETTE_HANDLER_CONTRIBUTOR =
      new ICydeRexViewEditorPaletteHandlerContributor() {
        public boolean isComponentTypeEnabled(IComponentType componentType,
            MFGraphEditor graphEditor) {
          IMFRootElement rootModelElement =
              graphEditor.getRootModelElement();
          if (!(rootModelElement instanceof IWebProject)) {
            return true;
          }
          // The data-service check runs first and returns on a match, so a project carrying both
          // natures is decided by DataServiceProjectUI. A failure here is logged and control falls
          // through to the business-modeling check. The cast to ITopPluginType throws
          // ClassCastException for other component types, and that exception lands in the catch.
          try {
            IProject project =
                graphEditor.getMultiEditor().getModelFile().getProject();
            if (ProjectNatures
                .hasNature(project, "com.cyderex.ide.DataServiceNature")) {
              return DataServiceProjectUI.isComponentTypeEnabled(
                  (ITopPluginType)componentType, graphEditor);
            }
          } catch (Throwable e) {
            Logs.logError(e, e.getLocalizedMessage(),
                WRUIPlugin.getDefault().getBundle());
          }
          // The project is looked up again because the first try block's variable is out of scope
          // here. Without the business-modeling nature the component is enabled.
          try {
            IProject project =
                graphEditor.getMultiEditor().getModelFile().getProject();
            if (!ProjectNatures.hasNature(project,
                "com.cyderex.bpm.businessmodelingnature")) {
              return true;
            }
            return BusinessProjectUI.isComponentTypeEnabled(
                (ITopPluginType)componentType, graphEditor);
          } catch (Throwable e) {
            Logs.logError(e, e.getLocalizedMessage(),
                WRUIPlugin.getDefault().getBundle());
          }
          // Reached only when the business-modeling check threw, so an error leaves the component
          // enabled rather than hidden.
          return true;
        }

        // Both branches return true, so every event type is enabled whatever the root element is.
        public boolean isEventTypeEnabled(IEventType eventType,
            MFGraphEditor graphEditor) {
          IMFRootElement rootModelElement =
              graphEditor.getRootModelElement();
          if (!(rootModelElement instanceof IWebProject)) {
            return true;
          }
          return true;
        }
      };

  public WRGenericUIContributor() {
    super(0);
  }

  @Override
  public Object getAdapter(
      @SuppressWarnings("rawtypes") Class adapter) {
    if (adapter == ICydeRexViewEditorPaletteHandlerContributor.class) {
      return WEB_VIEW_EDITOR_PALETTE_HANDLER_CONTRIBUTOR;
    }
    return null;
  }
}
