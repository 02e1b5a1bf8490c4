/*
 * Builds the summary part of a domain class's documentation sheet. Role groups are moved to the
 * end in the order incoming, outgoing, looping. fillSummaryCard places anchors for the children of
 * each group. Non-role groups are handed to the inherited summary with the attribute types to
 * show; for the "Attribute" group these are widened with the mapping types when mapping is not
 * hidden. Role groups get their own card with role, source and target columns, plus a Mapping
 * column. fillMappingCell fills that column with per-type property cards built from both the
 * association and the role. getPrimaryPropertyIds names the attribute properties the summary
 * treats as primary.
 */
package com.cyderex.ide.core.modeldoc.sections;

import com.google.common.base.Strings;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.modeldoc.IModelDocContext;
import com.cyderex.commons.mf.modeldoc.IModelDocProperty;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyFactory;
import com.cyderex.commons.mf.modeldoc.ModelDocPropertyValue;
import com.cyderex.commons.mf.modeldoc.ModelDocSheet;
import com.cyderex.commons.mf.modeldoc.model.AbstractContainer;
import com.cyderex.commons.mf.modeldoc.model.Card;
import com.cyderex.commons.mf.modeldoc.model.Cell;
import com.cyderex.commons.mf.modeldoc.sheets.SheetChildrenMapKey;
import com.cyderex.commons.mf.operations.AbstractMFClipboardHandler;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.startup.commons.Pair;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.core.modeldoc.sheets.DomainClassDocSheet;
import com.cyderex.ide.model.IAssociation;
import com.cyderex.ide.model.IAssociationRole;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.map.ListOrderedMap;
import org.apache.commons.lang.StringUtils;

public final class DomainClassSummarySection extends WebMLSummarySection {

  public DomainClassSummarySection(
      IMFElement model,
      ModelDocSheet ownerModelDocSheet,
      IModelDocContext modelDocContext,
      ListOrderedMap childrenMap) {
    super(model, ownerModelDocSheet, modelDocContext, childrenMap);
  }

  /**
   * Copies the input and moves the three role keys to the end in a fixed order. Each of the three
   * keys is appended even if the input did not contain it, so every sorted list ends with them.
   */
  protected List<SheetChildrenMapKey> sortKeys(List<SheetChildrenMapKey> input) {
    List<SheetChildrenMapKey> list = new ArrayList(input);
    list.remove(DomainClassDocSheet.INCOMING_ROLES_KEY);
    list.remove(DomainClassDocSheet.OUTGOING_ROLES_KEY);
    list.remove(DomainClassDocSheet.LOOPING_ROLES_KEY);
    list.add(DomainClassDocSheet.INCOMING_ROLES_KEY);
    list.add(DomainClassDocSheet.OUTGOING_ROLES_KEY);
    list.add(DomainClassDocSheet.LOOPING_ROLES_KEY);
    return list;
  }

