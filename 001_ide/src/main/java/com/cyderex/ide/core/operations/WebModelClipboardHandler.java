/*
 * Defines how the web model element takes part in copy and paste: which of its attributes travel
 * with it and which child element types it recognises. The base class calls fillAttributesToCopy
 * with a descriptor list and fillChildNodeTypesMap with a tag-to-type map, and this class fills
 * both. Both cut and delete are refused for this element.
 */
package com.cyderex.ide.core.operations;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IAppView;
import com.cyderex.ide.model.IContextParameter;
import com.cyderex.ide.model.ILocale;
import com.cyderex.ide.model.IModuleView;
import com.cyderex.ide.model.IServiceView;
import com.cyderex.ide.model.ISiteView;
import com.cyderex.ide.model.IWebView;
import com.cyderex.ide.model.WebMLPropertyGroup;
import com.cyderex.model.ProjectType;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class WebModelClipboardHandler
    extends
    AbstractInteractionModelElementClipboardHandler {

  /**
   * The three home and login id-ref descriptors are kept as public constants, while the other
   * descriptors are created on each call to fillAttributesToCopy.
   */
  public static final IClipboardAttributeDescriptor HOME_SITE_VIEW_PROPERTY =
      new ClipboardIdRefsAttributeDescriptor(
          "homeSiteView",
          "Home Site View", false, ModelDocAttributeType.GENERAL,
          MFCommonPropertyGroup.GENERAL);

  public static final IClipboardAttributeDescriptor HOME_WEB_VIEW_PROPERTY =
      new ClipboardIdRefsAttributeDescriptor(
          "homeWebView",
          "Home Web View", false, ModelDocAttributeType.GENERAL,
          MFCommonPropertyGroup.GENERAL);

  public static final IClipboardAttributeDescriptor LOGIN_DEFINITION_PROPERTY =
      new ClipboardIdRefsAttributeDescriptor(
          "loginDefinition", "Login Definition", false,
          ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

  public WebModelClipboardHandler(
      Map<Class<? extends IMFElement>, IMFClipboardHandler> clipboardHandlers,
      Class<? extends IMFElement> type) {
    super(clipboardHandlers, type);
  }

  @Override
  void fillAttributesToCopy(List<IClipboardAttributeDescriptor> descriptors) {
    // Descriptors are added in a fixed order, and the list keeps that order for the base class.
    descriptors.add(new ClipboardBooleanAttributeDescriptor(
        "enableURLFragments", "Enable URL Fragments",
        ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
    descriptors.add(new GlobalURLFragmentAttributeDescriptor(
        ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
    descriptors.add(HOME_SITE_VIEW_PROPERTY);
    descriptors.add(HOME_WEB_VIEW_PROPERTY);
    descriptors.add(LOGIN_DEFINITION_PROPERTY);
    // Unlike the three constants, this descriptor is built with true as its third argument, and it
    // also overrides isMandatory so the answer depends on the project type.
    descriptors.add(new ClipboardIdRefsAttributeDescriptor(
        "defaultLocale", "Default Locale", true,
        ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL) {

      @Override
      public boolean isMandatory(ProjectType projectType) {
        // For a DATASERVICE or BPM project the default locale is never required. For example,
        // isMandatory(BPM) returns false, while any other type defers to the superclass answer.
        if (ProjectType.DATASERVICE == projectType
            || ProjectType.BPM == projectType) {
          return false;
        } else {
          return super.isMandatory(projectType);
        }
      }
    });
    // STYLE_PROPERTY is not declared in this file and comes through the superclass hierarchy.
    descriptors.add(STYLE_PROPERTY);
    // This attribute has a layout prefix, so it is filed under the LAYOUT doc type and property
    // group rather than GENERAL like the others.
    descriptors.add(new ClipboardBooleanAttributeDescriptor(
        "layout:inheritParameters",
        "Inherit Parameters", WebMLDocAttributeType.LAYOUT,
        WebMLPropertyGroup.LAYOUT));
  }

  @Override
  void fillChildNodeTypesMap(
      Map<String, Class<? extends IMFElement>> map) {
    // Seven child element types are registered here; an element of a type not listed is not mapped
    // as a child.
    addChildNodeType(map, ILocale.class);
    addChildNodeType(map, ISiteView.class);
    addChildNodeType(map, IWebView.class);
    addChildNodeType(map, IServiceView.class);
    addChildNodeType(map, IModuleView.class);
    addChildNodeType(map, IAppView.class);
    addChildNodeType(map, IContextParameter.class);
  }

  /**
   * Returns false for every element and selection.
   */
  public boolean canCut(IMFElement element, Set<IMFElement> selection) {
    return false;
  }

  /**
   * Returns false for every element and selection, so the web model itself cannot be deleted this
   * way.
   */
  @Override
  public boolean canDelete(IMFElement element, Set<IMFElement> selection) {
    return false;
  }

}
