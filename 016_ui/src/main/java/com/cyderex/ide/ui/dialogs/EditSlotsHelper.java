/*
 * Keeps the edit state behind the slot table: EditSlotInfo is one row, loaded either from an
 * existing slot sub-unit's attributes and graphical comment or created fresh with a generated id
 * and name, and fill writes a row back onto a model element. The helper supplies rows from the
 * EditFieldInfo's slot list, reports that EditFieldInfo as its element, and turns SlotCreationData
 * into new rows. EditSlotInfo is an inner class and reads the helper's editFieldInfo, rootElement
 * and componentsProjectType. Each generated id is also added to the form helper's
 * generated-slot-id set, which is passed to the id provider for later new rows.
 */
package com.cyderex.ide.ui.dialogs;

import com.google.common.base.Preconditions;
import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.IMFRootElement;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.ide.components.core.ComponentsProjectType;
import com.cyderex.ide.core.UnitHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.model.ISubUnit;
import com.cyderex.ide.units.core.ISubPluginType;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.Assert;

public final class EditSlotsHelper implements AbstractMultiEditDialog.Helper {

	/**
	 * Carries only the sub-plugin type that a new slot row should have.
	 */
	public static final class SlotCreationData {
		public final ISubPluginType subUnitType;

		@SuppressWarnings("restriction")
		public SlotCreationData(ISubPluginType subUnitType) {
			this.subUnitType = subUnitType;
		}
	}

	@SuppressWarnings("restriction")
	public final class EditSlotInfo implements AbstractEditChildrenCommand.EditMFChildInfo {

		/**
		 * The id is fixed for the row's lifetime; hashCode uses only the id, while equals compares
		 * every field.
		 */
		private final String id;

		private String name;
		private String value;
		private boolean label;
		private boolean output;
		private String comment;
		
		public final ISubPluginType subUnitType;

		
		/**
		 * Used for existing slots, whose sub-plugin type is derived from the slot and the helper's
		 * components project type; new rows come through createNewEditChildInfo with a null slot
		 * instead.
		 */
		public EditSlotInfo(ISubUnit slot) {
			this(slot, (ISubPluginType)UnitHelper.getSubComponentType(slot, componentsProjectType));
			Assert.isNotNull(slot);
		}

		private EditSlotInfo(ISubUnit slot, ISubPluginType subUnitType) {
			Assert.isNotNull(subUnitType);
			this.subUnitType = subUnitType;
			if (slot != null) {
				this.id = slot.valueOf("@id");
				this.name = slot.valueOf("@name");
				this.value = slot.valueOf("@value");
				// A flag is true only when its attribute reads exactly "true"; any other text, or
				// a missing attribute, gives false.
				this.label = "true".equals(slot.valueOf("@label"));
				this.output = "true".equals(slot.valueOf("@output"));
				
				// The comment is the string value of the graphical-comment XPath evaluated on the
				// slot; empty or whitespace-only text is stored as "".
				String commentText = StringUtils.defaultIfEmpty(slot.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(rootElement) + ")"), "");
				commentText = StringUtils.isWhitespace(commentText) ? "" : commentText;
				this.comment = commentText;
			} else {
				Set<String> generatedSlotIdSet = editFieldInfo.getEditFormHelper().getGeneratedSlotIdSet();
				// The free id is requested using the field's id and the type's id prefix, and the
				// generated-slot-id set is passed along with them.
				IMFIdProvider.FirstFreeId firstFreeId = rootElement.getIdProvider().getFirstFreeId(editFieldInfo.getId(), subUnitType.getIdPrefix(), generatedSlotIdSet, false);
				
				this.id = firstFreeId.idValue;
				generatedSlotIdSet.add(this.id);
				// also reserve the local part of the id, after the last '#'
				String finalId = this.id.substring(this.id.lastIndexOf('#') + 1);
				generatedSlotIdSet.add(finalId);
				
				// The default name is the type's name prefix plus the free id's index, so prefix
				// "p" with index 3 gives "p3".
				this.name = subUnitType.getNamePrefix() + firstFreeId.idIndex;
				this.value = "";
				// New rows start with label and output checked and with an empty value and
				// comment.
				this.label = true;
				this.output = true;
				this.comment = "";
			}
		}
		
		public boolean isReserved() {
			// No slot row is ever reported as reserved.
			return false;
		}
		
		public String getId() {
			return StringUtils.defaultString(this.id);
		}

		public int hashCode() {
			return this.id.hashCode();
		}

