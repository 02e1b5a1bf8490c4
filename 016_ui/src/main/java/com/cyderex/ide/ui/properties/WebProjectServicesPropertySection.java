/*
 * Builds the Services and Jobs property section for a web project and keeps its widgets in step
 * with the selected model element. createControls has to run first: it creates every item under a
 * "Services" and a "Jobs" separator and stores each one in a field that refresh reads. refresh
 * reloads each item from the model and refills the SOAP combos with the element's current
 * attribute values. It also rebuilds the job schema choices from the database named in
 * db:jobDatabase and enables the database-related job items only for the Database store type. For
 * a non-editable project it then locks the user-editable items.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.NewBooleanPropertyItem;
import com.cyderex.commons.mf.ui.properties.SeparatorPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.QuartzDatabasePropertyItem;
import com.cyderex.ws.soap.SoapVersion;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

public class WebProjectServicesPropertySection
  extends AbstractServicesPropertySection
{
  private TextFieldPropertyItem targetNamespaceUriItem;
  private ComboPropertyItem soapVersionItem;
  private ComboPropertyItem soapBindingStyleItem;
  private NewBooleanPropertyItem enableRestSummaryPageItem;
  private TextFieldPropertyItem threadPoolSizeItem;
  private ComboPropertyItem jobStoreTypeItem;
  private QuartzDatabasePropertyItem jobDatabaseItem;
  private ComboPropertyItem jobSchemaItem;
  private TextFieldPropertyItem jobTablePrefixItem;
  private NewBooleanPropertyItem clusteredJobStoreItem;
  private TextFieldPropertyItem jobGroupNameItem;
  
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage)
  {
    super.createControls(parent, aTabbedPropertySheetPage);
    // One shared value passed as the external-editors argument to every item below, so changing it
    // here changes all items alike.
    int externalEditorsCount = 1;
    // Separators and items are added in creation order to this one grid, so the order of the calls
    // below is the order shown on screen.
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    new SeparatorPropertyItem("Services").createControls(gridComposite, this);
    // The first constructor argument is the model attribute name; refresh reads the SOAP
    // attributes back as "@wsSoapVersion" and "@wsSoapBindingStyle", so those IDs and the XPath
    // strings must stay in step.
    this.targetNamespaceUriItem = new TextFieldPropertyItem("wsTnsUri", "Target Namespace URI", false, externalEditorsCount);
    this.targetNamespaceUriItem.createControls(gridComposite, this);
    // No choices are set here; refresh calls setItems on every refresh, passing the element's
    // current value.
    this.soapVersionItem = new ComboPropertyItem("wsSoapVersion", "SOAP Version", externalEditorsCount, false);
    this.soapVersionItem.createControls(gridComposite, this);
    this.soapBindingStyleItem = new ComboPropertyItem("wsSoapBindingStyle", "SOAP Binding Style", externalEditorsCount, false);
    this.soapBindingStyleItem.createControls(gridComposite, this);
    this.enableRestSummaryPageItem = new NewBooleanPropertyItem("wsEnableRestSummaryPage", "Enable REST Summary Page", externalEditorsCount);
    this.enableRestSummaryPageItem.createControls(gridComposite, this);
    new SeparatorPropertyItem("Jobs").createControls(gridComposite, this);
    this.threadPoolSizeItem = new TextFieldPropertyItem("threadPoolSize", "Thread Pool Size", false, externalEditorsCount);
    this.threadPoolSizeItem.createControls(gridComposite, this);
    this.jobStoreTypeItem = new ComboPropertyItem("jobStoreType", "Job Store Type", externalEditorsCount, true);
    this.jobStoreTypeItem.createControls(gridComposite, this);
    // Values and labels pair by index: a stored "" shows as Memory and "Database" shows as
    // Database. refresh compares the attribute against the exact string "Database", so the second
    // value must match it.
    this.jobStoreTypeItem.setItems(new String[] { "", "Database" }, new String[] { "Memory", "Database" }, "", "", "");
    registerDefaultErrorIcons(this.jobStoreTypeItem, "Invalid type", "");
    // These "db:" IDs are also read in refresh as "db:jobDatabase" and "@db:jobSchema" to find the
    // database and schema, so renaming one here breaks the schema lookup.
    this.jobDatabaseItem = new QuartzDatabasePropertyItem("db:jobDatabase", "Job Database", externalEditorsCount);
    this.jobDatabaseItem.createControls(gridComposite, this);
    this.jobSchemaItem = new ComboPropertyItem("db:jobSchema", "Job Schema", externalEditorsCount);
    this.jobSchemaItem.createControls(gridComposite, this);
    registerDefaultErrorIcons(this.jobSchemaItem, "Schema not found", "Inherited schema not found");
    this.jobTablePrefixItem = new TextFieldPropertyItem("db:jobTablePrefix", "Job Table Prefix", false, externalEditorsCount);
    this.jobTablePrefixItem.createControls(gridComposite, this);
    this.clusteredJobStoreItem = new NewBooleanPropertyItem("db:clusteredJobStore", "Clustered Job Store", externalEditorsCount);
    this.clusteredJobStoreItem.createControls(gridComposite, this);
    this.jobGroupNameItem = new TextFieldPropertyItem("jobGroupName", "Job Group Name", false, externalEditorsCount);
    this.jobGroupNameItem.createControls(gridComposite, this);
  }
  
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent, boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects)
  {
    this.targetNamespaceUriItem.refresh(models, model, commonParent, null);
    // The attribute text of the selected element becomes the combo's current value; the
    // SoapVersion default serves as both the default value and its label.
    String currentSoapVersion = model.valueOf("@wsSoapVersion");
    this.soapVersionItem.setItems(SOAP_VERSIONS_VALUES, SOAP_VERSIONS_LABELS, currentSoapVersion, SoapVersion.DEFAULT.version, SoapVersion.DEFAULT.version);
    String currentBindingStyle = model.valueOf("@wsSoapBindingStyle");
    this.soapBindingStyleItem.setItems(SOAP_BINDING_STYLE_VALUES, SOAP_BINDING_STYLE_LABELS, currentBindingStyle, DEFAULT_SOAP_BINDING_STYLE_VALUE, DEFAULT_SOAP_BINDING_STYLE_LABEL);
    this.enableRestSummaryPageItem.refresh(models, model, commonParent, null);
    this.threadPoolSizeItem.refresh(models, model, commonParent, null);
    this.jobStoreTypeItem.refresh(models, model, commonParent, null);
    this.jobDatabaseItem.refresh(models, model, commonParent, null);
    // The job schema choices depend on the database referenced by db:jobDatabase;
    // refreshSchemaItem fills jobSchemaItem from that database and is given isEditableProject as
    // well.
    IDatabase refreshedDb = DomainModelHelper.getRefreshedMappingDatabase(model, "db:jobDatabase");
    AbstractMappingPropertySection.refreshSchemaItem(model, refreshedDb, "@db:jobSchema", this.jobSchemaItem, isEditableProject);
    this.jobTablePrefixItem.refresh(models, model, commonParent, null);
    this.clusteredJobStoreItem.refresh(models, model, commonParent, null);
    // Only the exact value "Database" enables the database, table prefix and clustered items and
    // keeps the schema item as refreshSchemaItem left it. The empty value (Memory) and any other
    // value disable all four. The group name item is not affected by this flag.
    boolean enabled = "Database".equals(model.valueOf("@jobStoreType"));
    this.jobDatabaseItem.setEnabled(enabled);
    this.jobSchemaItem.setEnabled(enabled && this.jobSchemaItem.isEnabled());
    this.jobTablePrefixItem.setEnabled(enabled);
    this.jobGroupNameItem.refresh(models, model, commonParent, null);
    this.clusteredJobStoreItem.setEnabled(enabled);
    // Text fields are locked with setReadOnly, and combos and boolean items with
    // setEditable(false). jobSchemaItem is not locked here; its editability goes through the
    // isEditableProject argument given to refreshSchemaItem above.
    if (!isEditableProject)
    {
      this.targetNamespaceUriItem.setReadOnly(true);
      this.soapVersionItem.setEditable(false);
      this.soapBindingStyleItem.setEditable(false);
      this.enableRestSummaryPageItem.setEditable(false);
      this.threadPoolSizeItem.setReadOnly(true);
      this.jobStoreTypeItem.setEditable(false);
      this.jobDatabaseItem.setEditable(false);
      this.jobTablePrefixItem.setReadOnly(true);
      this.clusteredJobStoreItem.setEditable(false);
      this.jobGroupNameItem.setReadOnly(true);
    }
  }
}
