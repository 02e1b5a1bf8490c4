/*
 * Represents an event plugin type whose definition file is "Event.xml" in an "Events" directory,
 * and supplies its small and big icons. Icons are looked up in the plugin model's image registry.
 * Each bordered variant is built the first time it is needed by stacking the unbordered icon onto
 * an empty catching-event frame. Every bordered getter calls preCheckIconsWithBorder first, so the
 * registry entry exists before the lookup. The reset methods remove those entries, so the next
 * bordered call builds them again. setLocalValues reads the flow flags from the root element and
 * sends each known child element to the matching sub-type or description list.
 */
package com.cyderex.ide.units.internal.core;

import com.google.common.base.Preconditions;
import com.cyderex.commons.dom4j.Elements;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.ui.IMFImageProvider;
import com.cyderex.commons.mf.ui.graphics.StackImageDescriptor;
import com.cyderex.ide.units.ComponentsImages;
import com.cyderex.ide.units.UnitsPlugin;
import com.cyderex.ide.units.core.IEventProperty;
import com.cyderex.ide.units.core.IEventType;
import com.cyderex.ide.units.core.IPluginModel;
import com.cyderex.ide.units.core.IPluginModelElement;
import com.cyderex.ide.units.core.ISubEventType;

import java.io.File;

import org.dom4j.Element;
import org.eclipse.core.resources.IFolder;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.resource.ImageRegistry;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

final class EventType extends AbstractTopPluginType<IEventProperty, IEventType, ISubEventType> implements IEventType {

  /**
   * Registry key suffixes come from the dimensions: the small keys are "10" and "10$BORDER", the
   * big keys "18" and "18$BORDER". Each is appended to the absolute path with File.separator, so
   * every event type gets its own entries.
   */
  private final int SMALL_ICON_DIM = 10;
  private final String SMALL_ICON_KEY_WITHOUT_BORDER = Integer.toString(SMALL_ICON_DIM);
  private final String SMALL_ICON_KEY_WITH_BORDER = SMALL_ICON_KEY_WITHOUT_BORDER + "$BORDER";

  private final int BIG_ICON_DIM = 18;
  private final String BIG_ICON_KEY_WITHOUT_BORDER = Integer.toString(BIG_ICON_DIM);
  private final String BIG_ICON_KEY_WITH_BORDER = BIG_ICON_KEY_WITHOUT_BORDER + "$BORDER";

  /**
   * Raw "subElementOrder" attribute of the root element, or an empty string when the attribute is
   * absent; it stays null until setLocalValues runs.
   */
  private String subElementOrder;

  public EventType(IFolder folder, File componentDir, IPluginModel componentModel,
      IPluginModelElement parent) {
    // The folder name becomes the type name.
    super(folder.getName(), folder, componentDir, componentModel, parent);
  }

  public EventType(String name, File componentDir, IPluginModel componentModel,
      IPluginModelElement parent) {
    // No folder is passed to the superclass in this form; only the name identifies the type.
    super(name, null, componentDir, componentModel, parent);
  }

  public String getRootElementDefinitionTag() {
    return PluginTypeHelper.EVENT_TAG;
  }

  @Override
  protected String getDefaultIdPrefix() {
    return "evnt";
  }

  @Override
  protected IEventProperty buildProperty(Element childElem) {
    return EventProperty.build(childElem, getPluginModel(), this);
  }

  public String getDefinitionsDirName() {
    return "Events";
  }

  public String getDefinitionFileName() {
    return "Event.xml";
  }

  public ImageDescriptor getImageDescriptor() {
    return ComponentsImages.EVENT.getDescriptor();
  }

  @Override
  public final Image getIcon() {
    // Delegates to the bordered small icon, so it shares that method's fallback.
    return getSmallIcon();
  }

  @Override
  public final Image getSmallIcon() {
    // The bordered entry does not exist in the registry until this call composes it; when the
    // model still returns null, the unknown-event icon is used instead.
    preCheckIconsWithBorder();

    Image img = ((PluginsModel) getPluginModel()).getIcon(this, SMALL_ICON_KEY_WITH_BORDER, null, null);
    if (img != null) return img;
    return ComponentsImages.UNKNOWN_EVENT_SMALL.get();
  }

  @Override
  public final ImageDescriptor getSmallIconDescriptor() {
    preCheckIconsWithBorder();

    ImageDescriptor descr = ((PluginsModel) getPluginModel()).getIconDescriptor(this, SMALL_ICON_KEY_WITH_BORDER);
    if (descr != null) return descr;
    return ComponentsImages.UNKNOWN_EVENT_SMALL.getDescriptor();
  }

