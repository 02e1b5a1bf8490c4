/*
 * Builds the property sheet rows for a service port and fills them from the selected model
 * element. createControls must run first: it creates the six items in one grid composite and keeps
 * them in fields that refresh later reads. refresh loads each item from the element and works out
 * the inherited SOAP version and binding style through a chain of fallbacks. When the project is
 * not editable, it then locks the name, secure, SOAP version and binding style editors.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.IdPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.operations.AbstractWebMLElementClipboardHandler;
import com.cyderex.ide.ui.properties.items.BooleanInheritingPropertyItem;
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;
import com.cyderex.ws.soap.SoapVersion;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ServicePortPropertySection extends AbstractServicesPropertySection {

  /**
   * The id item.
   */
  private IdPropertyItem idItem;

  /**
   * The name item.
   */
  private TextFieldPropertyItem nameItem;

  /**
   * The secure item.
   */
  private NewBooleanPropertyItem secureItem;

  /**
   * The SOAP version item.
   */
  private ComboPropertyItem soapVersionItem;

  /**
   * The SOAP binding style item.
   */
  private ComboPropertyItem soapBindingStyleItem;

  /**
   * The running profiles item.
   */
  private RunningProfilesPropertyItem runningProfilesItem;

  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);

    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);

    // Every item constructor below gets this same count of one external editor.
    final int externalEditorsCount = 1;

    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(gridComposite, this);

    nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
    nameItem.createControls(gridComposite, this);

    // The secure flag uses the inheriting boolean item here, while the service view section uses
    // the plain boolean item for the same property.
    secureItem = new BooleanInheritingPropertyItem(AbstractWebMLElementClipboardHandler.SECURE_PROPERTY,
        externalEditorsCount);
    secureItem.createControls(gridComposite, this);

    soapVersionItem = new ComboPropertyItem("soapVersion", "SOAP Version", externalEditorsCount, false);
    soapVersionItem.createControls(gridComposite, this);

    soapBindingStyleItem = new ComboPropertyItem("soapBindingStyle", "SOAP Binding Style", externalEditorsCount,
        false);
    soapBindingStyleItem.createControls(gridComposite, this);

    runningProfilesItem = new RunningProfilesPropertyItem(externalEditorsCount);
    runningProfilesItem.createControls(gridComposite, this);

  }

  /**
   * Called for the current selection, with model as the element whose values are shown;
   * createControls must already have filled every item field.
   */
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
      boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
    idItem.refresh(models, model, commonParent, null);
    nameItem.refresh(models, model, commonParent, null);
    secureItem.refresh(models, model, commonParent, null);

    // SOAP Version refresh
    String currentSoapVersion = model.valueOf("@soapVersion");
    // The inherited SOAP version falls back from the enclosing element's soapVersion to the root
    // element's wsSoapVersion, then to SoapVersion.DEFAULT. For example, a port with no
    // soapVersion whose parent holds 1.2 shows 1.2 as the inherited value. If parent and root are
    // both empty, the default version is used. defaultIfEmpty treats null and empty strings alike.
    String parentSoapVersion = StringUtils.defaultIfEmpty(model.valueOf("../@soapVersion"), model.getRootElement()
        .valueOf("@wsSoapVersion"));
    parentSoapVersion = StringUtils.defaultIfEmpty(parentSoapVersion, SoapVersion.DEFAULT.version);
    soapVersionItem.setItems(SOAP_VERSIONS_VALUES, SOAP_VERSIONS_LABELS, currentSoapVersion, parentSoapVersion,
        parentSoapVersion);

    // SOAP Binding Style refresh
    String currentBindingStyle = model.valueOf("@soapBindingStyle");
    // The binding style follows the same chain: the parent's soapBindingStyle, then the root's
    // wsSoapBindingStyle, then DEFAULT_SOAP_BINDING_STYLE_VALUE. Unlike the version combo, the
    // last argument passed is the default label, not the inherited value.
    String inheritedBindingStyle = StringUtils.defaultIfEmpty(model.valueOf("../@soapBindingStyle"), model.getRootElement()
        .valueOf("@wsSoapBindingStyle"));
    inheritedBindingStyle = StringUtils.defaultIfEmpty(inheritedBindingStyle, DEFAULT_SOAP_BINDING_STYLE_VALUE);
    soapBindingStyleItem.setItems(SOAP_BINDING_STYLE_VALUES, SOAP_BINDING_STYLE_LABELS, currentBindingStyle,
        inheritedBindingStyle, DEFAULT_SOAP_BINDING_STYLE_LABEL);

    runningProfilesItem.refresh(models, model, commonParent, null);
    // Locking runs after the values are loaded, so a read-only project still shows the resolved
    // current and inherited values.
    if (!isEditableProject) {
      nameItem.setReadOnly(true);
      soapVersionItem.setEditable(false);
      soapBindingStyleItem.setEditable(false);
      secureItem.setEditable(false);
    }
  }

}
