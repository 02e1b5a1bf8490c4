/*
 * Adds internationalization properties to a web project's property sheet: a bundle store type
 * combo and a bundle refresh timeout field. The timeout field can only be edited while the store
 * type is "Database". Choosing "Database" when no "BundleData" element exists first creates a
 * Bundle Data class in the domain model. In enterprise projects that class is written straight
 * into the data model project's file on disk. In other projects it is queued on the returned
 * composite command.
 */
package com.cyderex.ide.ui.properties;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.io.CharSink;
import com.cyderex.commons.base.Objects2;
import com.cyderex.commons.base.io.Closeables2;
import com.cyderex.commons.dom4j.Documents;
import com.cyderex.commons.eclipse.core.resources.ProjectNatures;
import com.cyderex.commons.eclipse.core.resources.Workspaces;
import com.cyderex.commons.eclipse.core.runtime.Logs;
import com.cyderex.commons.eclipse.ui.Workbenches;
import com.cyderex.commons.eclipse.ui.editors.Editors;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFPlugin;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.ui.MFUIPlugin;
import com.cyderex.commons.mf.ui.commands.MFCompositeCommand;
import com.cyderex.commons.mf.ui.editors.MFMultiEditor;
import com.cyderex.commons.mf.ui.properties.ComboPropertyItem;
import com.cyderex.commons.mf.ui.properties.TextFieldPropertyItem;
import com.cyderex.commons.mf.ui.views.properties.tabbed.TabbedPropertySheetPage;
import com.cyderex.ide.core.enterprise.EnterpriseCore;
import com.cyderex.ide.core.enterprise.IEPSubProject;
import com.cyderex.ide.core.enterprise.IEnterpriseProject;
import com.cyderex.ide.model.IDomainModel;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.datamodel.DomainModelExtensions;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.io.IOException;
import java.io.Writer;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang.math.NumberUtils;
import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.gef.commands.Command;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IWorkbenchPage;

public class WebProjectI18NPropertySection extends AbstractWebMLPropertySection {
  private ComboPropertyItem bundleStoreTypeItem;
  private TextFieldPropertyItem bundleRefreshTimeoutItem;

  public void createControls(
      Composite parent, TabbedPropertySheetPage tabbedPropertySheetPage) {
    super.createControls(parent, tabbedPropertySheetPage);
    int externalEditorsCount = 0;
    Composite gridComposite = getWidgetHelper().createMainGridComposite(parent);
    bundleStoreTypeItem = new ComboPropertyItem(
        "bundleStoreType", "Bundle Store Type", externalEditorsCount, true);
    bundleStoreTypeItem.createControls(gridComposite, this);
    // The two arrays pair the stored empty value with the label "File" and "Database" with itself,
    // so a project with no store type set shows as "File".
    bundleStoreTypeItem.setItems(new String[] { "", "Database" }, new String[] { "File", "Database" }, "",
        "", "");
    registerDefaultErrorIcons( bundleStoreTypeItem, "Invalid type", "");
    // The attribute name carries a "db:" prefix, unlike the store type item, which uses the plain
    // "bundleStoreType" name.
    bundleRefreshTimeoutItem =
        new TextFieldPropertyItem("db:bundleRefreshTimeout", "Bundle Refresh Timeout", false, externalEditorsCount);
    bundleRefreshTimeoutItem.createControls(gridComposite, this);
  }

    protected void refresh(
      List<IMFElement> models,
      IMFElement model,
      IMFElement commonParent,
      boolean isEditableProject,
      IMFRootElement rootElement,
      IProject[] referencedProjects) {
    bundleStoreTypeItem.refresh(models, model, commonParent, null);
    bundleRefreshTimeoutItem.refresh(models, model, commonParent, null);
    // The timeout only takes effect for database-stored bundles, so any other store type,
    // including an empty or missing attribute, disables the field.
    boolean enabled = "Database".equals(model.valueOf("@bundleStoreType"));
    bundleRefreshTimeoutItem.setEnabled(enabled);
    // Both items are still refreshed first so that a non-editable project shows its current
    // values; only the ability to change them is removed.
    if (!isEditableProject) {
      bundleStoreTypeItem.setEditable(false);
      bundleRefreshTimeoutItem.setReadOnly(true);
    }
  }

