/*
 * Supplies shared JFace label providers, a sorter and icon lookups for store model objects, plus
 * an entry point that opens the store editor and starts an install. The main label provider maps
 * stores, items, versions, tool versions, authorizations, resource types and statuses to text and
 * icons. For items and versions it adds a small overlay icon that reflects approval, edit state,
 * visibility or being disabled. The version label provider builds its labels from the main
 * provider's results for both the version and its parent. getImageProvider maps a resource type to
 * its base icon, and the label provider uses it for both items and bare resource types.
 */
package com.cyderex.ide.store.ui.viewers;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.cyderex.commons.base.Enums2;
import com.cyderex.commons.base.WordFormat;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.graphics.CommonImage;
import com.cyderex.commons.eclipse.ui.graphics.IImageProvider;
import com.cyderex.commons.eclipse.ui.viewers.BasicLabelProvider;
import com.cyderex.ide.components.ui.graphics.ValidationImage;
import com.cyderex.ide.store.core.model.IAuthorization;
import com.cyderex.ide.store.core.model.IItem;
import com.cyderex.ide.store.core.model.IItem.EditStatus;
import com.cyderex.ide.store.core.model.IItem.ResourceType;
import com.cyderex.ide.store.core.model.IItem.Status;
import com.cyderex.ide.store.core.model.IItem.Visibility;
import com.cyderex.ide.store.core.model.IStore;
import com.cyderex.ide.store.core.model.IToolVersion;
import com.cyderex.ide.store.core.model.IVersion;
import com.cyderex.ide.store.ui.StoreUI;
import com.cyderex.ide.store.ui.editors.StoreEditor;
import com.cyderex.ide.store.ui.graphics.StoreImage;

import java.io.File;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ide.IDE;

public final class StoreViewers {

  /**
   * Stateless singletons that viewers can share. VERSION_LABEL_PROVIDER reads from LABEL_PROVIDER,
   * so that field must be set up first, which its earlier place in the class ensures.
   */
  public static final ILabelProvider LABEL_PROVIDER = new StoreLabelProvider();
  public static final ILabelProvider VERSION_LABEL_PROVIDER = new VersionLabelProvider();
  public static final ViewerComparator VIEWER_COMPARATOR = new StoreViewerComparator();
  
  private StoreViewers() {
  }
  
  private static final class StoreLabelProvider extends BasicLabelProvider {

    @Override
    public String getText(Object element) {
      if (element instanceof IStore) {
        return ((IStore) element).getName();
      }
      if (element instanceof IItem) {
        return ((IItem) element).getName();
      }
      if (element instanceof IVersion) {
        return ((IVersion) element).getName();
      }
      if (element instanceof IToolVersion) {
        return ((IToolVersion) element).getName();
      }
      if (element instanceof IAuthorization) {
        return ((IAuthorization) element).getUserId();
      }
      if (element instanceof ResourceType) {
        // Formats the enum constant name as capitalized words for display.
        return Enums2.toString((ResourceType) element, WordFormat.CAPITALIZED_WORDS);
      }
      if(element instanceof IStatus) {
        return ((IStatus) element).getMessage();
      }
      
      // Any other type falls back to the base provider's default text.
      return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
      if (element instanceof IStore) {
        return StoreImage.STORE.get();
      }
      if (element instanceof IItem) {
        IItem item = (IItem) element;
        // Switching on a null resource type would throw a NullPointerException. Any type not
        // listed here leaves the switch with no image and falls through to the checks below.
        switch (item.getResourceType()) {
        case WEB_PROJECT:
        case MOBILE_PROJECT:
        case BPM_PROJECT:
        case STYLE_PROJECT:
        case MOBILE_STYLE_PROJECT:
        case TEMPLATE:
        case MOBILE_TEMPLATE:
        case COMPONENT:
        case MOBILE_COMPONENT:
        case VALIDATION_RULE:
        case MOBILE_VALIDATION_RULE:
          // Never null here, because every case that reaches this line has a mapping in
          // getImageProvider.
          IImageProvider imgProvider = StoreViewers.getImageProvider(item.getResourceType());
          // An enabled item gets an overlay for its edit status, while any other status gets the
          // deny overlay.
          if (item.getStatus() == Status.ENABLED) {
            return imgProvider.get(null, null, getOverlay(item.getEditStatus()), null);
          } else {
            return imgProvider.get(null, null, CommonImage.DENY_OVR, null);
          }
        // Items of unknown type use a question-mark icon, with an overlay for their visibility
        // rather than their edit status.
        case UNKNOWN:
          if (item.getStatus() == Status.ENABLED) {
            return CommonImage.QUESTION.get(null, null, getOverlay(item.getVisibility()), null);
          } else {
            return CommonImage.QUESTION.get(null, null, CommonImage.DENY_OVR, null);
          }
        }
      }
      if (element instanceof IVersion) {
        IVersion version = (IVersion) element;
        // Versions always use the version icon, with an overlay chosen from the version's own edit
        // status.
        return StoreImage.VERSION.get(null, null, getOverlay(version.getEditStatus()), null);
      }
      if (element instanceof IToolVersion) {
        return StoreImage.TOOL_VERSION.get();
      }
      if (element instanceof IAuthorization) {
        return CommonImage.USER.get();
      }
      if(element instanceof IStatus) {
        return CommonImage.ERROR.get();
      }
      // A bare resource type shows its base icon with no overlay, and uses the default image if
      // the type has no mapping.
      if (element instanceof ResourceType) {
        IImageProvider imgProvider = getImageProvider((ResourceType) element);
        if(imgProvider != null) {
          return imgProvider.get();
        }
      }
      
      return super.getImage(element);
    }

