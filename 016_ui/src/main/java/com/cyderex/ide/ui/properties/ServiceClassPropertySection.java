/*
 * Builds the property sheet for a service class: a link to its domain class, editors for
 * attributes, association roles and permissions, and a caching combo. createControls makes the
 * items and stores them in fields that refresh later fills, so createControls must run first. In
 * refresh, the domain class resolved from the model decides whether the four class-dependent items
 * are enabled; they are disabled when it is null. The caching combo is always enabled. It receives
 * both the element's own caching attribute and the caching that the clipboard handler computes for
 * the model.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Strings;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.actions.GoToMFElementAction;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdRefsPropertyItem;
import com.cyderex.commons.mf.ui.viewers.IMFElementLabelProvider;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.DataServicesClipboardHandler;
import com.cyderex.ide.core.operations.ServiceClassClipboardHandler;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IServiceClass;
import com.cyderex.ide.ui.WebMLImages;
import com.cyderex.ide.ui.actions.GoToElementByIdRefAction;
import com.cyderex.ide.ui.properties.items.AssociationRolesPropertyItem;
import com.cyderex.ide.ui.properties.items.AttributesPropertyItem;
import com.cyderex.ide.ui.properties.items.PermissionsPropertyItem;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.jface.viewers.IBaseLabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPart;

public final class ServiceClassPropertySection
    extends AbstractWebMLPropertySection {

  /**
   * The domain class link, built as an anonymous IdRefsPropertyItem that supports navigation only.
   */
  private IdRefsPropertyItem domainClassItem;

  private AttributesPropertyItem attributesPropertyItem;

  private AssociationRolesPropertyItem associationRolesPropertyItem;

  private PermissionsPropertyItem permissionsPropertyItem;

  private ComboPropertyItem cachingItem;

  @Override
  public void createControls(final Composite parent,
      TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    int externalEditorsCount = 1;
    // The anonymous subclass returns 0 from getJumpIndex and -1 from getEditIndex, turns off
    // multi-selection in the dialog, and offers no elements of its own.
    domainClassItem = new IdRefsPropertyItem(ServiceClassClipboardHandler.DOMAIN_CLASS_PROPERTY.getAttributeName(), ServiceClassClipboardHandler.DOMAIN_CLASS_PROPERTY.getLabel(), "",-1, externalEditorsCount, ServiceClassClipboardHandler.DOMAIN_CLASS_PROPERTY.getLabel(),
        WebMLImages.DOMAIN_CLASS.get(), WebMLImages.DOMAIN_CLASS.get()) {

      @Override
      protected int getJumpIndex() {
        return 0;
      }

      @Override
      protected int getEditIndex() {
        return -1;
      }

      @Override
      protected IMFElementLabelProvider getMFElementLabelProvider() {
        return WebMLElementLabelProvider.INSTANCE;
      }

      @Override
      public boolean enableDialogMultiSelection(IMFElement elem) {
        return false;
      }

      // An empty list is returned for every element, so this item offers no candidates to choose
      // from.
      @Override
      protected List<?> getAvailableElements(IMFElement elem,
          boolean returnCollection) {
        return Collections.emptyList();
        
      }

      @Override
      protected IBaseLabelProvider getDialogLabelProvider() {
        return WebMLElementLabelProvider.INSTANCE;
      }

      @Override
      protected String getHelpContextId() {
        return null;
      }

      // Navigation follows the id stored under this item's attribute name to the element it refers
      // to.
      @Override
      protected GoToMFElementAction createAction(IWorkbenchPart part,
          IMFElement element) throws IllegalArgumentException,
          SecurityException, InstantiationException, IllegalAccessException,
          InvocationTargetException, NoSuchMethodException {
        return new GoToElementByIdRefAction(part, element, getAttributeName());
      }

    };
    domainClassItem.createControls(gridComposite, this);

    // The anonymous subclass turns on the derive button and turns off the sorting buttons.
    attributesPropertyItem = new AttributesPropertyItem(
        ServiceClassClipboardHandler.ATTRIBUTES_PROPERTY.getLabel(),
        ServiceClassClipboardHandler.ATTRIBUTES_PROPERTY.getAttributeName(), null, null, true, false, false, 
        "@class", true, externalEditorsCount) {
      
      @Override
      protected boolean supportDeriveButton() {
        return true;
      }
      @Override
      protected boolean supportSortingButtons() {
        return false;
      }
    };
    attributesPropertyItem.createControls(gridComposite, this);
    // The text widget comes from the item's check box control, which exists only after
    // createControls has run above.
    final Text text = attributesPropertyItem.getCheckBox().getText();
    // Draws an "All" placeholder when the field is empty
    text.addPaintListener(new PaintListener() {
      // This runs on every repaint: when the field text is null or empty, "All" is drawn in dark
      // gray at x 3, y 0 with a transparent background, and it stops being drawn once the field
      // has text.
      public void paintControl(final PaintEvent e) {
        try {
          if (Strings.isNullOrEmpty(text.getText())) {
            String txt = "All";
            if (!Strings.isNullOrEmpty(txt)) {
              e.gc.setForeground(e.display
                  .getSystemColor(SWT.COLOR_DARK_GRAY));
              e.gc.drawText(txt, 3, 0, true);
            }
          }
        } catch (Exception exception) {
          // Any exception thrown while painting is logged against the MF UI plugin's bundle and
          // does not escape the listener.
          Logs.logError(exception, MFUIPlugin.getDefault().getBundle());
        }
      }
    });
    associationRolesPropertyItem = new AssociationRolesPropertyItem(
        ServiceClassClipboardHandler.ASSOCIATION_ROLES_PROPERTY.getAttributeName(),
        ServiceClassClipboardHandler.ASSOCIATION_ROLES_PROPERTY.getLabel(), "@class", externalEditorsCount);
    associationRolesPropertyItem.createControls(gridComposite, this);
    // Permissions are edited for IServiceClass under the "Service Configuration" label.
    permissionsPropertyItem = new PermissionsPropertyItem(
        "Service Configuration", IServiceClass.class, externalEditorsCount);
    permissionsPropertyItem.createControls(gridComposite, this);

    cachingItem = new ComboPropertyItem(
        ServiceClassClipboardHandler.DATA_SERVICE_CACHING_PROPERTY
            .getAttributeName(),
        ServiceClassClipboardHandler.DATA_SERVICE_CACHING_PROPERTY.getLabel(),
        externalEditorsCount);
    cachingItem.createControls(gridComposite, this);
    // The values and labels are passed as parallel arrays, so position i pairs values[i] with
    // label[i]: an empty entry, then default cache, then no cache.
    String[] values = new String[]{"",
        DataServicesClipboardHandler.Caching.DEFAULT_CACHE.value,
        DataServicesClipboardHandler.Caching.NO_CACHE.value,};
    String[] label = new String[]{"",
        DataServicesClipboardHandler.Caching.DEFAULT_CACHE.label,
        DataServicesClipboardHandler.Caching.NO_CACHE.label,};
    cachingItem.setItems(values, label, "", "", "");
    registerDefaultErrorIcons(cachingItem, "Invalid caching", "");
  }

  protected void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, boolean isEditableProject,
      IMFRootElement rootElement, IProject[] referencedProjects) {
    // The cast assumes the section is only shown for service classes.
    IServiceClass sClass = (IServiceClass)model;
    domainClassItem.refresh(models, sClass, commonParent, null);
    IDomainClass dClass = sClass.getDomainClass();
    // When the domain class resolves, the link shows its label from the shared label provider;
    // otherwise it shows the raw domain class id.
    if(dClass != null) {
      domainClassItem.setText(WebMLElementLabelProvider.INSTANCE
          .getText(dClass));
    } else {
      domainClassItem.setText(sClass.getDomainClassId());
    }

    // The same null check enables or disables the link and the attributes, permissions and
    // association roles items.
    domainClassItem.setEnabled(dClass != null);
    attributesPropertyItem.refresh(models, model, commonParent, null);
    attributesPropertyItem.setEnabled(dClass != null);
    permissionsPropertyItem.refresh(models, model, commonParent, null);

    permissionsPropertyItem.setEnabled(dClass != null);
    associationRolesPropertyItem.refresh(models, model, commonParent, null);
    associationRolesPropertyItem.setEnabled(dClass != null);

    // The element's own value is read by putting '@' before the attribute name and is passed
    // together with the computed caching value.
    DataServicesClipboardHandler.Caching inheritedCaching = DataServicesClipboardHandler.getCaching(model);
    cachingItem.setText(model.valueOf('@'+ServiceClassClipboardHandler.DATA_SERVICE_CACHING_PROPERTY.getAttributeName()),
        inheritedCaching.value,"");
    cachingItem.setEnabled(true);
    
    cachingItem.setEnabled(true);
    // In a project that cannot be edited, all five items are set not editable.
    if(!isEditableProject) {
      domainClassItem.setEditable(false);
      attributesPropertyItem.setEditable(false);
      permissionsPropertyItem.setEditable(false);
      associationRolesPropertyItem.setEditable(false);
      cachingItem.setEditable(false);
    }
  }
}