  /**
   * Intercepts only the change of bundleStoreType (name compared ignoring case) to "Database"
   * while the model has no element with id "BundleData". Every other change goes to the superclass
   * unchanged. Returning null leaves the model untouched, which is how a cancelled dialog or a
   * failure is reported.
   */
  public Command getCommand(String qname, IMFElement model, Object value, boolean isSingleModel) {
    if ("bundleStoreType".equalsIgnoreCase(qname) && "Database".equals(value) &&
        model.getElementById("BundleData") == null) {
      MFCompositeCommand command = new MFCompositeCommand(model);
      try {
        // Cancelling this confirmation returns null before anything is created, so the store type
        // keeps its old value.
        if (!MessageDialog.openConfirm(Workbenches.getActiveShell(), "Confirm", 
            new StringBuilder("By setting a database bundle store type a new unmapped class Bundle Data will be added to the ")
            .append(WebMLElementLabelProvider.getGenericText(IDomainModel.class))
            .append(". Continue?")
            .toString()))
        {
          return null;
        }
        IDomainModel dataModel = ((IWebProject)model.getRootElement()).getDomainModel();
        IProject project = MFPlugin.getDefault().getFile(model.getRootElement()).getProject();
        // Enterprise projects keep their domain model in a separate data model project, so the new
        // class has to be written into that project's file instead of going through the command.
        if( ProjectNatures.hasNature(project, "com.cyderex.ide.EnterpriseNature") ) {
          IEnterpriseProject enterpriseProject =
              (IEnterpriseProject)EnterpriseCore.getDefault().getEPSubProject(project);
          // Only the first data model project is used. If there is none, next() throws, and the
          // catch below logs the error and returns null.
          IProject dataModelProject =
              ((IEPSubProject)enterpriseProject.getDataModelProjects().iterator().next()).getProject();
          Preconditions.checkState(
              dataModelProject != null && dataModelProject.isAccessible());
          // The data model file is rewritten on disk below, so an MF editor open on a file of that
          // project has to be closed first.
          for (IEditorReference editorRef : Editors.getEditors()) {
            IEditorPart editorPart = editorRef.getEditor(false);
            if (editorPart instanceof MFMultiEditor) {
              MFMultiEditor mfEditorPart = (MFMultiEditor)editorPart;
              IFileEditorInput editorInput = Objects2.as(mfEditorPart.getEditorInput(), IFileEditorInput.class);
              IFile editorfile = editorInput != null ? editorInput.getFile() : null;
              if (editorfile != null) {
                IProject editorProject =  editorfile.getProject();
                if( dataModelProject.equals(editorProject) ) {
                  IWorkbenchPage page = editorRef.getPage();
                  // Declining here returns null, so no class is created and the attribute is not
                  // changed.
                  if(!MessageDialog.openConfirm(Workbenches.getActiveShell(), "Confirm", "In order to create the new class, the currently open DomainModel project editor need to be closed. Continue?")) {
                    return null;
                  }
                  // Closing with save set to true keeps unsaved edits in that editor from being
                  // discarded.
                  page.closeEditor(mfEditorPart, true);
                  // Only the first matching editor is closed; the loop stops there.
                  break;
                }
              }
            }
          }
          // With a null command the extension elements are returned rather than queued. Exactly
          // one element is required, and a failed precondition throws an IllegalStateException
          // that the catch below logs.
          Collection<Element> createElements =
              DomainModelExtensions.createDataModel("i18n.bundle.data", dataModel, null);
          Preconditions.checkState(
              createElements != null && createElements.size() == 1);
          Element newEntity = createElements.iterator().next();
          Preconditions.checkNotNull(newEntity);
          // The new entity is appended to this fixed file inside the data model project.
          IFile dataModelFile = dataModelProject.getFile("Model/DomainModel/Properties.wr");
          appendNewEntity(newEntity, dataModelFile);
        } else {
          // For projects without the enterprise nature, creating the class becomes part of the
          // same composite command. It is then applied and undone together with the attribute
          // change.
          DomainModelExtensions.createDataModel("i18n.bundle.data", dataModel, command);
        }
        // A null value clears the attribute; any other value is stored as its string form.
        command.changeAttributeValue(model, qname, value != null ? value.toString() : null);
        return command;
      } catch (Exception e) {
        Logs.logError(
            e,
            "Unable to create datamodel extensions for database stored localization bundle",
            MFUIPlugin.getDefault().getBundle());
        return null;
      }
    }
    return super.getCommand(qname, model, value, isSingleModel);
  }
  
  /**
   * Parses the data model file, appends the detached entity to its root element, and writes the
   * whole document back as pretty-printed UTF-8.
   */
  private static void appendNewEntity(Element newEntity, IFile dataModelFile) 
      throws IOException, DocumentException {
    Document document =
        Documents.parse(Workspaces.asByteSource(dataModelFile), MFRegistry.getDocumentFactory(
            "webml"));
    Element rootElement = document.getRootElement();
    // The entity must have no parent yet, since it is being moved into a different document.
    Preconditions.checkState(newEntity.getParent() == null);
    String id = newEntity.attributeValue("id");
    // Walks the root's direct children. A child without an id is compared as an empty string, so
    // it never matches the entity id and never counts as "Module".
    for( Object child : rootElement.elements()) {
      Element element = (Element)child;
      String elementId = element.attributeValue("id", "");
      // If an element with the same id already exists, the method returns before writing, so a
      // repeated call leaves the file unchanged.
      if (elementId.equals(id)) {
        return;
      }
      if( elementId.equals("Module")) {
        // shift the new entity by the position of the module element
        int x = NumberUtils.toInt(newEntity.attributeValue(DomainModelExtensions.X_ATTR));
        int y = NumberUtils.toInt(newEntity.attributeValue(DomainModelExtensions.Y_ATTR));
        x += NumberUtils.toInt(element.attributeValue(DomainModelExtensions.X_ATTR));
        y += NumberUtils.toInt(element.attributeValue(DomainModelExtensions.Y_ATTR));
        newEntity.addAttribute(DomainModelExtensions.X_ATTR, Integer.toString(x));
        newEntity.addAttribute(DomainModelExtensions.Y_ATTR, Integer.toString(y));
      }
    }
    rootElement.add(newEntity);
    Writer writer  = null;
    try {
      CharSink out = Workspaces.asCharSink(dataModelFile, Charsets.UTF_8.name());
      writer = out.openStream();
      Preconditions.checkNotNull(writer);
      OutputFormat outFormat = OutputFormat.createPrettyPrint();
      outFormat.setEncoding("UTF-8");
      XMLWriter xmlWriter = Documents.newFilteredXmlWriter(outFormat, null, null);
      xmlWriter.setWriter(writer);
      // Characters above 127 are written as character references, so the output contains only
      // ASCII characters.
      xmlWriter.setMaximumAllowedCharacter(127);
      xmlWriter.write(rootElement.getDocument());
      xmlWriter.flush();
    } finally {
      // The writer is closed even if writing fails, and any close error is swallowed so that it
      // cannot hide the original exception.
      Closeables2.closeQuietly(writer);
    }
  }

}