  @Override
  public final ImageDescriptor getSmallIconDescriptorWithoutBorder() {
    // The unbordered variant is never composed here, so it skips the pre-check; the bordered
    // composition draws this same descriptor onto its frame.
    ImageDescriptor descr = ((PluginsModel) getPluginModel()).getIconDescriptor(this, SMALL_ICON_KEY_WITHOUT_BORDER);
    if (descr != null) return descr;
    return ComponentsImages.UNKNOWN_EVENT_SMALL.getDescriptor();
  }

  public Image getSmallIcon(IMFImageProvider[] overlays) {
    preCheckIconsWithBorder();

    // Unlike getSmallIcon, this returns the model's result directly, with no unknown-event
    // fallback.
    return ((PluginsModel) getPluginModel()).getIcon(this, SMALL_ICON_KEY_WITH_BORDER, overlays, null);
  }

  @Override
  public final ImageDescriptor getBigIconDescriptorWithoutBorder() {
    ImageDescriptor descr = ((PluginsModel) getPluginModel()).getIconDescriptor(this, BIG_ICON_KEY_WITHOUT_BORDER);
    if (descr != null) return descr;
    return ComponentsImages.UNKNOWN_EVENT_BIG.getDescriptor();
  }

  @Override
  public final Image getBigIcon() {
    preCheckIconsWithBorder();

    Image img = ((PluginsModel) getPluginModel()).getIcon(this, BIG_ICON_KEY_WITH_BORDER, null, null);
    if (img != null) return img;
    return ComponentsImages.UNKNOWN_EVENT_BIG.get();
  }

  @Override
  public void resetSmallIconWithBorder() {
    ImageRegistry imageRegistry = ((PluginsModel) getPluginModel()).getPluginIconRegistry();
    // The key must match the one built in preCheckIconsWithBorder; after removal, the next
    // bordered getter registers a newly composed descriptor.
    imageRegistry.remove(getAbsolutePath() + File.separator + SMALL_ICON_KEY_WITH_BORDER);
  }

  @Override
  public void resetBigIconWithBorder() {
    ImageRegistry imageRegistry = ((PluginsModel) getPluginModel()).getPluginIconRegistry();
    imageRegistry.remove(getAbsolutePath() + File.separator + BIG_ICON_KEY_WITH_BORDER);
  }

  /**
   * Registers a descriptor for a key only when the key has none, so repeated calls do nothing
   * until a reset removes the entry. The small icon is a 16x16 canvas with the frame at 0,0 and
   * the icon at 3,3; the big one is 30x30 with the icon at 6,6. An inner icon of SMALL_ICON_DIM
   * width is centred, since (16 - 10) / 2 = 3, and likewise (30 - 18) / 2 = 6.
   */
  private void preCheckIconsWithBorder() {
    ImageRegistry imageRegistry = ((PluginsModel) getPluginModel()).getPluginIconRegistry();

    String smallIconKey = getAbsolutePath() + File.separator + SMALL_ICON_KEY_WITH_BORDER;
    if (imageRegistry.getDescriptor(smallIconKey) == null) {
      imageRegistry.put(smallIconKey, new StackImageDescriptor(new Point(16, 16)) {

        @Override
        protected void drawOtherImages(int width, int height) {
          // Each layer is drawn in its own try block, so a failure in the frame or in the icon is
          // logged and the other layer is still drawn.
          try {
            drawImage(ComponentsImages.EMPTY_CATCHING_EVENT_SMALL.getDescriptor()
                .getImageData(), 0, 0);
          } catch (Exception exception) {
            Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
          }

          try {
            drawImage(EventType.this.getSmallIconDescriptorWithoutBorder().getImageData(), 3, 3);
          } catch (Exception exception) {
            Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
          }
        }

      });

      // Fails at once with a NullPointerException if the registry did not keep the descriptor just
      // put.
      Preconditions.checkNotNull(imageRegistry.getDescriptor(smallIconKey));
    }

    String bigIconKey = getAbsolutePath() + File.separator + BIG_ICON_KEY_WITH_BORDER;
    if (imageRegistry.getDescriptor(bigIconKey) == null) {
      imageRegistry.put(bigIconKey, new StackImageDescriptor(new Point(30, 30)) {

        @Override
        protected void drawOtherImages(int width, int height) {
          try {
            drawImage(ComponentsImages.EMPTY_CATCHING_EVENT_BIG.getDescriptor().getImageData(), 0, 0);
          } catch (Exception exception) {
            Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
          }

          try {
            drawImage(EventType.this.getBigIconDescriptorWithoutBorder().getImageData(), 6, 6);
          } catch (Exception exception) {
            Logs.logError(exception, UnitsPlugin.getDefault().getBundle());
          }
        }

      });

      Preconditions.checkNotNull(imageRegistry.getDescriptor(bigIconKey));
    }
  }

