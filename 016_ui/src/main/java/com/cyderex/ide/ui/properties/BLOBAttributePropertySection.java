/*
 * Shows the storage settings of a BLOB-typed domain attribute: storage type, BLOB column, default
 * BLOB name, upload path, upload and delete policies, and file uploader. createControls builds the
 * items with fixed policy lists and "file" as the storage default. refresh then reads values from
 * the attribute, or from its imported source attribute with the controls disabled. The effective
 * storage type decides which controls apply: file storage, which a volatile attribute is forced to
 * use, enables path, policy and uploader fields. Any other storage type hands the BLOB column
 * picker to refreshBLOBColumnItem, which fills it from the mapped database's metadata.
 */
package com.cyderex.ide.ui.properties;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.MFImages;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IColumn;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.ui.properties.items.DBElementPropertyItem;

import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.resources.IProject;
import org.eclipse.swt.widgets.Composite;

/**
 * Blob attribute property section.
 *
 */
public class BLOBAttributePropertySection extends AbstractWebMLPropertySection {

  private ComboPropertyItem storageTypeItem;

  private DBElementPropertyItem blobColumnItem;

  private TextFieldPropertyItem uploadPathItem;

  private ComboPropertyItem uploadPolicyItem;

  private ComboPropertyItem deletePolicyItem;
  
  private TextFieldPropertyItem fileUploader;
  
  private TextFieldPropertyItem defBlobNameItem;

  /**
   * UPLOAD_POLICIES and UPLOAD_POLICIES_LABELS are parallel arrays, so the value at index i is
   * shown with the label at index i; for example, "failOnOverwrite" appears as "Fail On
   * Overwrite". Both arrays must keep the same length and order.
   */
  private static final String[] UPLOAD_POLICIES = new String[] {
      "managed", "overwrite", "failOnOverwrite" };

  private static final String[] UPLOAD_POLICIES_LABELS = new String[] {
      "Managed", "Overwrite", "Fail On Overwrite" };

  /**
   * These are parallel to DELETE_POLICIES_LABELS in the same way: "none" is shown as "None" and
   * "delete" as "Delete".
   */
  private static final String[] DELETE_POLICIES = new String[] {
      "none", "delete" };

  private static final String[] DELETE_POLICIES_LABELS = new String[] {
      "None", "Delete" };

  /**
   * {@inheritDoc}
   */
  @Override
  public void createControls(Composite parent, TabbedPropertySheetPage aTabbedPropertySheetPage) {
    super.createControls(parent, aTabbedPropertySheetPage);
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    int externalEditorsCount = 1;
    storageTypeItem = new ComboPropertyItem("storageType", "Storage Type", externalEditorsCount);
    storageTypeItem.createControls(gridComposite, this);
    // "file" is passed as the default, which matches the fallback refresh uses when @storageType
    // is empty.
    storageTypeItem.setItems(DomainModelHelper.BLOB_STORAGE_TYPES, "file", "", "");
    registerDefaultErrorIcons(storageTypeItem, "Invalid storage type", StringUtils.EMPTY);
    // The INHERITED_EMPTY status gets the same error overlay icon as the default error icons.
    storageTypeItem.registerIconImage(ComboPropertyItem.Status.INHERITED_EMPTY, MFImages.get(MFImages.Key.ERROR_OVR));
    storageTypeItem.registerIconToolTipText(ComboPropertyItem.Status.INHERITED_EMPTY, "Invalid type");
    blobColumnItem = new DBElementPropertyItem("db:blobColumn", "BLOB Column", externalEditorsCount) {

      protected boolean accectErrorStatusIfNotEditable() {
        return true;
      }

    };
    blobColumnItem.createControls(gridComposite, this);
    defBlobNameItem = new TextFieldPropertyItem("defBlobName", "Default BLOB Name", false, externalEditorsCount);
    defBlobNameItem.createControls(gridComposite, this);
    uploadPathItem = new TextFieldPropertyItem("uploadPath", "Upload Path", false, externalEditorsCount);
    uploadPathItem.createControls(gridComposite, this);
    uploadPolicyItem = new ComboPropertyItem("uploadPolicy", "Upload Policy", externalEditorsCount);
    uploadPolicyItem.createControls(gridComposite, this);
    // "managed" is the combo default and also the value refresh falls back to when @uploadPolicy
    // is empty.
    uploadPolicyItem.setItems(UPLOAD_POLICIES, UPLOAD_POLICIES_LABELS, "managed", "", "");
    deletePolicyItem = new ComboPropertyItem("deletePolicy", "Delete Policy", externalEditorsCount);
    deletePolicyItem.createControls(gridComposite, this);
    deletePolicyItem.setItems(DELETE_POLICIES, DELETE_POLICIES_LABELS, "none", "", "");
    fileUploader = new TextFieldPropertyItem("fileUploader", "File Uploader", false, externalEditorsCount);
    fileUploader.createControls(gridComposite, this);
  }

