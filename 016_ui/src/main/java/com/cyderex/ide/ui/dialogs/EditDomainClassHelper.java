/*
 * Supplies a multi-edit dialog with editable copies of a domain class's attributes, and writes
 * each copy back into a new model element. createEditChildInfoList orders the existing attributes
 * and wraps each one in an EditAttributeInfo snapshot: first those named by the entity's
 * attributeOrder value, then any others. createNewEditChildInfo makes a blank snapshot. The
 * editors change only the snapshot's fields, and fill later copies the non-empty values onto a
 * fresh element. The type lists read once in the constructor drive the combo index mapping of
 * every snapshot. The shared set of handed-out ids keeps newly added attributes from sharing an id
 * before any of them is saved.
 */
package com.cyderex.ide.ui.dialogs;

import com.cyderex.commons.internal.mf.MFElement;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.IMFIdProvider;
import com.cyderex.commons.mf.ui.commands.AbstractEditChildrenCommand;
import com.cyderex.commons.mf.ui.dialogs.AbstractMultiEditDialog;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLCommentProvider;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IDomainClass;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.IWebProject;
import com.cyderex.ide.ui.properties.items.ContentTypePropertyItem;
import com.cyderex.ide.ui.properties.items.TypePropertyItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class EditDomainClassHelper implements AbstractMultiEditDialog.Helper {

	/**
	 * Ids already given to new attributes in this dialog session. They are passed to the id
	 * provider so that two attributes added before saving receive different free ids.
	 */
	private final Set<String> generatedIdSet = new HashSet<String>();
	private final IDomainClass entity;
	/**
	 * Parallel type, sub-type and combo label arrays, used by getIndexType, getTypeAndSubType and
	 * setIndexType.
	 */
	private final TypePropertyItem.Info typeInfo;
	
	public EditDomainClassHelper(IDomainClass entity) {
		super();
		this.entity = entity;
		this.typeInfo = TypePropertyItem.getInfo(entity.getRootElement(), null);
	}
	
	public Object getElement() {
		return entity;
	}
	
	public TypePropertyItem.Info getTypeInfo() {
		return typeInfo;
	}
	
	public List<? extends AbstractEditChildrenCommand.EditChildInfo> createEditChildInfoList() {
		List<EditAttributeInfo> list = new ArrayList<EditAttributeInfo>();
		List<IAttribute> atts = new ArrayList<IAttribute>();
		// Attributes listed in the entity's attributeOrder value come first, in the order the id
		// lookup returns them.
		List<IMFElement> elems = ((com.cyderex.commons.internal.mf.MFElement)entity.getRootElement()).getElementsById(entity.valueOf("@attributeOrder")); 
		for (IMFElement elem: elems) {
			atts.add((IAttribute)elem);
		}
		// Attributes missing from the order list are appended in model order; the contains check
		// keeps an attribute from appearing twice.
		for (IAttribute attr : entity.getAttributeList()) {
			if ( !atts.contains(attr)) {
				atts.add( attr );
			}
		}
		for (IAttribute attribute : atts) {
			list.add(new EditAttributeInfo(attribute));
		}
		return list;
	}

	public AbstractEditChildrenCommand.EditChildInfo createNewEditChildInfo( Object data ) {
		// The data argument is ignored, so every new row starts with the defaults set in the
		// EditAttributeInfo constructor.
		return new EditAttributeInfo(null);
	}

	public void inputChanged(List oldInput, List newInput) {
		// not used
	}
	
	/**
	 * Mutable copy of one attribute's editable values, detached from the model; changes stay here
	 * until fill writes them to a new element.
	 */
	public final class EditAttributeInfo implements AbstractEditChildrenCommand.EditMFChildInfo {

		private final String id;
		private String name;
		private boolean key;
		private String type;
		private String subType;
		private String contentType;
		private String comment;
		private final boolean derived;
		private final boolean reserved;
		private final IMFSpecialBehavior specialBehavior;

		/**
		 * A null attribute means a new row. It gets a free id under the entity's id, a name built
		 * from that id's index, and type string.
		 */
		private EditAttributeInfo(IAttribute attribute) {
			if (attribute != null) {
				id = attribute.valueOf("@id");
				key = "true".equals(attribute.valueOf("@key"));
				name = attribute.valueOf("@name");
				type = attribute.valueOf("@type");
				subType = attribute.valueOf("@subType");
				contentType = attribute.valueOf("@contentType");
				// The comment is read through an XPath string() around the comment provider's
				// path, so a missing comment node gives an empty string; whitespace-only text is
				// then also stored as empty.
				String txt = StringUtils.defaultIfEmpty(attribute.valueOf("string(" + WebMLCommentProvider.INSTANCE.getGraphicalCommentXPath(entity.getRootElement()) + ")"), "");
				txt = StringUtils.isWhitespace(txt) ? "" : txt;
				comment = txt;
			} else {
				IWebProject webProject = entity.getWebProject();
				IMFIdProvider.FirstFreeId firstFreeId = webProject.getIdProvider().getFirstFreeId(entity.valueOf("@id"), IAttribute.class, generatedIdSet, false);
				id = firstFreeId.idValue;
				// The id is recorded at once, so the next new row asks the provider with this id
				// already excluded.
				generatedIdSet.add(id);
				key = false;
				name = "attribute" + firstFreeId.idIndex;
				type = "string";
				subType = "";
				contentType = "";
				comment = "";
			}
			derived = attribute != null? DomainModelHelper.isDerived( attribute ): false;
			// Reserved ids are checked for new rows too, and a reserved row ignores setKey.
			reserved = WebMLElementHelper.getUnchangeableIds().contains(id);
			specialBehavior = attribute != null? attribute.getSpecialBehavior(): null;
		}

		public boolean isDerived() {
			return derived;
		}
		
		@Override
		public boolean isReserved() {
			return reserved;
		}

		public IMFSpecialBehavior getSpecialBehavior() {
			return specialBehavior;
		}

		public String getId() {
			return StringUtils.defaultString(id);
		}

		@Override
		public int hashCode() {
			return id.hashCode();
		}

		/**
		 * Equality covers the id and the six editable values, but not derived, reserved or special
		 * behaviour. Because the id is compared, equal objects share an id, which keeps the
		 * id-only hashCode consistent.
		 */
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof EditAttributeInfo)) {
				return false;
			}
			EditAttributeInfo editEntityAttributeInfo = (EditAttributeInfo) obj;
			if (!ObjectUtils.equals(getId(), editEntityAttributeInfo.getId())) {
				return false;
			}
			if (!ObjectUtils.equals(getName(), editEntityAttributeInfo.getName())) {
				return false;
			}
			if (!ObjectUtils.equals(isKey(), editEntityAttributeInfo.isKey())) {
				return false;
			}
			if (!ObjectUtils.equals(getType(), editEntityAttributeInfo.getType())) {
				return false;
			}
			if (!ObjectUtils.equals(getSubType(), editEntityAttributeInfo.getSubType())) {
				return false;
			}
			if (!ObjectUtils.equals(getContentType(), editEntityAttributeInfo.getContentType())) {
				return false;
			}
			if (!ObjectUtils.equals(getComment(), editEntityAttributeInfo.getComment())) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return this.getClass().getSimpleName() //
					+ "   id='" + id + "'" //
					+ "   name='" + getName() + "'" //
					+ "   key='" + isKey() + "'" //
					+ "   type='" + getType() + "'" //
					+ "   sub-type='" + getSubType() + "'" //
					+ "   content-type='" + getContentType() + "'" //
					+ "   comment='" + getComment() + "'";
		}

		public String getName() {
			return StringUtils.defaultString(name);
		}

		public boolean isKey() {
			return key;
		}

		public String getType() {
			return StringUtils.defaultString(type);
		}

		public String getSubType() {
			return StringUtils.defaultString(subType);
		}

		public String getContentType() {
			return StringUtils.defaultString(contentType);
		}

		public String getComment() {
			return StringUtils.defaultString(comment);
		}

		public void setName(String name) {
			this.name = StringUtils.defaultString(name);
		}

		public void setKey(boolean key) {
			if ( isReserved() ) {
				return;
			}
			this.key = key;
		}

		public void setType(String type) {
			this.type = StringUtils.defaultString(type);
		}

		public void setSubType(String subType) {
			this.subType = StringUtils.defaultString(subType);
		}

		public void setContentType(String contentType) {
			this.contentType = StringUtils.defaultString(contentType);
		}

		public void setComment(String comment) {
			this.comment = StringUtils.defaultString(comment);
		}
		
		/**
		 * With a sub-type the index is looked up in the sub-type array, otherwise in the type
		 * array. The result is -1 when nothing matches, for example a sub-type missing from
		 * typeInfo.subTypes.
		 */
		public int getIndexType() {
			String type = getType();
			String subType = getSubType();

			int newIndex =-1;
			if(!subType.equals("")) {
				newIndex = ArrayUtils.indexOf(typeInfo.subTypes, subType);
			} else {
				newIndex = ArrayUtils.indexOf(typeInfo.types, type);
			}
			return newIndex;
		}

		public String getTypeAndSubType() {
			int newIndex = getIndexType();
			// Unknown combinations show as type and sub-type joined by a space and trimmed; type
			// blob with an empty sub-type gives blob.
			if (newIndex==-1) {
				return (getType() + " " + getSubType()).trim();
			}
			return typeInfo.comboInput[newIndex]; 
		}
		public void setIndexType(int indexType) {
			// check if type and subType are changed.
			String[] predefinedTypes = DomainModelHelper.ATTR_TYPES;
			int predefinedTypeCount = predefinedTypes.length;
			// Out-of-range indexes, and the index equal to the count of
			// DomainModelHelper.ATTR_TYPES, leave the row unchanged.
			if (indexType >= 0 && indexType < typeInfo.types.length && indexType != predefinedTypeCount) {
				String oldType = getType();
				String type = typeInfo.types[indexType];
				setType(type);
				String subType = typeInfo.subTypes[indexType];
				setSubType(subType);
				String contentType = getContentType();
				// The content type is kept when the type stays the same. After a type change it is
				// cleared unless the new type supports content types and lists it among the
				// available ones; setType has already run, so getAvailableContentTypes answers for
				// the new type.
				if (!StringUtils.isBlank(contentType) && !oldType.equals(type)) {
					if (!ContentTypePropertyItem.supportContentTypes(type)) {
						setContentType("");	
					} else {
						String[] availableContentTypes = getAvailableContentTypes();
						if (!ArrayUtils.contains(availableContentTypes, contentType)){
							setContentType("");
						}
					}
				}
			}

		}
		public boolean supportContentTypes() {
			return ContentTypePropertyItem.supportContentTypes(getType());
		}

		public String[] getAvailableContentTypes() {
			return ContentTypePropertyItem.getAvailableContentTypes(getType());
		}

		/**
		 * The argument must be an attribute that is also an MFElement. Empty values are not
		 * written and key is written only when true, so false keys and blank fields leave no XML
		 * attribute.
		 */
		public void fill(Object newElem) {
			IAttribute newAttr = (IAttribute)newElem;
			MFElement elem = (MFElement)newAttr;
			if ( !StringUtils.isEmpty(getId()) ) {
				elem.setAttribute("id", getId());
			}
			if ( !StringUtils.isEmpty(getName()) ) {
				elem.setAttribute("name", getName());
			}
			if ( isKey() ) {
				elem.setAttribute("key", "true");
			}
			if ( !StringUtils.isEmpty( getType()) ) {
				elem.setAttribute("type", getType());
			} 
			if ( !StringUtils.isEmpty( getSubType()) ) {
				elem.setAttribute("subType", getSubType());
			}
			if ( !StringUtils.isEmpty( getContentType()) ) {
				elem.setAttribute("contentType", getContentType());
			}
			if ( !StringUtils.isEmpty( getComment()) ) {
				// The comment becomes a child node created by the comment provider for this
				// element, filled with the text.
				MFElement commentNode = (MFElement) ( WebMLCommentProvider.INSTANCE.createNewGraphicalComment( elem, entity.getRootElement() ) ).elementToAdd;
				commentNode.setText( getComment() );
				elem.addChild( commentNode, null );
			}
		}
	}
}
