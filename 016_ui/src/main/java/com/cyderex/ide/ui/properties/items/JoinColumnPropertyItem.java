/*
 * Shows and edits the join-column mapping of an association, which has two roles, or of an element
 * whose parent is a domain class. refresh renders the column names of the db:JoinColumn children
 * as a read-only text: names are joined by '|', abbreviated, and shown as "<None>" when empty. The
 * browse link gathers key attributes, existing join columns and, when the database has been
 * refreshed, its column names, then turns them into JoinColumnInfo lists. It opens
 * JoinColumnSelectionDialog with those lists and keeps a snapshot of them. If the dialog result
 * differs from the snapshot, it submits a JoinColumnCommand through the property section.
 */
package com.cyderex.ide.ui.properties.items;

import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem;
import com.cyderex.commons.mf.ui.properties.MFPropertySection;
import com.cyderex.ide.core.DomainClassHelper;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDBMetaData;
import com.cyderex.ide.model.IDatabase;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.ui.commands.JoinColumnCommand;
import com.cyderex.ide.ui.dialogs.JoinColumnInfo;
import com.cyderex.ide.ui.dialogs.JoinColumnSelectionDialog;
import com.cyderex.ide.ui.viewers.WebMLElementLabelProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.forms.events.HyperlinkAdapter;
import org.eclipse.ui.forms.events.HyperlinkEvent;
import org.eclipse.ui.forms.widgets.ImageHyperlink;

public final class JoinColumnPropertyItem extends AbstractMFPropertyItem {

  public JoinColumnPropertyItem(String labelText, int externalEditorsCount) {
    // Passes only the label and the count of external editors. No attribute name is bound, because
    // changes go through a command.
    super(labelText, externalEditorsCount);
  }

  private List<JoinColumnInfo> createInfoList(List<IJoinColumn> joinCols,
      List<IAttribute> keyAtts, List<String> columnNames, Map<String, String> predefinedCols, boolean dbRefreshed) {
    // When two join columns name the same attribute, the later one replaces the earlier in this
    // map, and the earlier one drops out of the result.
    Map<String, IJoinColumn> joinColsByAttrId = new HashMap<String, IJoinColumn>();
    for (IJoinColumn joinCol : joinCols) {
      joinColsByAttrId.put(joinCol.valueOf("@attribute"), joinCol);
    }

    List<JoinColumnInfo> result = new ArrayList<JoinColumnInfo>();
    for (IAttribute keyAttr : keyAtts) {
      String attrId = keyAttr.valueOf("@id");
      // Removing each match leaves only the orphaned join columns in the map for the second loop.
      IJoinColumn joinCol = joinColsByAttrId.remove(attrId);
      String col = "";
      if (joinCol != null) {
        col = joinCol.valueOf("@name");
      }
      // Without refreshed metadata every key-attribute entry is valid, including unmapped ones
      // whose column is "".
      boolean isValid = !dbRefreshed || columnNames.contains(col);
      JoinColumnInfo info = new JoinColumnInfo(attrId,
          WebMLElementLabelProvider.INSTANCE.getText(keyAttr), col, predefinedCols, isValid);
      result.add(info);
    }
    for (Map.Entry<String, IJoinColumn> entry : joinColsByAttrId.entrySet()) {
      IJoinColumn joinCol = entry.getValue();
      result.add(new JoinColumnInfo(entry.getKey(), entry.getKey(), joinCol.valueOf("@name"), predefinedCols, false));
    }

    // Sorting happens after the orphans are appended, so the comparator decides their position,
    // not the order in which they were added.
    Collections.sort(result, JoinColumnInfo.JOIN_COL_INFO_COMPARATOR);
    
    return result;
  }

