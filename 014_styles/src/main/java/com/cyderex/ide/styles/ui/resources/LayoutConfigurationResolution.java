/*
 * Quick fixes for style markers about layout settings in a layout configuration file. The base run
 * opens the marker's file and, when the editor is a LayoutConfigurationEditor, hands it a proposal
 * whose applyToModel calls the subclass's applyFix on the configuration element.
 * RemoveLayoutSetting removes one invalid layout attribute. Through findOtherMarkers it lets the
 * workbench apply the same removal to markers that describe the same setting.
 */
package com.cyderex.ide.styles.ui.resources;

import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.ide.styles.StylesPlugin;
import com.cyderex.ide.styles.core.IElementLayout;
import com.cyderex.ide.styles.editors.ILayoutConfigurationProposal;
import com.cyderex.ide.styles.editors.LayoutConfigurationEditor;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Element;
import org.dom4j.Node;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IResource;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;

/**
 * Quick fix resolution for a style project problem reported layout setting
 *
 */
public abstract class LayoutConfigurationResolution extends StyleMarkerResolution {

  protected LayoutConfigurationResolution(IMarker marker, String label) {
    super(marker, label);
  }

  /**
   * Applies the fix
   */
  public void run(IMarker marker) {
    try {
      // get the marker resource file
      IResource resource = marker.getResource();
      // Markers on non-file resources are ignored.
      if (resource instanceof IFile) {
        // activate the page
        IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        IWorkbenchPage page = window.getActivePage();
        // open the file in the layout config editor
        IEditorPart editor = IDE.openEditor(page, (IFile) resource, true);
        if(editor instanceof LayoutConfigurationEditor) {
          LayoutConfigurationEditor layoutConfEditor = (LayoutConfigurationEditor) editor;
          // modify the xml
          layoutConfEditor.applyProposal(new ILayoutConfigurationProposal() {
            public void applyToModel(Element layoutConf) {
              applyFix(layoutConf);
            }
          });
        }
      }
    } catch (Throwable t) {
      // Any Throwable from opening the editor or applying the change is logged to this plugin's
      // bundle and not rethrown.
      Logs.logError(t, StylesPlugin.getDefault().getBundle());
    }
  }

  /**
   * Receives the layout configuration element that the editor passes to the proposal.
   */
  protected abstract void applyFix(Element layoutConf);

  public static class RemoveLayoutSetting extends LayoutConfigurationResolution {
    /**
     * These identify the setting to remove. A null componentType means the attribute sits on the
     * configuration element itself rather than on a ComponentConfiguration child.
     */
    private String           componentType;
    private IElementLayout.Type layoutType;
    private String           layoutName;
    

    public RemoveLayoutSetting(IMarker marker, String componentType, IElementLayout.Type layoutType, String layoutName) {
      // The label lower-cases the type's label, e.g. a label of Grid and a name of main give
      // "Remove invalid grid layout 'main'".
      super(marker, "Remove invalid " + layoutType.label.toLowerCase() + " layout '" + layoutName + "'");
      this.componentType = componentType;
      this.layoutType = layoutType;
      this.layoutName = layoutName;
    }

    @Override
    public void applyFix(Element layoutConf) {
      Node node;
      // Example: componentType Button and attributeName layout select
      // ComponentConfiguration[@componentType='Button']/@layout. Only the first match is removed,
      // and a missing attribute leaves the element unchanged.
      if (componentType != null) {
        node = layoutConf.selectSingleNode("ComponentConfiguration[@componentType='" + componentType + "']/@" + layoutType.attributeName);
      } else {
        node = layoutConf.selectSingleNode("@" + layoutType.attributeName);
      }
      if (node!=null) node.detach();
    }
    /**
     * Similar markers can be repeated with different markerIds. Lets search all
     * markers, find similar markers and clean them along with the main marker.
     */
    @Override
    public IMarker[] findOtherMarkers(IMarker[] markers) {
      List<IMarker> others = new ArrayList<IMarker>();
      // A marker counts as similar when it is not the original and has the same layout type, the
      // same component type (both null or equal), a value equal to layoutName and no
      // layoutParameter. These are the same conditions under which the generator offers this fix.
      for (IMarker marker : markers) {
        if (!marker.equals(originalMarker)) {
          String layoutTypeString = marker.getAttribute("layoutType", null);
          String unitType = marker.getAttribute("componentType", null);
          String layoutParameter = marker.getAttribute("layoutParameter", null);
          String value = marker.getAttribute("value", null);
          if (layoutTypeString!=null
              &&layoutType.equals(IElementLayout.Type.valueOf(layoutTypeString))
              &&((componentType==null&&unitType==null)||(componentType!=null&&componentType.equals(unitType)))
              &&layoutName.equals(value)
              &&layoutParameter==null) {
            others.add(marker);
          }
        }
      }
      return others.toArray(new IMarker[others.size()]);
    }

  }
}
