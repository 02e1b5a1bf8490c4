/*
 * Builds the change entries that make a form's field sub-units match an edited field list,
 * including each field's nested slots. A new field goes through CreateFieldInfo, which builds the
 * field element and its slot children and turns them into add-node operations on the parent. An
 * existing field goes through doComputeChanges. That method diffs the field's attributes, rewrites
 * slotOrder and removes slots that are no longer listed. It then updates or creates the listed
 * slots and finally diffs the field's own comment. All new elements come from createSubUnit, which
 * asks the "webml" model factory for a generic sub-unit.
 */
package com.cyderex.ide.ui.commands;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.MFRegistry;
import com.cyderex.commons.mf.operations.RedoUndoOperations;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.ui.dialogs.ChangeWebMLCommentInfo;
import com.cyderex.ide.ui.dialogs.EditFormHelper;
import com.cyderex.ide.ui.dialogs.EditSlotsHelper;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

/**
 * The complete form Editing Command. The form is identitied by the specified
 * parent, and will be updated to ensure that contains exactly the result of
 * applying the changes to the form as described by the specified entities.
 */
public class EditFormCommand extends AbstractEditChildrenCommand {

  /**
   * Change entry for a field that does not exist yet; it keeps the parent element and the dialog's
   * field info until getOperations runs.
   */
  private static final class CreateFieldInfo implements IChangeInfo {
    private CreateFieldInfo(IMFElement element,
        EditFormHelper.EditFieldInfo editFieldInfo) {
      super();
      this.element = element;
      this.editFieldInfo = editFieldInfo;
    }

    private final EditFormHelper.EditFieldInfo editFieldInfo;

    protected final IMFElement element;

    public final RedoUndoOperations getOperations(IMFRootElement rootElement,
        List<IMFElement> newCreatedChildren, List<IMFElement> childrenToRemove) {
      // Creates the field with the element name of its sub-unit type and fills it from the info.
      // It then creates, fills and attaches one child per slot info in list order before the field
      // itself is added under the parent.
      ISubPluginType subUnitType = editFieldInfo.getSubUnitType();
      RedoUndoOperations operations = new RedoUndoOperations();
      IMFElement newChild = createSubUnit(subUnitType.getElementName());
      editFieldInfo.fill(newChild);
      for (EditSlotsHelper.EditSlotInfo editSlotInfo : editFieldInfo.getSlotInfoList()) {
        ISubUnit childSubUnit = createSubUnit(editSlotInfo.subUnitType
            .getElementName());
        editSlotInfo.fill(childSubUnit);
        ((MFElement) newChild).addChild(childSubUnit, null);
      }
      // The new field goes into the caller's list of created children before its add operations
      // are built from the parent and root.
      newCreatedChildren.add(newChild);
      operations.addAll(getAddNodeOperations(newChild, element, rootElement));
      return operations;
    }

  }

  public EditFormCommand(IMFElement selectedElement,
      List<? extends EditMFChildInfo> editChildInfoList) {
    // No child type is given here; the children are described by the field XPath from
    // EditFormHelper, with "fieldOrder" as the order attribute.
    super(selectedElement, editChildInfoList, null,
        EditFormHelper.ALL_FIELDS_XPATH, "fieldOrder", ".");
  }

  @Override
  protected IChangeInfo buildCreateChildInfo(IMFElement element,
      EditMFChildInfo editChildInfo) {
    return new CreateFieldInfo(element, (EditFormHelper.EditFieldInfo) editChildInfo);
  }

  @Override
  protected List<? extends IChangeInfo> computeChanges(IMFElement child,
      EditChildInfo editChildInfo) {
    return doComputeChanges((ISubUnit) child,
        (EditFormHelper.EditFieldInfo) editChildInfo, rootElem);
  }