  /**
   * The entries are new JoinColumnInfo objects made by the copy constructor. They are kept as the
   * baseline that is compared with the dialog's result.
   */
  private List<JoinColumnInfo> cloneList(List<JoinColumnInfo> infos) {
    List<JoinColumnInfo> clone = new ArrayList<JoinColumnInfo>(infos.size());
    for (JoinColumnInfo info : infos) {
      clone.add(new JoinColumnInfo(info));
    }
    return clone;
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#refresh(java.util.List, com.cyderex.commons.mf.IMFElement, com.cyderex.commons.mf.IMFElement, java.lang.Object)
   */
  @Override
  public void refresh(List<IMFElement> models, IMFElement model,
      IMFElement commonParent, Object data) {
    // For an association the text reads "source , target". For example, role 1 columns ID and CODE
    // with no role 2 columns gives "ID|CODE , <None>".
    if (model instanceof IAssociation) {
      List<IJoinColumn> sourceJoinCols = model.selectElements("AssociationRole1/db:JoinColumn");
      List<IJoinColumn> targetJoinCols = model.selectElements("AssociationRole2/db:JoinColumn");
      StringBuffer text = new StringBuffer();
      String[] sourceCols = new String[sourceJoinCols.size()];
      for (int i = 0; i < sourceJoinCols.size(); i++) {
        sourceCols[i] = sourceJoinCols.get(i).valueOf("@name");
      }
      String[] targetCols = new String[targetJoinCols.size()];
      for (int i = 0; i < targetJoinCols.size(); i++) {
        targetCols[i] = targetJoinCols.get(i).valueOf("@name");
      }

      String sourceStr = StringUtils.join(sourceCols, '|');
      // Abbreviation applies only when the width is positive, and each side is abbreviated
      // separately.
      if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
        sourceStr = StringUtils.abbreviate(sourceStr, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
      }
      text.append(StringUtils.defaultIfEmpty(sourceStr, "<None>"));
      text.append(" , ");
      String targetStr = StringUtils.join(targetCols, '|');
      if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
        targetStr = StringUtils.abbreviate(targetStr, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
      }
      text.append(StringUtils.defaultIfEmpty(targetStr, "<None>"));
      
      ((Text) ctrl).setText(text.toString());
      // Returns here so the association text is not overwritten by the general branch below.
      return;
    }
    
    // For other elements the text lists only their direct db:JoinColumn children.
    List<IJoinColumn> joinCols = model.selectElements("db:JoinColumn");
    String[] cols = new String[joinCols.size()];
    for (int i = 0; i < joinCols.size(); i++) {
      cols[i] = joinCols.get(i).valueOf("@name");
    }
    String joined = StringUtils.join(cols, '|');
    if (WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH > 0) {
      joined = StringUtils.abbreviate(joined, WebMLElementLabelProvider.PROPERTY_ABBREVIATE_WIDTH);
    }        
    ((Text) ctrl).setText(StringUtils.defaultIfEmpty(joined, "<None>"));
  }

  public void setText(String value) {
    ((Text) ctrl).setText(value);
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#createImageHyperlink(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.properties.MFPropertySection, int)
   */
  @Override
  protected final ImageHyperlink createImageHyperlink(Composite parent,
      final MFPropertySection propSection, int index) {
    // Only index 0 gets a link, the browse link that opens the dialog. Every other index gets
    // none.
    if (index != 0) {
      return null;
    }
    
    ImageHyperlink editLink = createBrowseHyperlink(parent, propSection);

    editLink.addHyperlinkListener(new HyperlinkAdapter() {
      /* (non-Javadoc)
       * @see org.eclipse.ui.forms.events.IHyperlinkListener#linkActivated(org.eclipse.ui.forms.events.HyperlinkEvent)
       */
      @SuppressWarnings("unchecked")
      @Override
      public void linkActivated(HyperlinkEvent e) {      
        // relEntity becomes whichever end of the association is mapped to the association's own
        // table. It stays null when neither end matches.
        IDomainClass relEntity = null;
        
        IMFElement model = propSection.getSingleModel();
        if (model == null)
          return;
        
        IDomainClass entity = null;
        IDomainClass sourceEntity = null;
        IDomainClass targetEntity = null;
        IDatabase db = null;
        String[] sourceAttributes = null;
        String[] targetAttributes = null;
        String schema = DomainModelHelper.getCurrentSchema(model);
        String tableName = "";
        
        if (model instanceof IAssociation) {
          tableName = model.valueOf("@db:table");
          sourceEntity = ((IAssociation) model).getSourceDomainClass();
          targetEntity = ((IAssociation) model).getTargetDomainClass();
          // A self-association leaves relEntity null. When both ends share the table, the source
          // end is checked first and wins.
          if (sourceEntity != targetEntity) {
            if (tableName.equals(sourceEntity.valueOf("@db:table"))) {
              relEntity = sourceEntity;
            } 
            else if (tableName.equals(targetEntity.valueOf("@db:table"))) {
              relEntity = targetEntity;
            }
          }
          db = DomainModelHelper.getMappingDatabase(model);
        }
        else {
          // Otherwise the model's parent element is taken to be the owning domain class, and the
          // mapping database is resolved from it.
          tableName = DomainModelHelper.getCurrentTable(model);          
          entity = (IDomainClass) model.getParentElement();
          db = DomainModelHelper.getMappingDatabase(entity);
        }
        
        // get the information about tables
        boolean dbMetaDataAvailable = DomainModelHelper.isDBRefreshed(db);
        // Metadata is used only when the database counts as refreshed. Otherwise null is passed
        // on, and that flag also turns off validity checking in createInfoList.
        IDBMetaData dbMetaData = dbMetaDataAvailable ? db.getDBMetaData() : null;
        List<String> columnNames = DomainModelHelper.getColumnNames(DomainModelHelper.getColumns(dbMetaData, schema, tableName), true);
        // Sorted so the dialog lists the table's columns alphabetically.
        Collections.sort(columnNames);
        
        String[] sourceAttIds = null;
        String[] targetAttIds = null;
        List<JoinColumnInfo> sourceInfos = null;
        List<JoinColumnInfo> targetInfos = null;
        List<JoinColumnInfo> oldSourceInfos = null;
        List<JoinColumnInfo> oldTargetInfos = null;

        if (model instanceof IAssociation) {
          List<IAttribute> sourceAtts = DomainClassHelper.getKeyAttributes(sourceEntity);
          List<IAttribute> targetAtts = DomainClassHelper.getKeyAttributes(targetEntity);
          sourceAttributes = new String[sourceAtts.size()];
          targetAttributes = new String[targetAtts.size()];
          sourceAttIds = new String[sourceAtts.size()];
          targetAttIds = new String[targetAtts.size()];
          IAssociationRole role1 = (IAssociationRole) model.selectSingleElement("AssociationRole1");
          // If either role element is missing, the dialog is not opened at all.
          if (role1 == null)
            return;
          List<IJoinColumn> sourceJoinCols = role1.getJoinColumnList();
          IAssociationRole role2 = (IAssociationRole) model.selectSingleElement("AssociationRole2");
          if (role2 == null)
            return;
          List<IJoinColumn> targetJoinCols = role2.getJoinColumnList();
          
          // Columns are suggested only for a first-time mapping: the association's table must
          // belong to one end, both roles must have no join columns yet, and metadata must be
          // loaded.
          boolean fillPredefinedCols = (relEntity != null) && sourceJoinCols.isEmpty() && targetJoinCols.isEmpty() && (dbMetaData != null);
          
          Map<String, String> sourcePredefinedCols = new HashMap<String, String>();
          for (int i = 0; i < sourceAtts.size(); i++) {
            IAttribute attr = sourceAtts.get(i);
            sourceAttributes[i] = attr.valueOf("@name");
            sourceAttIds[i] = attr.valueOf("@id");
            // For the end that owns the table and has no superclass, each key attribute's own
            // @db:column is suggested. For example, key attribute id "a1" with db:column "CUST_ID"
            // gives {a1: CUST_ID}.
            if (fillPredefinedCols && sourceEntity.equals(relEntity) && (sourceEntity.getSuperDomainClass() == null)) {
              sourcePredefinedCols.put(attr.valueOf("@id"), attr.valueOf("@db:column"));
            }
          }
          if (fillPredefinedCols) {
            // If that end has a superclass and a generalization, the generalization's join columns
            // are suggested instead, mapping attribute id to column name.
            if (sourceEntity.equals(relEntity) && (sourceEntity.getSuperDomainClass() != null) && (sourceEntity.getGeneralization() != null)) {
              for (IJoinColumn joinCol : sourceEntity.getGeneralization().getJoinColumnList()) {
                sourcePredefinedCols.put(joinCol.valueOf("@attribute"), joinCol.valueOf("@name"));
              }
            }
          }
  
          Map<String, String> targetPredefinedCols = new HashMap<String, String>();
          for (int i = 0; i < targetAtts.size(); i++) {
            IAttribute attr = targetAtts.get(i);
            targetAttributes[i] = attr.valueOf("@name");
            targetAttIds[i] = attr.valueOf("@id");
            if (fillPredefinedCols && targetEntity.equals(relEntity) && (targetEntity.getSuperDomainClass() == null)) {
              targetPredefinedCols.put(attr.valueOf("@id"), attr.valueOf("@db:column"));
            }
          }
          if (fillPredefinedCols) {
            if (targetEntity.equals(relEntity) && (targetEntity.getSuperDomainClass() != null) && (targetEntity.getGeneralization() != null)) {
              for (IJoinColumn joinCol : targetEntity.getGeneralization().getJoinColumnList()) {
                targetPredefinedCols.put(joinCol.valueOf("@attribute"), joinCol.valueOf("@name"));
              }
            }
          }
          
          sourceInfos = createInfoList(sourceJoinCols, sourceAtts, columnNames, sourcePredefinedCols, dbMetaDataAvailable);
          // Snapshots are taken right after the lists are built, before the dialog can change
          // them.
          oldSourceInfos = cloneList(sourceInfos);        

          targetInfos = createInfoList(targetJoinCols, targetAtts, columnNames, targetPredefinedCols, dbMetaDataAvailable);
          oldTargetInfos = cloneList(targetInfos);        
        }
        else {
          // In the non-association case only source lists are built. targetInfos stays null, which
          // later selects the single-list comparison.
          List<IAttribute> atts = DomainClassHelper.getKeyAttributes(entity);
          sourceAttIds = new String[atts.size()];
          sourceAttributes = new String[atts.size()];
          for (int i = 0; i < atts.size(); i++) {
            IAttribute attr = atts.get(i);
            sourceAttributes[i] = attr.valueOf("@name");
            sourceAttIds[i] = attr.valueOf("@id");
          }        
          List<IJoinColumn> sourceJoinCols = model.selectElements("db:JoinColumn");
          // No columns are suggested in this case, so the map is empty.
          sourceInfos = createInfoList(sourceJoinCols, atts, columnNames, new HashMap<String, String>(), dbMetaDataAvailable);

          oldSourceInfos = cloneList(sourceInfos);        
        }

        // Titles read "<class name> Key Attributes". In the non-association case both titles use
        // the owning class's name.
        String sourceTitle = (model instanceof IAssociation) ? sourceEntity.valueOf("@name") : entity.valueOf("@name");
        sourceTitle += " Key Attributes";
        String targetTitle = (model instanceof IAssociation) ? targetEntity.valueOf("@name") : entity.valueOf("@name");
        targetTitle += " Key Attributes";
        JoinColumnSelectionDialog selDialog = new JoinColumnSelectionDialog(editLink.getShell(), sourceInfos, targetInfos, tableName, columnNames.toArray(ArrayUtils.EMPTY_STRING_ARRAY), sourceTitle, targetTitle, dbMetaDataAvailable);
        if (selDialog.open() == Window.OK) {
          // A null targetInfos means a non-association, so only the source list is compared and
          // the command gets a null target list.
          if (targetInfos == null) {
            List<JoinColumnInfo> newSourceInfos = selDialog.getSourceJoinColumns();
            if (!oldSourceInfos.equals(newSourceInfos)) {
              propSection.valueChanged("", new JoinColumnCommand(model, newSourceInfos, null), "Change Mapping Columns");
            }
          }
          else {
            List<JoinColumnInfo> newSourceInfos = selDialog.getSourceJoinColumns();
            List<JoinColumnInfo> newTargetInfos = selDialog.getTargetJoinColumns();
            
            // ObjectUtils.equals also handles a null target list. The command is submitted with an
            // empty attribute name and the label "Change Mapping Columns".
            if (!oldSourceInfos.equals(newSourceInfos) || !ObjectUtils.equals(oldTargetInfos, newTargetInfos)) {
              propSection.valueChanged("", new JoinColumnCommand(model, newSourceInfos, newTargetInfos), "Change Mapping Columns");
            }
          }
        }
      }
    });
    return editLink;
  }

  /* (non-Javadoc)
   * @see com.cyderex.commons.mf.ui.properties.AbstractMFPropertyItem#createPropertyControl(org.eclipse.swt.widgets.Composite, com.cyderex.commons.mf.ui.properties.MFPropertySection)
   */
  @Override
  protected Control createPropertyControl(Composite parent,
      MFPropertySection propSection) {
    // Starts empty. refresh fills in the text.
    return propSection.getWidgetFactory().createText(parent, "");
  }
  
  @Override
  protected void setEnabledCtrl(boolean ctrlEditable) {
    // Passes false whatever the argument is, so the text is never editable and edits happen only
    // through the dialog.
    super.setEnabledCtrl(false);
  }

  public Object getValue() {
    // Returns the displayed text, which may be abbreviated or be the "<None>" placeholder rather
    // than the actual column names.
    return ((Text) ctrl).getText();
  }

}
