/*
 * Builds the property sheet rows for a service view and fills them from the selected element.
 * createControls must run before refresh, because it creates the six items, one external editor
 * each, and stores them in the fields refresh uses. refresh loads each item and works out the
 * inherited SOAP version and binding style from the root element only. In a project that is not
 * editable it then locks the name, secure and both SOAP combos.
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
import com.cyderex.ide.ui.properties.items.RunningProfilesPropertyItem;
import com.cyderex.ws.soap.SoapVersion;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class ServiceViewPropertySection extends AbstractServicesPropertySection {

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

    // This count of one external editor is shared by every item below.
    final int externalEditorsCount = 1;

    idItem = new IdPropertyItem(externalEditorsCount);
    idItem.createControls(gridComposite, this);

    nameItem = new TextFieldPropertyItem("name", "Name", false, externalEditorsCount);
    nameItem.createControls(gridComposite, this);

    // A plain boolean item here, where the service port section uses the inheriting variant for
    // the same secure property.
    secureItem = new NewBooleanPropertyItem(AbstractWebMLElementClipboardHandler.SECURE_PROPERTY,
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

  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
      boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
    idItem.refresh(models, model, commonParent, null);
    nameItem.refresh(models, model, commonParent, null);
    secureItem.refresh(models, model, commonParent, null);

    // SOAP Version refresh
    String currentSoapVersion = model.valueOf("@soapVersion");
    // A service view looks at no parent element. The inherited SOAP version is the root element's
    // wsSoapVersion, or SoapVersion.DEFAULT when that is null or empty. For example, an empty
    // wsSoapVersion gives the default version, which is passed as both the inherited and the last
    // argument.
    String parentSoapVersion = StringUtils.defaultIfEmpty(model.getRootElement().valueOf("@wsSoapVersion"),
        SoapVersion.DEFAULT.version);
    soapVersionItem.setItems(SOAP_VERSIONS_VALUES, SOAP_VERSIONS_LABELS, currentSoapVersion, parentSoapVersion,
        parentSoapVersion);

    // SOAP Binding Style refresh
    String currentBindingStyle = model.valueOf("@soapBindingStyle");
    // The binding style resolves the same way: the root's wsSoapBindingStyle, else
    // DEFAULT_SOAP_BINDING_STYLE_VALUE. The default label goes in as the last argument.
    String inheritedBindingStyle = StringUtils.defaultIfEmpty(model.getRootElement()
        .valueOf("@wsSoapBindingStyle"), DEFAULT_SOAP_BINDING_STYLE_VALUE);
    soapBindingStyleItem.setItems(SOAP_BINDING_STYLE_VALUES, SOAP_BINDING_STYLE_LABELS, currentBindingStyle,
        inheritedBindingStyle, DEFAULT_SOAP_BINDING_STYLE_LABEL);

    runningProfilesItem.refresh(models, model, commonParent, null);
    // Locking happens after loading, so the resolved values stay visible while the editors are
    // disabled.
    if (!isEditableProject) {
      nameItem.setReadOnly(true);
      secureItem.setEditable(false);
      soapVersionItem.setEditable(false);
      soapBindingStyleItem.setEditable(false);
    }
  }

}