  private static final List<IChangeInfo> doComputeChanges(ISubUnit field,
      EditFormHelper.EditFieldInfo editFieldInfo, IMFRootElement rootElement) {
    Assert.isNotNull(field);
    Assert.isNotNull(editFieldInfo);
    // Precondition: the field and its info must share an id, or the assertion throws.
    Assert.isTrue(field.valueOf("@id").equals(editFieldInfo.getId()));
    List<IChangeInfo> res = new ArrayList<IChangeInfo>();
    if (!field.valueOf("@name").equals(editFieldInfo.getName()))
      res.add(new ChangeAttributeInfo(field, "name",
          editFieldInfo.getName()));
    if (!field.valueOf("@type").equals(editFieldInfo.getType()))
      res.add(new ChangeAttributeInfo(field, "type",
          editFieldInfo.getType()));
    if (!field.valueOf("@contentType").equals(editFieldInfo.getContentType()))
      res.add(new ChangeAttributeInfo(field, "contentType", editFieldInfo
          .getContentType()));
    // Boolean flags are compared by whether the stored value is exactly "true". On a mismatch,
    // preloaded, hidden and splitOutput write "true" or null, while modifiable writes "true" or
    // "false". For example, a stored preloaded "true" with isPreloaded() false adds a change that
    // sets it to null.
    if (field.valueOf("@preloaded").equals("true") != editFieldInfo
        .isPreloaded())
      res.add(new ChangeAttributeInfo(field, "preloaded",
          editFieldInfo.isPreloaded() ? "true" : null));
    if (field.valueOf("@modifiable").equals(
        "true") != editFieldInfo.isModifiable())
      res.add(new ChangeAttributeInfo(field, "modifiable",
          editFieldInfo.isModifiable() ? "true" : "false"));
    if (field.valueOf("@hidden").equals("true") != editFieldInfo.isHidden())
      res.add(new ChangeAttributeInfo(field, "hidden",
          editFieldInfo.isHidden() ? "true" : null));
    if (!field.valueOf("@preselectValue").equals(
        editFieldInfo.getPreselectValue()))
      res.add(new ChangeAttributeInfo(field, "preselectValue", editFieldInfo
          .getPreselectValue()));
    if (field.valueOf("@splitOutput").equals(
        "true") != editFieldInfo.isSplitOutput())
      res.add(new ChangeAttributeInfo(field, "splitOutput", editFieldInfo
          .isSplitOutput() ? "true" : null));

    // Process slots
    Map<String, EditSlotsHelper.EditSlotInfo> editChildInfoMap = new LinkedHashMap<String, EditSlotsHelper.EditSlotInfo>();
    // Slot infos are keyed by id in list order. With a duplicate id, the later info replaces the
    // earlier one but keeps the first position.
    for (EditSlotsHelper.EditSlotInfo editSlotInfo : editFieldInfo.getSlotInfoList())
      editChildInfoMap.put(editSlotInfo.getId(), editSlotInfo);

    // If children order attribute has to be updated, update it
    String newChildOrderValue = StringUtils.join(editChildInfoMap.keySet(),
        ' ');
    // The new order is the ids joined with single spaces; for example, ids s1 and s2 give "s1 s2".
    // It is rewritten only when it differs textually from the stored value.
    String oldChildOrderValue = field.valueOf("@slotOrder");
    if (!oldChildOrderValue.equals(newChildOrderValue))
      res.add(new ChangeAttributeInfo(field, "slotOrder", newChildOrderValue));

    // Compute children which needs to be removed
    Collection<IMFElement> childrenToRemove = new HashSet<IMFElement>();
    // The old order is split on whitespace. Ids that no longer resolve to an element are skipped,
    // and any resolved slot whose id is absent from the new list is collected once in the set.
    for (String oldChildId : StringUtils.split(oldChildOrderValue)) {
      IMFElement oldChild = field.getElementById(oldChildId);
      if (oldChild != null && !editChildInfoMap.keySet().contains(oldChildId))
        childrenToRemove.add(oldChild);
    }
    // Removals are added to the list before any slot updates or creations.
    for (IMFElement childToRemove : childrenToRemove)
      res.add(new ToggleChildInfo(childToRemove, field, false));

    // Compute the final children of the unit
    for (Map.Entry<String, EditSlotsHelper.EditSlotInfo> entry : editChildInfoMap.entrySet()) {
      // A listed id that resolves to an existing slot gets an attribute and comment diff. An id
      // with no element gets a fresh slot instead.
      IMFElement childElement = field.getElementById(entry.getKey());
      EditSlotsHelper.EditSlotInfo editSlotInfo = entry.getValue();

      if (childElement != null) {
        Assert.isTrue(childElement.valueOf("@id")
            .equals(editSlotInfo.getId()));
        if (!childElement.valueOf("@name").equals(editSlotInfo.getName()))
          res.add(new ChangeAttributeInfo(childElement, "name",
              editSlotInfo.getName()));
        if (!childElement.valueOf("@value")
            .equals(editSlotInfo.getValue()))
          res.add(new ChangeAttributeInfo(childElement, "value",
              editSlotInfo.getValue()));
        // label and output follow the same rule as the field flags: a value of "true" when set,
        // null when cleared.
        if (childElement.valueOf("@label").equals("true") != editSlotInfo
            .isLabel())
          res.add(new ChangeAttributeInfo(childElement, "label", editSlotInfo
              .isLabel() ? "true" : null));
        if (childElement.valueOf("@output").equals("true") != editSlotInfo
            .isOutput())
          res.add(new ChangeAttributeInfo(childElement, "output", editSlotInfo
              .isOutput() ? "true" : null));
        // Comment text is read as one string and a whitespace-only value counts as empty, so "  "
        // matches an empty dialog comment.
        String txt = StringUtils.defaultIfEmpty(childElement
            .valueOf("string("
                + WebMLCommentProvider.INSTANCE
                    .getGraphicalCommentXPath(rootElement) + ")"),
            "");
        txt = StringUtils.isWhitespace(txt) ? "" : txt;
        if (!txt.equals(editSlotInfo.getComment())) {
          res.add(new ChangeWebMLCommentInfo(childElement,
              editSlotInfo.getComment(), rootElement));
        }
      } else {
        // The new slot is built from its sub-unit type, filled from the info and added through a
        // ToggleChildInfo with true.
        childElement = createSubUnit(editSlotInfo.subUnitType.getElementName());
        editSlotInfo.fill(childElement);
        res.add(new ToggleChildInfo(childElement, field, true));
      }
    }

    // The field's own comment is compared last, with the same string() read and whitespace rule as
    // the slots.
    String txt = StringUtils.defaultIfEmpty(
        field.valueOf("string("
            + WebMLCommentProvider.INSTANCE
                .getGraphicalCommentXPath(rootElement) + ")"), "");
    txt = StringUtils.isWhitespace(txt) ? "" : txt;
    if (!txt.equals(editFieldInfo.getComment())) {
      res.add(new ChangeWebMLCommentInfo(field, editFieldInfo.getComment(),
          rootElement));
    }

    return res;
  }

  /**
   * Returns a detached generic sub-unit from the "webml" model factory; callers fill it before it
   * is added to the model.
   */
  private static final ISubUnit createSubUnit(String elementName) {
    return (ISubUnit) MFRegistry.getModelFactory("webml")
        .createGenericElement(ISubUnit.class, elementName);
  }
}