		/**
		 * Comparison goes through the getters, so a null name or comment equals "", and label and
		 * output compare their effective values, which are always true for a FIELD element.
		 */
		public boolean equals(Object obj) {
			if (!(obj instanceof EditSlotInfo)) {
				return false;
			}

			EditSlotInfo editSlotInfo = (EditSlotInfo)obj;

			if (!ObjectUtils.equals(getId(), editSlotInfo.getId())) {
				return false;
			}
			if (!ObjectUtils.equals(getName(), editSlotInfo.getName())) {
				return false;
			}
			if (!ObjectUtils.equals(getValue(), editSlotInfo.getValue())) {
				return false;
			}
			if (isLabel() != editSlotInfo.isLabel()) {
				return false;
			}
			if (isOutput() != editSlotInfo.isOutput()) {
				return false;
			}
			if (!ObjectUtils.equals(getComment(), editSlotInfo.getComment())) {
				return false;
			}

			return true;
		}

		public String toString() {
			return this.getClass().getSimpleName()
				+ "   id='" + this.id + "'"
				+ "   name='" + getName() + "'"
				+ "   comment='" + getComment() + "'";
		}

		public String getName() {
			return StringUtils.defaultString(this.name);
		}

		/**
		 * Unlike the other getters, this can return null.
		 */
		public String getValue() {
			return this.value;
		}

		public boolean isLabel() {
			// For a FIELD element the stored flag is ignored and the row always reports true.
			if (editFieldInfo.qualifiedName == EditFormHelper.FIELD_QUALIFIED_NAME.FIELD) {
				return true;
			} else {
				return label;
			}
		}

		public boolean isOutput() {
			if (editFieldInfo.qualifiedName == EditFormHelper.FIELD_QUALIFIED_NAME.FIELD) {
				return true;
			} else {
				return output;
			}
		}
		
		public String getComment() {
			return StringUtils.defaultString(this.comment);
		}
		
		public void setName(String name) {
			// A null name is stored as "".
			this.name = StringUtils.defaultString(name);
		}

		public void setValue(String value) {
			// The value is stored as given, null included.
			this.value = value;
		}

		public void setLabel(boolean label) {
			this.label = label;
		}

		public void setOutput(boolean output) {
			this.output = output;
		}

		public void setComment(String comment) {
			this.comment = StringUtils.defaultString(comment);
		}
		
		/**
		 * Id, name and value are written only when non-empty; label and output are set to "true"
		 * or to null. A non-empty comment becomes a new graphical-comment child created through
		 * the comment provider and added to the element. newElem must be an ISubUnit that is also
		 * an MFElement.
		 */
		public void fill(Object newElem) {
			ISubUnit newSlot = (ISubUnit)newElem;
			
			MFElement elem = (MFElement)newSlot;

			if (!StringUtils.isEmpty(getId())) {
				elem.setAttribute("id", getId());
			}
			if (!StringUtils.isEmpty(getName())) {
				elem.setAttribute("name", getName());
			}
			if (!StringUtils.isEmpty(getValue())) {
				elem.setAttribute("value", getValue());
			}
			elem.setAttribute("label", isLabel() ? "true" : null);
			elem.setAttribute("output", isOutput() ? "true" : null);
			if (!StringUtils.isEmpty(getComment())) {
				MFElement commentNode = (MFElement)WebMLCommentProvider.INSTANCE.createNewGraphicalComment(elem, rootElement).elementToAdd;
				commentNode.setText(getComment());
				elem.addChild(commentNode, null);
			}
		}

	}

	private final EditFormHelper.EditFieldInfo editFieldInfo;
	private final IMFRootElement rootElement;
	
	@SuppressWarnings("restriction")
	private final ComponentsProjectType componentsProjectType;
	
	@SuppressWarnings("restriction")
	public EditSlotsHelper(EditFormHelper.EditFieldInfo editFieldInfo, IMFRootElement rootElement, ComponentsProjectType componentsProjectType) {
		this.editFieldInfo = editFieldInfo;
		this.rootElement = rootElement;
		// Only componentsProjectType is checked for null here; editFieldInfo and rootElement are
		// stored unchecked.
		this.componentsProjectType = Preconditions.checkNotNull(componentsProjectType);
	}
	
	@Override
	public void inputChanged(List oldInput, List newInput) {
	}
	
	@Override
	public Object getElement() {
		return editFieldInfo;
	}
	
	@Override
	public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
		// The rows go into a fresh list, so changing which rows the list holds leaves the field's
		// own list unchanged, but the row objects themselves are shared.
		List<EditSlotInfo> list = new ArrayList<EditSlotInfo>();

		list.addAll(editFieldInfo.getSlotInfoList());

		return list;
	}
	
	@Override
	public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo(Object data) {
		// Null data yields no new row; any other data must be a SlotCreationData, and it builds a
		// row through the new-slot path with a null slot.
		if (data == null) {
			return null;
		}
		SlotCreationData slotCreationData = (SlotCreationData)data;
		return new EditSlotInfo(null, slotCreationData.subUnitType);
	}
}