  /**
   * {@inheritDoc}
   */
  protected void refresh(List<IMFElement> models, IMFElement model, IMFElement commonParent,
      boolean isEditableProject, IMFRootElement rootElement, IProject[] referencedProjects) {
    IAttribute attribute = (IAttribute) model;
    IAttribute importedAttribute = DomainModelHelper.getImportedAttribute(attribute);
    boolean disableAll = false;
    if (importedAttribute != null && importedAttribute != attribute) {
      // take the property values from the imported attribute but disable the controls
      attribute = importedAttribute;
      disableAll = true;
    }
    // An attribute counts as derived when @derivationQuery holds any non-blank text; derived
    // attributes cannot change their storage type.
    boolean derived = !StringUtils.isBlank(attribute.valueOf("@derivationQuery"));
    boolean isVolatile = DomainModelHelper.isVolatile(attribute);
    String storageType = StringUtils.defaultIfEmpty(attribute.valueOf("@storageType"), "file");
    // For example, an empty @storageType becomes "file", so fileType is true. A volatile attribute
    // is treated as file storage whatever storageType holds.
    boolean fileType = "file".equals(storageType) || isVolatile;
    // This item reads the selected element itself rather than the imported attribute that may have
    // replaced it above, and it is not disabled by disableAll.
    defBlobNameItem.refresh(models, model, commonParent, null);
    // a volatile attribute is always stored as a file and has no BLOB column
    if (isVolatile) {
      storageTypeItem.setText("file");
      storageTypeItem.setEnabled(false);
      storageTypeItem.setEditable(false);
      blobColumnItem.setEnabled(false);
    } else {
      storageTypeItem.setEnabled(!disableAll && !derived);
      storageTypeItem.setEditable(!disableAll && !derived);
      storageTypeItem.setText(storageType);
      refreshBLOBColumnItem(attribute, fileType);
    }
    // disable the BLOB column if this attribute is imported
    if (disableAll) {
      blobColumnItem.setEnabled(false);
    }
    uploadPathItem.setText(attribute.valueOf("@uploadPath"));
    // Policies are shown only for file storage, and any other storage type displays empty text.
    // Empty stored values fall back to "managed" and "none", the same defaults the combos were
    // given.
    String uploadPolicy = fileType
        ? StringUtils.defaultIfEmpty(attribute.valueOf("@uploadPolicy"), "managed")
        : StringUtils.EMPTY;
    String deletePolicy = fileType
        ? StringUtils.defaultIfEmpty(attribute.valueOf("@deletePolicy"), "none")
        : StringUtils.EMPTY;
    uploadPolicyItem.setText(uploadPolicy);
    deletePolicyItem.setText(deletePolicy);
    uploadPathItem.setEnabled(fileType && !disableAll);
    uploadPolicyItem.setEnabled(fileType && !disableAll);
    deletePolicyItem.setEnabled(fileType && !disableAll);
    fileUploader.setEditable(fileType && !disableAll);
    fileUploader.setEnabled(fileType && !disableAll);
    // The uploader text is updated only for file storage; for other types the field keeps its
    // previous text while disabled.
    if (fileType) {
      fileUploader.setText(attribute.valueOf("@fileUploader"));
    }
    // A non-editable project locks every value item; the BLOB column item is not touched here.
    if (!isEditableProject) {
      storageTypeItem.setEditable(false);
      uploadPathItem.setReadOnly(true);
      uploadPolicyItem.setEditable(false);
      deletePolicyItem.setEditable(false);
      defBlobNameItem.setEditable(false);
      fileUploader.setEditable(false);
    }
  }

  private final void refreshBLOBColumnItem(IMFElement attribute, boolean isFileType) {
    IDatabase db = DomainModelHelper.getMappingDatabase(attribute);
    String colName = attribute.valueOf("@db:blobColumn");
    if (DomainModelHelper.isDBRefreshed(db) && !isFileType
        && attribute.valueOf("@derivationQuery").equals("")) {
      IDBMetaData dbMetaData = db.getDBMetaData();
      String schema = DomainModelHelper.getCurrentSchema(attribute);
      String table = DomainModelHelper.getCurrentTable(attribute);
      List<IColumn> cols = DomainModelHelper.getColumns(dbMetaData, schema, table);
      List<String> names = DomainModelHelper.getColumnNames(cols, true);
      // Only the displayed names are sorted alphabetically; setElements receives the column list
      // in its original order.
      Collections.sort(names);
      blobColumnItem.setItems(names.toArray(ArrayUtils.EMPTY_STRING_ARRAY), colName, "", "");
      blobColumnItem.setElements(cols, colName);
      blobColumnItem.setEnabled(true);
    } else {
      blobColumnItem.setItems(ArrayUtils.EMPTY_STRING_ARRAY, colName, "", "");
      blobColumnItem.setEnabled(false);
    }
  }

}