  /**
   * Runs in two phases. First it places anchors for the children of every non-incoming group. Then
   * it either delegates to the inherited card builder for non-role groups, or builds a role table
   * for the incoming, outgoing and looping groups.
   */
  protected void fillSummaryCard(
      AbstractContainer container,
      SheetChildrenMapKey key,
      List<ModelDocSheet.ChildInfo> children,
      IMFElement mainModel) {
    boolean isIncomingRole = DomainClassDocSheet.INCOMING_ROLES_KEY.equals(key);
    boolean isOutgoingRole = DomainClassDocSheet.OUTGOING_ROLES_KEY.equals(key);
    boolean isLoopingRole = DomainClassDocSheet.LOOPING_ROLES_KEY.equals(key);
    // Mapping output is shown only when the MAPPING type is not in the globally hidden set. This
    // flag drives both the Attribute columns and the role Mapping column.
    boolean mappingEnabled =
        !ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.contains(
            WebMLDocAttributeType.MAPPING);
    Iterator childIterator = children.iterator();

    // The outer loop body runs only once, because both of its branches end in a return.
    while (true) {
      while (childIterator.hasNext()) {
        ModelDocSheet.ChildInfo child = (ModelDocSheet.ChildInfo) childIterator.next();
        // For the incoming-role group the loop walks the children without placing any anchor, so
        // incoming roles get no anchor in this section.
        if (!isIncomingRole) {
          if (child.element instanceof IAssociationRole) {
            IAssociationRole role = (IAssociationRole) child.element;
            IAssociation rel = role.getParentAssociation();
            // Roles whose association has neither end equal to mainModel get no anchor. This is
            // the same rule the details section uses to hide them.
            if (rel.getSourceDomainClass() != mainModel && rel.getTargetDomainClass() != mainModel) {
              continue;
            }
          }

          String anchorName =
              this.modelDocContext.placeAnchor(
                  this.sectionType, child.element, this.getSheetId(), this.getSheetKind());
          container.placeAnchor(anchorName);
        }
      }

      if (!isIncomingRole && !isOutgoingRole && !isLoopingRole) {
        ModelDocAttributeType[] modelDocAttributeTypes;
        // The array holds GENERAL followed by every mapping type in the set's iteration order. For
        // example, with two mapping types it has length 3: GENERAL, then both mapping types. The
        // index i ends equal to the array length.
        if ("Attribute".equals(key.value) && mappingEnabled) {
          modelDocAttributeTypes =
              new ModelDocAttributeType[(DomainModelSummarySection.MAPPING_DOC_ATTRIBUTES_TYPES
                      .size()
                  + 1)];
          int i = 0;
          modelDocAttributeTypes[i++] = ModelDocAttributeType.GENERAL;
          Iterator mappingTypeIterator = DomainModelSummarySection.MAPPING_DOC_ATTRIBUTES_TYPES.iterator();

          while (mappingTypeIterator.hasNext()) {
            ModelDocAttributeType mdat = (ModelDocAttributeType) mappingTypeIterator.next();
            modelDocAttributeTypes[i++] = mdat;
          }
        } else {
          modelDocAttributeTypes = new ModelDocAttributeType[] {ModelDocAttributeType.GENERAL};
        }

        super.fillSummaryCard(container, key, children, mainModel, modelDocAttributeTypes);
        return;
      }

      // The card id and class name are the group label with its spaces removed.
      String keyValue = StringUtils.replace(key.value, " ", "");
      Card summaryCard = container.addCard(keyValue, keyValue);
      summaryCard.addColumn("Role");
      summaryCard.addColumn("Source Class");
      summaryCard.addColumn("Target Class");
      summaryCard.setHideCardHeader(true);
      // setHideCardHeader(true) is already called before this branch, so the second call changes
      // nothing.
      if (mappingEnabled) {
        summaryCard.addColumn("Mapping");
        summaryCard.setHideCardHeader(true);
      }

      Iterator roleIterator = children.iterator();

      // Every child gets a row, including roles skipped by the anchor filter above. The cast
      // assumes each child of a role group is an IAssociationRole.
      while (roleIterator.hasNext()) {
        ModelDocSheet.ChildInfo child = (ModelDocSheet.ChildInfo) roleIterator.next();
        IAssociationRole role = (IAssociationRole) child.element;
        String roleName = this.modelDocContext.getText(child.element);
        Card.Row row = summaryCard.addRow();
        Cell roleCell = row.addCell("Role", "Role");
        roleCell.addItem(
            roleName,
            null,
            null,
            true,
            this.modelDocContext.getImagePath(child.element),
            null,
            null);
        roleCell.addComment(child.comments);
        Cell sourceCell = row.addCell("Source Class", "Source");
        IDomainClass sourceEntity = role.getSourceDomainClass();
        sourceCell.addDiv("Label").addLabel("from");
        sourceCell.addDiv("Element").addPathElements(sourceEntity, true, null);
        Cell targetCell = row.addCell("Target Class", "Target");
        IDomainClass targetEntity = role.getTargetDomainClass();
        targetCell.addDiv("Label").addLabel("to");
        targetCell.addDiv("Element").addPathElements(targetEntity, true, null);
        if (mappingEnabled) {
          Cell mappingCell = row.addCell("Mapping", "Mapping");
          this.fillMappingCell(mappingCell, role, mainModel);
        }
      }

      return;
    }
  }

