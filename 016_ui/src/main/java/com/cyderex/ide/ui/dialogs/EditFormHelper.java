/*
 * Builds and applies the editable field list behind a multi-edit dialog for one Form-like unit.
 * createEditChildInfoList turns the form's existing Field, SelectionField and MultiSelectionField
 * children into EditFieldInfo objects, ordered first by the form's fieldOrder attribute.
 * createNewEditChildInfo turns FieldCreationData into a fresh EditFieldInfo. Each EditFieldInfo
 * holds an edited copy of one field's attributes, comment and slots, and writes them back onto an
 * element through fill. The helper's id sets are shared by every EditFieldInfo it creates, so ids
 * handed out for new fields in one session do not collide with each other.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.IPluginComponent;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;
import com.cyderex.ide.ui.viewers.WebMLTreeChildrenComparator;
import com.cyderex.ide.units.core.ISubPluginType;
import com.cyderex.ide.units.core.ITopPluginType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;
import org.eclipse.swt.graphics.Image;

/**
 * Helper class used to configure the AbstractMultiEditDialog for editing the
 * fields of a Form.
 *
 */
public class EditFormHelper
    implements
      AbstractMultiEditDialog.Helper
{
  /**
   * Qualified names of the field elements.
   */
  public static enum FIELD_QUALIFIED_NAME
  {
    /**
     * Each constant pairs an element name with its display label; get maps element names back to
     * constants, and ALL_FIELDS_XPATH joins the names into one union expression.
     */
    FIELD("Field", "Field"),
    SELECTION_FIELD("SelectionField", "Selection Field"),
    MULTI_SELECTION_FIELD("MultiSelectionField", "Multi Selection Field");

    /**
     * Xml tag.
     */
    public final String qualifiedName;
    /**
     * Label.
     */
    public final String label;
    /**
     * Icon of the field type.
     */
    public final Image  icon;

    /**
     * Runs once per constant, when the enum class is first initialised, so the type registry for
     * the WEB_OLD project type must already answer lookups at that point.
     */
    private FIELD_QUALIFIED_NAME(String qualifiedName, String label)
    {
      this.qualifiedName = qualifiedName;
      this.label = label;
      // The icon comes from the type registered under "Form/" plus the element name, for example
      // "Form/SelectionField".
      icon = UnitHelper.getTypeByName(
          "Form/" + qualifiedName, null, ComponentsProjectType.WEB_OLD).getIcon();
    }

    /**
     * Linear scan over the three constants; an element name outside them, such as "Slot", or a
     * null argument yields null rather than an exception.
     */
    public static FIELD_QUALIFIED_NAME get(String qualifiedName)
    {
      for (FIELD_QUALIFIED_NAME fieldName : FIELD_QUALIFIED_NAME.values())
        if (fieldName.qualifiedName.equals(qualifiedName))
          return fieldName;
      return null;
    }
  }

  /**
   * XPath expression used to retrieve all the Field, SelectionField and
   * MultiSelectionField elements of a Form.
   */
  public final static String ALL_FIELDS_XPATH = FIELD_QUALIFIED_NAME.FIELD.qualifiedName + '|'
                                                     + FIELD_QUALIFIED_NAME.SELECTION_FIELD.qualifiedName
                                                     + '|'
                                                     + FIELD_QUALIFIED_NAME.MULTI_SELECTION_FIELD.qualifiedName;

  /**
   * Form currently being edited.
   */
  private final IPluginComponent<?>     fForm;

  /**
   * Form Field ids created within current execution.
   */
  private final Set<String> generatedIdSet          = new HashSet<String>();

  /**
   * Field Slot ids created within current execution.
   */
  private final Set<String> generatedSlotIdSet      = new HashSet<String>();

  /**
   * Field ValidationRule ids created within current execution.
   */
  private final Set<String> generatedValidationRuleIdSet = new HashSet<String>();

  /**
   * Checked non-null in the constructor, and passed on to the field type lookups and to every
   * EditSlotsHelper built by an EditFieldInfo.
   */
  private final ComponentsProjectType   componentsProjectType;
  private final ITopPluginType                formType;
  /**
   * True only when the edited unit's qualified name is exactly "Form", so other units that reuse
   * this helper report false.
   */
  private final boolean                 isForm;
  /**
   * Holds the parallel arrays types, subTypes and comboInput that getIndexType, getTypeAndSubType
   * and setIndexType index into; it is read once here and not refreshed while the dialog is open.
   */
  private final TypePropertyItem.Info   typeInfo;

  /**
   * The form must be non-null because its qualified name and root element are read here, while a
   * null project type fails the precondition check first.
   */
  public EditFormHelper(IPluginComponent<?> form,
      ComponentsProjectType componentsProjectType)
  {
    fForm = form;
    this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
    formType = UnitHelper.getTopPluginType(form, componentsProjectType);
    isForm = form.getQualifiedName().equals("Form");
    typeInfo = TypePropertyItem.getInfo(form.getRootElement(), null);
  }

  /**
   * Returns the form passed to the constructor, not a copy.
   */
  public Object getElement()
  {
    return fForm;
  }
  
  /**
   * Returns type information about Form.
   * @return type information about Form
   */
  public ITopPluginType getUnitType()
  {
    return formType;
  }
  
  /**
   * Returns {@code true} if the edited unit is a Form.
   * @return {@code true} if the edited unit is a Form
   */
  public boolean isForm()
  {
    return isForm;
  }
  
  public TypePropertyItem.Info getTypeInfo()
  {
    return typeInfo;
  }

  /**
   * Return the set of the ids generated for the Slot within current execution.
   * 
   * @return the set of the ids generated for the Slot within current execution
   */
  public Set<String> getGeneratedSlotIdSet()
  {
    return generatedSlotIdSet;
  }

  /**
   * Return the set of the ids generated for the ValidationRule within current
   * execution.
   * 
   * @return the set of the ids generated for the ValidationRule within current
   *         execution
   */
  public Set<String> getGeneratedValidationRuleIdSet()
  {
    return generatedValidationRuleIdSet;
  }

  /**
   * The resulting order is: ids from the fieldOrder attribute in their listed order, then any
   * remaining field elements in selection order. Example: fieldOrder lists f2 then f1, and the
   * form holds f1, f2 and f3, which gives f2, f1, f3.
   */
  public List< ? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList()
  {

    List<EditFieldInfo> list = new ArrayList<EditFieldInfo>();

    // Get the field order
    List<ISubUnit> fields = new ArrayList<ISubUnit>();
    // The form's fieldOrder attribute value is resolved to elements through the root element's id
    // lookup; resolved elements that are not sub-units are dropped.
    List<IMFElement> elems = ((MFElement)fForm.getRootElement()).getElementsById(fForm.valueOf("@fieldOrder"));
    for (IMFElement elem : elems)
    {
      if (elem instanceof ISubUnit)
        fields.add((ISubUnit) elem);
    }

    // Then append all the fields missing from field order
    List<ISubUnit> noOrderedFields = new ArrayList<ISubUnit>();
    // Unlike the slot handling below, the unordered leftovers are not sorted; they keep the order
    // in which the union expression returns them.
    for (IMFElement elem : fForm.selectElements(ALL_FIELDS_XPATH))
    {
      if (!fields.contains(elem) && elem instanceof ISubUnit)
        noOrderedFields.add((ISubUnit) elem);
    }
    // Appending after the ordered ones means a field missing from fieldOrder still appears in the
    // dialog instead of being lost.
    fields.addAll(noOrderedFields);

    for (ISubUnit field : fields)
    {
      list.add(new EditFieldInfo(field));
    }

    return list;
  }

  /**
   * A null argument yields no info. Any other value must be a FieldCreationData, or the cast
   * throws; the new info gets a freshly generated id and default values.
   */
  public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(Object data)
  {
    if(data == null)
      return null;
    FieldCreationData fieldCreationData = (FieldCreationData) data;
    return new EditFieldInfo(null, fieldCreationData.subUnitType);
  }

  /**
   * The helper keeps no state derived from the dialog's list, so a change of input needs no action
   * here.
   */
  public void inputChanged(List oldInput, List newInput)
  {
    // nothing to do
  }

  /**
   * Input data used to describe a new to be created field.
   */
  public static final class FieldCreationData
  {
    /**
     * Type.
     */
    public final ISubPluginType subUnitType;

    /**
     * Constructor.
     * 
     */
    public FieldCreationData(ISubPluginType subUnitType)
    {
      // The type decides the id prefix, name prefix and element name of the field created from
      // this data.
      this.subUnitType = subUnitType;
    }
  }

  /**
   * Editable information about a single Form field.
   */
  public final class EditFieldInfo
      implements
        AbstractEditChildrenCommand.EditMFChildInfo
  {
    /**
     * Id.
     */
    private final String          id;
    /**
     * Name.
     */
    private String        name;
    /**
     * QualifiedName.
     */
    public FIELD_QUALIFIED_NAME           qualifiedName;

    /**
     * Type.
     */
    private String        type;
    /**
     * SubType.
     */
    private String        subType;
    /**
     * ContentType.
     */
    private String        contentType;
    /**
     * Preloaded.
     */
    private boolean               preloaded;
    /**
     * Modifiable.
     */
    private boolean               modifiable;
    /**
     * Hidden.
     */
    private boolean               hidden;
    /**
     * SplitOutput.
     */
    private boolean               splitOutput;
    /**
     * PreselectValue.
     */
    private String        preselectValue;
    /**
     * Comment.
     */
    private String                comment;
    /**
     * List of child Slot information.
     */
    private List<EditSlotsHelper.EditSlotInfo>    slotInfoList      = new ArrayList<EditSlotsHelper.EditSlotInfo>();
    /**
     * Helper class to edit slot information.
     */
    public final EditSlotsHelper  editSlotsHelper;

    /**
     * Related field type.
     */
    private ISubPluginType       subUnitType;

    /**
     * Used for fields that already exist; their type is looked up from the field itself for the
     * helper's project type before the shared constructor reads the attributes.
     */
    private EditFieldInfo(ISubUnit field)
    {
      this(field, (ISubPluginType) UnitHelper.getSubComponentType(field, componentsProjectType));
      Assert.isNotNull(field);
    }

    /**
     * A null field means "create a new field" and draws its id from the helper's shared
     * generatedIdSet; a non-null field copies its current attributes.
     */
    private EditFieldInfo(ISubUnit field, ISubPluginType subUnitType)
    {
      // The slot helper is created before any other state and is given this info object together
      // with the form's root element.
      this.editSlotsHelper = new EditSlotsHelper(this, fForm.getRootElement(), componentsProjectType);
      this.subUnitType = subUnitType;

      if (field != null)
      {
        // using existing Field
        this.id = field.valueOf("@id");
        this.name = field.valueOf("@name");
        this.type = field.valueOf("@type");
        this.subType = field.valueOf("@subType");
        this.contentType = field.valueOf("@contentType");
        // Only the exact text "true" turns these flags on, so a missing attribute or any other
        // spelling reads as false.
        this.preloaded = "true".equals(field.valueOf("@preloaded"));
        this.modifiable = "true".equals(field.valueOf("@modifiable"));
        this.hidden = "true".equals(field.valueOf("@hidden"));
        this.preselectValue = field.valueOf("@preselectValue");
        this.splitOutput = "true".equals(field.valueOf("@splitOutput"));
        // Stays null when the element name is not one of the three field names.
        this.qualifiedName = FIELD_QUALIFIED_NAME.get(field.getQName().getQualifiedName());

        // The comment is read as the string value of the graphical-comment expression, evaluated
        // from the field; whitespace-only text is then reduced to "" so an empty comment compares
        // equal to a blank one.
        String txt = StringUtils.defaultIfEmpty(field.valueOf("string("
            + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(fForm.getRootElement()) + ")"), "");
        txt = StringUtils.isWhitespace(txt) ? "" : txt;
        this.comment = txt;

        // Get the slots order and add all slots in order
        List<ISubUnit> slots = new ArrayList<ISubUnit>();
        // Ids in slotOrder are taken in listed order; an id that does not resolve to a sub-unit
        // named "Slot" is skipped.
        for (String slotId : StringUtils.split(field.valueOf("@slotOrder")))
        {
          IMFElement child = field.getElementById(slotId);
          if (child instanceof ISubUnit && child.getQName().getQualifiedName().equals("Slot"))
            slots.add((ISubUnit) child);
        }

        // Collect slots missing in order which goes last
        List<ISubUnit> missingSlots = new ArrayList<ISubUnit>();
        // Any Slot child not reached through slotOrder is collected here so that no existing slot
        // is dropped.
        for (IMFElement child : field.selectElements("Slot"))
        {
          if (child instanceof ISubUnit && !slots.contains(child))
            missingSlots.add((ISubUnit) child);
        }
        // Sort missing slots and append them at the end of slots collection
        Collections.sort(missingSlots, WebMLTreeChildrenComparator.INSTANCE);
        slots.addAll(missingSlots);

        for (ISubUnit slot : slots)
        {
          // Each slot info is an inner instance bound to this field's own slot helper.
          slotInfoList.add(editSlotsHelper.new EditSlotInfo(slot));
        }
      }
      else
      {
        // create new Field
        IWebProject webProject = fForm.getWebProject();
      
        // The first free id is looked up from the form's id and the type's id prefix, and ids
        // already in generatedIdSet are also treated as taken.
        IMFIdProvider.FirstFreeId firstFreeId = webProject.getIdProvider().getFirstFreeId(fForm.valueOf("@id"), subUnitType.getIdPrefix(), generatedIdSet, false);
        this.id = firstFreeId.idValue;
        qualifiedName = FIELD_QUALIFIED_NAME.get(subUnitType.getElementName());
        // Recording the id right away makes the next new field in the same session get a different
        // one.
        generatedIdSet.add(this.id);
        // The default name reuses the numeric index of the generated id; for example, a name
        // prefix P and index 3 give the name P3.
        this.name = subUnitType.getNamePrefix() + firstFreeId.idIndex;
        // A new field starts as a plain "string" that can be modified, is neither preloaded,
        // hidden nor split, and has no slots.
        this.type = "string";
        this.subType = "";
        this.contentType = "";
        this.preloaded = false;
        this.modifiable = true;
        this.hidden = false;
        this.preselectValue = "";
        this.splitOutput = false;
        this.comment = "";
      }
      // Both branches end with a read-only slot list, so a changed slot list can only be installed
      // through setSlotInfoList.
      slotInfoList = Collections.unmodifiableList(slotInfoList);
    }

    /**
     * @return the subUnitType
     */
    public ISubPluginType getSubUnitType()
    {
      return subUnitType;
    }

    /**
     * Gives code that holds only a field info access to the helper that created it, and so to its
     * type info and id sets.
     */
    public EditFormHelper getEditFormHelper()
    {
      return EditFormHelper.this;
    }

    /**
     * No field is ever reported as reserved, so the dialog treats all of them alike.
     */
    public boolean isReserved()
    {
      return false;
    }

    /**
     * A null id is returned as "".
     */
    public String getId()
    {
      return StringUtils.defaultString(id);
    }

    /**
     * The hash uses only the id, which is final, so it stays stable while the setters change the
     * other values; objects equal under equals share an id and so share a hash.
     */
    @Override
    public int hashCode()
    {
      return id.hashCode();
    }

    /**
     * Compares every editable value, including the comment and the slot list element by element.
     * The qualified name and the field type are not compared.
     */
    @Override
    public boolean equals(Object obj)
    {
      if (!(obj instanceof EditFieldInfo))
      {
        return false;
      }

      EditFieldInfo editFormFieldInfo = (EditFieldInfo) obj;

      if (!ObjectUtils.equals(this.getId(), editFormFieldInfo.getId()))
      {
        return false;
      }
      if (!ObjectUtils.equals(this.getName(), editFormFieldInfo.getName()))
      {
        return false;
      }
      if (!ObjectUtils.equals(this.getType(), editFormFieldInfo.getType()))
      {
        return false;
      }
      if (!ObjectUtils.equals(this.getSubType(), editFormFieldInfo.getSubType()))
      {
        return false;
      }
      if (!ObjectUtils.equals(this.getContentType(), editFormFieldInfo.getContentType()))
      {
        return false;
      }
      if (this.isPreloaded() != editFormFieldInfo.isPreloaded())
      {
        return false;
      }
      if (this.isModifiable() != editFormFieldInfo.isModifiable())
      {
        return false;
      }
      if (this.isHidden() != editFormFieldInfo.isHidden())
      {
        return false;
      }
      if (!ObjectUtils.equals(this.getPreselectValue(), editFormFieldInfo.getPreselectValue()))
      {
        return false;
      }
      if (this.isSplitOutput() != editFormFieldInfo.isSplitOutput())
      {
        return false;
      }

      if (!ObjectUtils.equals(this.getComment(), editFormFieldInfo.getComment()))
      {
        return false;
      }

      if (!ObjectUtils.equals(this.getSlotInfoList(), editFormFieldInfo.getSlotInfoList()))
      {
        return false;
      }

      return true;
    }

    @Override
    public String toString()
    {
      // The output is meant for debugging and shows only the id, name and comment.
      return getClass().getSimpleName() + "   id='" + id + "'   name='" + this.getName() + "'   comment=" + "'" + this.getComment() + "'";
    }

    /**
     * @return the name
     */
    public String getName()
    {
      // Getters that return strings give "" in place of null, except getPreselectValue, which
      // returns the stored value as it is.
      return StringUtils.defaultString(name);
    }

    /**
     * @return the qualifiedName
     */
    public FIELD_QUALIFIED_NAME getQualifiedName()
    {
      return qualifiedName;
    }

    /**
     * @return the type
     */
    public String getType()
    {
      return StringUtils.defaultString(type);
    }

    /**
     * @return the subType
     */
    public String getSubType()
    {
      return StringUtils.defaultString(subType);
    }

    /**
     * @return the contentType
     */
    public String getContentType()
    {
      return StringUtils.defaultString(contentType);
    }

    /**
     * @return the preloaded
     */
    public boolean isPreloaded()
    {
      return preloaded;
    }

    /**
     * @return the modifiable
     */
    public boolean isModifiable()
    {
      return modifiable;
    }

    /**
     * @return the hidden
     */
    public boolean isHidden()
    {
      return hidden;
    }

    /**
     * @return the preselectValue
     */
    public String getPreselectValue()
    {
      return preselectValue;
    }

    /**
     * @return the splitOutput
     */
    public boolean isSplitOutput()
    {
      return splitOutput;
    }

    /**
     * @return the comment
     */
    public String getComment()
    {
      return StringUtils.defaultString(comment);
    }

    /**
     * @return the slotInfoList
     */
    public List<EditSlotsHelper.EditSlotInfo> getSlotInfoList()
    {
      return slotInfoList;
    }

    /**
     * @param name the name to set
     */
    public void setName(String name)
    {
      // Setters that take strings store null as "", which keeps equals and fill from seeing null.
      this.name = StringUtils.defaultString(name);
    }

    /**
     * @param qualifiedName the qualifiedName to set
     */
    public void setQualifiedName(FIELD_QUALIFIED_NAME qualifiedName)
    {
      this.qualifiedName = qualifiedName;
    }

    /**
     * @param type the type to set
     */
    public void setType(String type)
    {
      this.type = StringUtils.defaultString(type);
    }

    /**
     * @param subType the subType to set
     */
    public void setSubType(String subType)
    {
      this.subType = StringUtils.defaultString(subType);
    }

    /**
     * @param contentType the contentType to set
     */
    public void setContentType(String contentType)
    {
      this.contentType = StringUtils.defaultString(contentType);
    }

    /**
     * @param preloaded the preloaded to set
     */
    public void setPreloaded(boolean preloaded)
    {
      this.preloaded = preloaded;
    }

    /**
     * @param modifiable the modifiable to set
     */
    public void setModifiable(boolean modifiable)
    {
      this.modifiable = modifiable;
    }

    /**
     * @param hidden the hidden to set
     */
    public void setHidden(boolean hidden)
    {
      this.hidden = hidden;
    }

    /**
     * @param preselectValue the preselectValue to set
     */
    public void setPreselectValue(String preselectValue)
    {
      this.preselectValue = StringUtils.defaultString(preselectValue);
    }

    /**
     * @param splitOutput the splitOutput to set
     */
    public void setSplitOutput(boolean splitOutput)
    {
      this.splitOutput = splitOutput;
    }

    /**
     * @param comment the comment to set
     */
    public void setComment(String comment)
    {
      this.comment = StringUtils.defaultString(comment);
    }

    /**
     * @param slotInfoList the slotInfoList to set
     */
    public void setSlotInfoList(List<EditSlotsHelper.EditSlotInfo> slotInfoList)
    {
      // The caller's list is wrapped, not copied, so later changes made through that list still
      // show through here.
      this.slotInfoList = Collections.unmodifiableList(slotInfoList);
    }

    /**
     * A non-empty subtype takes precedence and is looked up in subTypes; otherwise the type is
     * looked up in types. The result is -1 when nothing matches, for example when the type is not
     * in the type info.
     */
    public int getIndexType()
    {
      String type = this.getType();
      String subType = this.getSubType();
      int newIndex = -1;

      if (!subType.equals(""))
        newIndex = ArrayUtils.indexOf(typeInfo.subTypes, subType);
      else
        newIndex = ArrayUtils.indexOf(typeInfo.types, type);

      return newIndex;
    }

    public String getTypeAndSubType()
    {
      int newIndex = this.getIndexType();

      // Without a known index the raw values are shown instead; for example, type "foo" with an
      // empty subtype gives "foo" after trimming.
      if (newIndex == -1)
        return (this.getType() + " " + this.getSubType()).trim();
      else
        return typeInfo.comboInput[newIndex];
    }

    /**
     * Only indices inside the types array change anything; the index equal to the count of
     * predefined attribute types is skipped, as is anything out of range, and both cases leave the
     * field untouched. This reads subTypes at the same index, so the two arrays are expected to
     * line up.
     */
    public void setIndexType(int indexType)
    {
      String type, subType, contentType;
      int predefinedTypeCount = DomainModelHelper.ATTR_TYPES.length;

      // The entry right after the predefined types is not selectable
      if (indexType >= 0 && indexType < typeInfo.types.length && indexType != predefinedTypeCount)
      {
        String oldType = this.getType();
        type = typeInfo.types[indexType];
        this.setType(type);
        subType = typeInfo.subTypes[indexType];
        this.setSubType(subType);
        contentType = this.getContentType();

        // A content type that is already set is kept when the type stays the same. On a type
        // change it is cleared if the new type takes no content types, or if the new type's list
        // does not contain it.
        if (!StringUtils.isBlank(contentType) && !oldType.equals(type))
        {
          if (!ContentTypePropertyItem.supportContentTypes(type))
            this.setContentType("");
          else
          {
            String[] availableContentTypes = getAvailableContentTypes();
            if (!ArrayUtils.contains(availableContentTypes, contentType))
              this.setContentType("");
          }
        }
      }
    }

    public boolean supportContentTypes()
    {
      return ContentTypePropertyItem.supportContentTypes(this.getType());
    }

    public String[] getAvailableContentTypes()
    {
      return ContentTypePropertyItem.getAvailableContentTypes(this.getType());
    }

    /**
     * The argument must be a field element. Empty string values are not written at all, and false
     * flags pass null rather than "false".
     */
    public void fill(Object newElem)
    {
      ISubUnit newField = (ISubUnit) newElem;
      MFElement elem = ((MFElement) newField);

      if (!StringUtils.isEmpty(getId()))
      {
        elem.setAttribute("id", this.getId());
      }

      if (!StringUtils.isEmpty(getName()))
      {
        elem.setAttribute("name", this.getName());
      }
      if (!StringUtils.isEmpty(getType()))
      {
        elem.setAttribute("type", this.getType());
      }
      if (!StringUtils.isEmpty(getSubType()))
      {
        elem.setAttribute("subType", this.getSubType());
      }
      if (!StringUtils.isEmpty(getContentType()))
      {
        elem.setAttribute("contentType", this.getContentType());
      }
      elem.setAttribute("preloaded", this.isPreloaded() ? "true" : null);
      elem.setAttribute("modifiable", this.isModifiable() ? "true" : null);
      elem.setAttribute("hidden", this.isHidden() ? "true" : null);
      if (!StringUtils.isEmpty(getPreselectValue()))
      {
        elem.setAttribute("preselectValue", this.getPreselectValue());
      }
      elem.setAttribute("splitOutput", this.isSplitOutput() ? "true" : null);

      // Write the slot order
      StringBuffer sb = new StringBuffer();

      // Slot ids are joined with single spaces in list order, for example s1 and s2 give "s1 s2";
      // with no slots the attribute is not written.
      for (EditSlotsHelper.EditSlotInfo editSlotInfo : this.getSlotInfoList())
      {
        sb.append(editSlotInfo.getId() + ' ');
      }
      String newOrder = sb.toString().trim();
      if (!StringUtils.isEmpty(newOrder))
      {
        elem.setAttribute("slotOrder", newOrder);
      }

      // always create new comment
      if (!StringUtils.isEmpty(getComment()))
      {
        // A new graphical comment node is built for the element against the form's root element
        // and appended with the edited text, only when that text is non-empty.
        MFElement commentNode = (MFElement) WebMLCommentProvider.INSTANCE.createNewGraphicalComment(elem, fForm.getRootElement()).elementToAdd;
        commentNode.setText(this.getComment());
        elem.addChild(commentNode, null);
      }
    }
  }
}