    /**
     * Maps an item's edit status to an overlay: approved shows completed, pending shows the
     * store's pending mark, rejected shows error. Any other status gets no overlay.
     */
    private IImageProvider getOverlay(EditStatus editStatus) {
      switch (editStatus) {
      case APPROVED:
        return CommonImage.COMPLETED_OVR;
      case PENDING:
        return StoreImage.PENDING_OVR;
      case REJECTED:
        return CommonImage.ERROR_OVR;
      default:
        return null;
      }
    }
    
    /**
     * Only internal items get an overlay. Every other visibility gets none.
     */
    private IImageProvider getOverlay(Visibility vis) {
      switch (vis) {
      case INTERNAL:
        return StoreImage.INTERNAL_OVR;
      default:
        return null;
      }
    }

    /**
     * This version of getOverlay takes the version enum and covers four states, one of which is
     * submitted, shown with the secure overlay.
     */
    private IImageProvider getOverlay(IVersion.EditStatus editStatus) {
      switch (editStatus) {
      case APPROVED:
        return CommonImage.COMPLETED_OVR;
      case EDITABLE:
        return CommonImage.EDIT_OVR;
      case SUBMITTED:
        return CommonImage.SECURE_OVR;
      case REJECTED:
        return CommonImage.ERROR_OVR;
      default:
        return null;
      }
    }
  }

  /**
   * Labels a version by its parent. For example, a version "2.0" under an item "Charts" reads
   * "Charts - version 2.0" and uses the item's icon.
   */
  private static final class VersionLabelProvider extends BasicLabelProvider {

    @Override
    public String getText(Object element) {
      if (element instanceof IVersion) {
        IVersion version = (IVersion) element;
        return LABEL_PROVIDER.getText(version.getParentElement()) + " - version "
            + LABEL_PROVIDER.getText(version);
      }
      if(element instanceof IStatus) {
        return LABEL_PROVIDER.getText(element);
      }
      return super.getText(element);
    }

    @Override
    public Image getImage(Object element) {
      if (element instanceof IVersion) {
        // Shows the parent's icon, so an item version looks like its item rather than the generic
        // version icon.
        return LABEL_PROVIDER.getImage(((IVersion) element).getParentElement());
      }
      if(element instanceof IStatus) {
        return LABEL_PROVIDER.getImage(element);
      }
      return super.getImage(element);
    }
  }
  
  private static final class StoreViewerComparator extends ViewerComparator {
    public int category(Object element) {
      if(element instanceof IVersion) {
        // ViewerComparator sorts lower categories first, so negating the ordinal puts the newest
        // version at the top. For example, ordinals 1, 2 and 3 become -1, -2 and -3, which sort as
        // 3, 2, 1. All other elements keep the base category and sort by label.
        return -((IVersion) element).getOrdinal();
      }
      return super.category(element);
    }
  }  
  
  
  /**
   * Returns the base icon for a resource type, or null for UNKNOWN and any other type not listed,
   * so callers must check for null.
   */
  public static IImageProvider getImageProvider(ResourceType resType) {
    switch (resType) {
    case WEB_PROJECT:
      return StoreImage.WEB_PROJECT;
    case MOBILE_PROJECT:
      return StoreImage.MOBILE_PROJECT;
    case BPM_PROJECT:
      return StoreImage.BPM_PROJECT;
    case STYLE_PROJECT:
      return StoreImage.STYLE_PROJECT;
    case MOBILE_STYLE_PROJECT:
      return StoreImage.MOBILE_STYLE_PROJECT;
    case TEMPLATE:
      return StoreImage.TEMPLATE;
    case MOBILE_TEMPLATE:
      return StoreImage.MOBILE_TEMPLATE;
    case COMPONENT:
      return StoreImage.COMPONENT;
    case MOBILE_COMPONENT:
      return StoreImage.MOBILE_COMPONENT;
    case VALIDATION_RULE:
      return ValidationImage.VALIDATION_RULE;
    case MOBILE_VALIDATION_RULE:
      return ValidationImage.MOBILE_VALIDATION_RULE;
    default:
      return null;
    }
  }

  /**
   * In silent mode the method announces the item on standard output, switches the plugin to silent
   * mode and empties the platform log file before the editor opens. It then opens the store editor
   * on the active workbench page. A search-and-install starts only when an id or a name is given,
   * and an empty id and name just open the editor.
   */
  public static void openAndInstall(String itemId, String itemName, String resourcePathToOpen, boolean silentMode) throws Exception {
    File logFile = null;
    if(silentMode) {
      // Uses the id when one is given, and the name otherwise.
      System.out.println("Installing item with "+(!Strings.isNullOrEmpty(itemId) ? "id=" + itemId : "name=" + itemName));
      StoreUI.getDefault().setSilentMode(true);
      logFile = Platform.getLogFileLocation().toFile();
    }
    if(logFile != null) {
      // Writing zero bytes empties the existing platform log, so it afterwards holds only what
      // this run logs.
      Files.write(new byte[0], logFile);
    }
    
	// Opens the editor on the store's own fixed input, and the result is cast because
	// searchAndInstall belongs to StoreEditor.
	StoreEditor storeEditor = (StoreEditor) IDE.openEditor(Workbenches.getActivePage(), StoreEditor.EDITOR_INPUT, StoreEditor.class.getCanonicalName());
	if(!Strings.isNullOrEmpty(itemId)|| !Strings.isNullOrEmpty(itemName)) {
		storeEditor.searchAndInstall(itemId, itemName, resourcePathToOpen);
	};
  }

}