  /**
   * Adds one property card for each mapping type that is not hidden, all sharing the name
   * "PropertyCard[<role identifier>]". Each card has the type's own name and value columns. It
   * then fills rows from the association's properties first and the role's properties second. The
   * method returns only when the type iterator is exhausted.
   */
  private void fillMappingCell(Cell mappingCell, IAssociationRole role, IMFElement mainModel) {
    IAssociation rel = (IAssociation) role.getParentElement();
    String cardName = "PropertyCard[" + this.modelDocContext.getIdentifier(role) + "]";
    IMFRootElement rootElem = mainModel.getRootElement();
    Iterator typeIterator = DomainModelSummarySection.MAPPING_DOC_ATTRIBUTES_TYPES.iterator();

    while (true) {
      ModelDocAttributeType docAttributeType;
      // Skips hidden mapping types until a visible one is found. It returns as soon as none are
      // left.
      do {
        if (!typeIterator.hasNext()) {
          return;
        }

        docAttributeType = (ModelDocAttributeType) typeIterator.next();
      } while (ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.contains(
          docAttributeType));

      String nameColumnKey = docAttributeType.nameColumnKey;
      String valueColumnKey = docAttributeType.valueColumnKey;
      // The card is added before any row is known. A type with no valued properties still leaves
      // an empty card with two columns.
      Card propertyCard = mappingCell.addCard(cardName, null);
      propertyCard.addColumn(nameColumnKey);
      propertyCard.addColumn(valueColumnKey);
      IMFElement[] elements = new IMFElement[] {rel, role};
      int elementCount = elements.length;

      for (int elementIndex = 0; elementIndex < elementCount; ++elementIndex) {
        IMFElement element = elements[elementIndex];
        ModelDocPropertyFactory mdpf = this.modelDocContext.getModelDocPropertyFactory();
        List<IModelDocProperty> modelDocPropertyList =
            new ArrayList(
                mdpf.createModelDocPropertyList(element, docAttributeType, this.modelDocContext));
        Iterator propertyIterator = modelDocPropertyList.iterator();

        while (propertyIterator.hasNext()) {
          IModelDocProperty prop = (IModelDocProperty) propertyIterator.next();
          Pair[] keys = prop.getKeys();
          // A property without keys is skipped entirely.
          if (keys != null && keys.length != 0) {
            boolean hasValue = false;
            Iterator childIterator = prop.getChildren(element).iterator();

            while (childIterator.hasNext()) {
              Object fChild = childIterator.next();
              // Scans the children until one has any key with a non-empty value. For example, with
              // keys (a, b) and children c1 and c2, it stops at c1 if c1 has a value for a or for
              // b.
              Pair[] pairs = keys;
              int pairCount = keys.length;

              for (int pairIndex = 0; pairIndex < pairCount; ++pairIndex) {
                Pair k = pairs[pairIndex];
                Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> valuePair =
                    prop.getValue((String) k.first, fChild);
                ModelDocPropertyValue value = valuePair != null
                    ? valuePair.first : null;
                if (value != null && !Strings.isNullOrEmpty(value.value)) {
                  hasValue = true;
                  break;
                }
              }

              if (hasValue) {
                break;
              }
            }

            // Only properties with at least one non-empty value get a row, so empty mappings stay
            // out of the cell.
            if (hasValue) {
              Card.Row propertyRow = propertyCard.addRow();
              Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> labelPair = prop.getLabel();
              ModelDocPropertyValue attrLabel =
                  labelPair.first;
              Cell cellValue = null;
              Cell cellAttrLabel;
              // With a label, the label goes in the name column and the values go in the value
              // column. Without a label, the values move into the name column and no value-column
              // cell is created.
              if (!StringUtils.isEmpty(attrLabel.value)) {
                cellAttrLabel = propertyRow.addCell(nameColumnKey, "ColumnName");
                // The label is rendered against the element whose properties are being listed,
                // which is either the association or the role.
                mdpf.addModelDocPropertyValue(
                    attrLabel,
                    labelPair.second,
                    cellAttrLabel,
                    this.modelDocContext,
                    rootElem,
                    element,
                    mainModel,
                    "");
                cellValue = propertyRow.addCell(valueColumnKey, "ColumnValue");
              } else {
                cellValue = propertyRow.addCell(nameColumnKey, "ColumnValue");
              }

              String valuesCardClassName = prop.getClass().getSimpleName();
              // The nested card name joins the card name and the label. Its class name is the
              // property's runtime class simple name.
              Card valuesCard =
                  cellValue.addCard(
                      cardName + " " + attrLabel.value,
                      valuesCardClassName);
              Pair[] columnPairs = keys;
              int columnCount = keys.length;

              // The columns come from the key pairs as (key, label). For example, 2 keys and 3
              // children give a 2-column values card with 3 rows of 2 cells each.
              for (int columnIndex = 0; columnIndex < columnCount; ++columnIndex) {
                Pair k = columnPairs[columnIndex];
                valuesCard.addColumn((String) k.first, (String) k.second);
              }

              List<Object> propChildren = prop.getChildren(element);
              Iterator propChildIterator = propChildren.iterator();

              // This loop lists every child, including children with no value at all. The value
              // check above only decides whether the row exists.
              while (propChildIterator.hasNext()) {
                Object fChild = propChildIterator.next();
                Card.Row valueRow = valuesCard.addRow();
                Pair[] valuePairs = keys;
                int valueCount = keys.length;

                for (int valueIndex = 0; valueIndex < valueCount; ++valueIndex) {
                  Pair<String, String> k = valuePairs[valueIndex];
                  String valueKey = k.first;
                  Pair<ModelDocPropertyValue, IModelDocProperty.IdRefType> valuePair =
                      prop.getValue(valueKey, fChild);
                  ModelDocPropertyValue value = valuePair != null
                      ? valuePair.first : null;
                  IModelDocProperty.IdRefType idRefType = valuePair != null
                      ? valuePair.second : null;
                  Cell cell =
                      valueRow.addCell(
                          valueKey, valuesCardClassName + "_" + valueKey);
                  // The cell is always created, so the columns stay aligned. A missing value only
                  // leaves it empty.
                  if (value == null) {
                    continue;
                  }
                  cell.appendClassName(value.className);
                  String invalidIdRefChar = prop.getInvalidIdRefChar(fChild);
                  // Values are rendered against the role, even when the property belongs to the
                  // association. The invalid-id-ref marker is looked up for each child.
                  mdpf.addModelDocPropertyValue(
                      value,
                      idRefType,
                      cell,
                      this.modelDocContext,
                      rootElem,
                      role,
                      mainModel,
                      invalidIdRefChar);
                }
              }
            }
          }
        }
      }
    }
  }