  @Override
  public Image getBigIconWithoutBorder() {
    // No pre-check is needed here, because the unbordered icon is read directly from the model.
    Image img = ((PluginsModel) getPluginModel()).getIcon(this, BIG_ICON_KEY_WITHOUT_BORDER, null, null);
    if (img != null) return img;
    return ComponentsImages.UNKNOWN_EVENT_BIG.get();
  }

  @Override
  public final ImageDescriptor getBigIconDescriptor() {
    preCheckIconsWithBorder();

    ImageDescriptor descr = ((PluginsModel) getPluginModel()).getIconDescriptor(this, BIG_ICON_KEY_WITH_BORDER);
    // Unlike the other descriptor getters, this one also asks for the image data; a composed
    // descriptor that yields no data falls back to UNKNOWN_EVENT_BIG.
    if (descr != null && descr.getImageData() != null) return descr;
    return ComponentsImages.UNKNOWN_EVENT_BIG.getDescriptor();
  }

  public Image getBigIcon(IMFImageProvider[] overlays) {
    preCheckIconsWithBorder();

    // Returns the model's result directly, with no unknown-event fallback.
    return ((PluginsModel) getPluginModel()).getIcon(this, BIG_ICON_KEY_WITH_BORDER, overlays, null);
  }

  @Override
  protected void setLocalValues(Element rootElement) {
    subElementOrder = rootElement.attributeValue("subElementOrder", "");

    // Each flow flag is true only when its attribute is exactly "true"; an absent attribute gives
    // false.
    setDataFlowSource(PluginTypeHelper.isDataFlowSource(rootElement));
    setDataFlowTarget(PluginTypeHelper.isDataFlowTarget(rootElement));
    setNavigationFlowSource(PluginTypeHelper.isNavigationFlowSource(rootElement));
    setNavigationFlowTarget(PluginTypeHelper.isNavigationFlowTarget(rootElement));
    setSuccessFlowSource(PluginTypeHelper.isSuccessFlowSource(rootElement));
    setSuccessFlowTarget(PluginTypeHelper.isSuccessFlowTarget(rootElement));
    setMultipleSuccessFlowCardinality(PluginTypeHelper.isMultipleSuccessFlowCardinality(rootElement));
    setErrorFlowSource(PluginTypeHelper.isErrorFlowSource(rootElement));
    setErrorFlowTarget(PluginTypeHelper.isErrorFlowTarget(rootElement));
    setMultipleErrorFlowCardinality(PluginTypeHelper.isMultipleErrorFlowCardinality(rootElement));

    IPluginModel pluginModel = getPluginModel();
    // Children are matched by exact element name, and unrecognised names are ignored. The
    // conditions and SubElement all go to addSubPluginType, and they are added in document order.
    for (Element elem : Elements.elements(rootElement)) {
      String name = elem.getName();
      if ("ConditionalExpression".equals(name)) {
        addSubPluginType(new EventConditionalExpression(elem, this, pluginModel, this));
      } else if ("KeyCondition".equals(name)) {
        addSubPluginType(new EventKeyCondition(elem, this, pluginModel, this));
      } else if ("AttributesCondition".equals(name)) {
        addSubPluginType(new EventAttributesCondition(elem, this, pluginModel, this));
      } else if ("AssociationRoleCondition".equals(name)) {
        addSubPluginType(new EventAssociationRoleCondition(elem, this, pluginModel, this));
      } else if ("SubElement".equals(name)) {
        addSubPluginType(new SubEventType(elem, this, pluginModel, this));
      } else if ("ServiceDataProvider".equals(name)) {
        addServiceDataProviderType(new EventServiceDataProviderType(elem, this, pluginModel, this));
      } else if ("InputDescription".equals(name)) {
        addInputDescription(new InputDescription(elem, pluginModel, this));
      } else if ("OutputDescription".equals(name)) {
        addOutputDescription(new OutputDescription(elem, pluginModel, this));
      }
    }
  }

  @Override
  public final String getSubPluginOrder() {
    // Returns null if setLocalValues has not run yet.
    return subElementOrder;
  }

}