  /**
   * Returns null for every group except "Attribute". For "Attribute", the list starts with four
   * fixed ids. It then adds, in the clipboard handler's order, each copyable IAttribute property
   * whose doc type is a visible mapping type. The clipboard handler found for IAttribute is cast
   * to AbstractMFClipboardHandler.
   */
  protected List<String> getPrimaryPropertyIds(String keyValue) {
    if (!"Attribute".equals(keyValue)) {
      return null;
    } else {
      List<String> list = new ArrayList();
      list.add("key");
      list.add("type");
      list.add("contentType");
      list.add("derivationQuery");
      AbstractMFClipboardHandler clipboardHandler =
          (AbstractMFClipboardHandler) this.mainModelClipboardHandler.getClipboardHandler(IAttribute.class);

      for (IClipboardAttributeDescriptor attributeDescriptor : clipboardHandler.getAttributesToCopy()) {
        ModelDocAttributeType docAttributeType = attributeDescriptor.getDocAttributeType();
        // Keeps only descriptors whose type is in the mapping set and not hidden, so general
        // attributes are not added here.
        if (!DomainModelSummarySection.MAPPING_DOC_ATTRIBUTES_TYPES.contains(docAttributeType)
            || ModelDocSheet.PropertySectionConfiguration.HIDDEN_DOC_ATTRIBUTE_TYPES.contains(
                docAttributeType)) {
          continue;
        }

        String attrName = attributeDescriptor.getAttributeName();
        // This skips names already present, so an attribute name appears at most once, in the
        // position where it was first added.
        if (list.contains(attrName)) {
          continue;
        }

        list.add(attrName);
      }

      return list;
    }
  }
}
