/*
 * Governs clipboard operations on domain-model attributes and defines the attribute ids the model
 * treats as reserved. Delete, copy and paste are refused for protected ids, for system-model
 * parts, or when the attribute's special behavior forbids them, and cut is always refused. The
 * handler also tells its base class which child node type an attribute has (join columns) and
 * which attribute values are copied. These values are grouped into general, database mapping,
 * mobile mapping, BLOB and XSD properties.
 */
package com.cyderex.ide.core.operations;

import com.google.common.collect.ImmutableSet;
import com.cyderex.commons.mf.IMFElement;
import com.cyderex.commons.mf.MFCommonPropertyGroup;
import com.cyderex.commons.mf.modeldoc.ModelDocAttributeType;
import com.cyderex.commons.mf.operations.ClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardBooleanAttributeDescriptor;
import com.cyderex.commons.mf.operations.ClipboardElementSet;
import com.cyderex.commons.mf.operations.ClipboardIdRefsAttributeDescriptor;
import com.cyderex.commons.mf.operations.IClipboardAttributeDescriptor;
import com.cyderex.commons.mf.operations.IMFClipboardHandler;
import com.cyderex.ide.core.DomainModelHelper;
import com.cyderex.ide.core.WebMLElementHelper;
import com.cyderex.ide.core.modeldoc.WebMLDocAttributeType;
import com.cyderex.ide.model.IAttribute;
import com.cyderex.ide.model.IJoinColumn;
import com.cyderex.ide.model.IMFSpecialBehavior;
import com.cyderex.ide.model.MFSpecialBehaviorProvider;
import com.cyderex.ide.model.WebMLPropertyGroup;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AttributeClipboardHandler extends AbstractWebMLElementClipboardHandler {
    
	/**
	 * Public id constants shared with other code; several of them also feed SYSTEM_MODEL_IDS and
	 * RESERVED_IDS below.
	 */
	public static final String OID_NAME = "oid";
	public static final String USER_OID = "userOID";
	public static final String RESERVED_TOKEN_ID = "token";
	public static final String SPECIAL_DATA_SERVICE_TOKEN_NAME = "Token";
	public static final String RESERVED_EXPIRATION_DATE_ID = "tokenExpirationDate";
	public static final String SPECIAL_DATA_SERVICE_TOKEN_EXPIRATION_DATE_NAME = "Token Expiration Date";
	public static final String RESERVED_SECRET_KEY_ID = "secretKey";
	public static final String USER_NAME_ID = "userName";
	public static final String PASSWORD_ID = "password";
	public static final String DEVICE_OID = "deviceOid";
	public static final String DEVICE_ID = "deviceId";
	public static final String NOTIFICATION_DEVICE_ID = "notificationDeviceId";
	public static final String DEVICE_MODEL = "deviceModel";
	public static final String DEVICE_PLATFORM = "devicePlatform";
	public static final String DEVICE_PLATFORM_VERSION = "devicePlatformVersion";
	public static final String DEVICE_BROWSER = "deviceBrowser";
	public static final String CREATE_TIMESTAMP_NAME = "createdAt";
	public static final String UPDATE_TIMESTAMP_NAME = "updatedAt";
	/**
	 * The unsent timestamp names hold the same strings as the two timestamp names above them.
	 */
	public static final String UNSENT_CREATE_TIMESTAMP_NAME = "createdAt";
	public static final String UNSENT_UPDATE_TIMESTAMP_NAME = "updatedAt";
	public static final String REMOTE_OID_NAME = "remoteOid";
	public static final String FIRST_NAME_ID = "firstName";
	public static final String LAST_NAME_ID = "lastName";

	/**
	 * Shared descriptors for the mobile mapping group; both are added to the copy list in
	 * fillAttributesToCopy and, being public, can be reused elsewhere.
	 */
	public final static IClipboardAttributeDescriptor SERVER_ATTRIBUTE_ID_PROPERTY = new ClipboardAttributeDescriptor("serverAttribute",
			"Server Attribute", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING);
	public final static IClipboardAttributeDescriptor SERVER_PROPERTY_PROPERTY = new ClipboardAttributeDescriptor("serverProperty",
			"Server Property", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MOBILEMAPPING);

	/**
	 * Descriptor for the specialBehavior value, held as a constant and added to the copy list in
	 * the general group.
	 */
	public final static IClipboardAttributeDescriptor SPECIAL_BEHAVIOR_PROPERTY = new ClipboardAttributeDescriptor(
			"specialBehavior", "Special Behavior", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL);

	/**
	 * Immutable ids of system-model attributes: user, role and device fields plus process, task,
	 * parameter, note and attachment fields and their historic counterparts. Guava's builder drops
	 * repeated entries, and the set cannot change once the class is loaded.
	 */
	public final static Set<String> SYSTEM_MODEL_IDS = ImmutableSet.<String> builder().add(USER_OID).add("userName")
			.add("password").add("email").add("roleOID").add("roleName").add(DEVICE_OID).add(DEVICE_ID).add(NOTIFICATION_DEVICE_ID)
			.add(DEVICE_MODEL).add(DEVICE_PLATFORM).add(DEVICE_PLATFORM_VERSION).add(DEVICE_BROWSER).add(FIRST_NAME_ID).add(LAST_NAME_ID)
			.add("processOid").add("processName").add("processStatus")
			.add("processCreatedAt").add("processUpdatedAt").add("parameterOid")
			.add("parameterName").add("parameterValue").add("parameterType")
			.add("taskOid").add("taskName").add("taskStatus")
			.add("taskCreatedAt").add("taskActivatedAt").add("taskUpdatedAt")
			.add("processDefinitionDefinitionId").add("processDefinitionCode").add("processDefinitionName")
			.add("processDefinitionModelId").add("processDefinitionVersion").add("processDefinitionDescription")
			.add("taskDefinitionDefinitionId").add("taskDefinitionCode").add("taskDefinitionName").add("taskDefinitionDescription")
			.add("noteOid").add("noteText").add("noteCreatedAt")
			.add("attachmentOid").add("attachmentName").add("attachmentCreatedAt")
			.add("attachmentFileId")
			.add("historicProcessOid").add("historicProcessName").add("historicProcessStatus")
			.add("historicProcessCreatedAt").add("historicProcessUpdatedAt")
			.add("historicTaskOid").add("historicTaskName").add("historicTaskStatus")
			.add("historicTaskCreatedAt").add("historicTaskActivatedAt").add("historicTaskUpdatedAt")
			.add("historicParameterOid").add("historicParameterName").add("historicParameterValue").add("historicParameterType")
			.add("historicNoteOid").add("historicNoteText").add("historicNoteCreatedAt").add("historicNoteUser")
			.add("historicAttachmentOid").add("historicAttachmentName").add("historicAttachmentCreatedAt")
			.add("historicAttachmentFileId").add("historicAttachmentUser")
			.build();

	/**
	 * Mutable set filled once by the static block. It holds the three token-related ids, group,
	 * module and site view ids, BAM log ids, audit ids, and every id of SYSTEM_MODEL_IDS.
	 */
	@Deprecated
	public final static Set<String> RESERVED_IDS = new HashSet<>();

	static {
        RESERVED_IDS.add(RESERVED_TOKEN_ID);
        RESERVED_IDS.add(RESERVED_EXPIRATION_DATE_ID);
        RESERVED_IDS.add(RESERVED_SECRET_KEY_ID);
        
        // building specific attributes
        RESERVED_IDS.add("groupOID");
        RESERVED_IDS.add("groupName");
        RESERVED_IDS.add("moduleOID");
        RESERVED_IDS.add("moduleID");
        RESERVED_IDS.add("moduleName");
        RESERVED_IDS.add("moduleDomainName");
        RESERVED_IDS.add("siteViewOID");
        RESERVED_IDS.add("siteViewID");
        
        // BAM specific attributes
        RESERVED_IDS.add("bamLogId");
        RESERVED_IDS.add("bamLogUuid");
        RESERVED_IDS.add("bamLogStatus");
        RESERVED_IDS.add("bamLogTimestamp");
        RESERVED_IDS.add("bamLogProcessInstanceOid");
        RESERVED_IDS.add("bamLogFake");
        RESERVED_IDS.add("bamLogActivityType");
        RESERVED_IDS.add("bamLogActivityName");

        // Audit specific attributes
        RESERVED_IDS.add("modelElementOID");
        RESERVED_IDS.add("modelElementID");
        RESERVED_IDS.add("modelElementName");
        RESERVED_IDS.add("modelElementDomainName");
        RESERVED_IDS.add("mUserOID");
        RESERVED_IDS.add("mUsername");
        RESERVED_IDS.add("mRoleOID");
        RESERVED_IDS.add("mRoleName");
        RESERVED_IDS.add("wUserOID");
        RESERVED_IDS.add("wUsername");
        RESERVED_IDS.add("wRoleOID");
        RESERVED_IDS.add("wRoleName");
        
        // This works only because SYSTEM_MODEL_IDS is declared above the block; static
        // initializers run in declaration order, so with the block first the field would still be
        // null and addAll would throw.
        RESERVED_IDS.addAll(SYSTEM_MODEL_IDS);
    }

    /**
     * Both arguments go straight to the base class: the handler map keyed by element class and the
     * public element type this handler serves.
     */
    public AttributeClipboardHandler(Map<Class<? extends IMFElement>, IMFClipboardHandler> helpers, Class<? extends IMFElement> publicType) {
        super(helpers, publicType);
    }

    @Override
	public boolean canDelete(IMFElement elem, Set<IMFElement> selectedElements) {
		// Ids listed by WebMLElementHelper as unchangeable can never be deleted, whatever the
		// selection size.
		if (WebMLElementHelper.getUnchangeableIds().contains(elem.valueOf("@id"))) {
			return false;
		}
		// The special-behavior veto is consulted only when exactly one element is selected and
		// this attribute is attached to a root element; in a multi-selection or for a detached
		// attribute, deletion is allowed once the id check passes.
		if (selectedElements.size() == 1) {
			// The cast assumes this handler is only asked about IAttribute elements; any other
			// type throws ClassCastException.
			IAttribute attr = (IAttribute) elem;
			if (attr.getRootElement() != null) {
				IMFSpecialBehavior mfsb = MFSpecialBehaviorProvider.get(attr);
				if (mfsb != null && !mfsb.canBeDeleted(attr)) {
					return false;
				}
			}
		}
		return true;
	}

    @Override
    public boolean canCut(IMFElement elem, Set<IMFElement> selectedElements) {
        // Cut is refused for every attribute, regardless of selection.
        return false;
    }

    @Override
	public boolean canCopy(IMFElement elem, Set<IMFElement> selectedElements) {
        IAttribute attr = (IAttribute) elem;
        String attrId = attr.valueOf("@id");
    	// These literals match RESERVED_SECRET_KEY_ID, RESERVED_TOKEN_ID and
    	// RESERVED_EXPIRATION_DATE_ID, so the token-related attributes can never be copied, even
    	// when no special behavior applies.
    	if ("secretKey".equals(attrId) || "token".equals(attrId) || "tokenExpirationDate".equals(attrId)) {
    		return false;
    	}
		// Unlike canDelete, the special behavior is checked for every selection size and without a
		// root check; a null provider result means no restriction.
		IMFSpecialBehavior mfsb = MFSpecialBehaviorProvider.get(attr);
		if (mfsb != null && !mfsb.canBeCopied()) {
			return false;
		}
		return true;
	}
    
    @Override
    public boolean canPaste(IMFElement elem, ClipboardElementSet commonContext) {
        // Elements that DomainModelHelper reports as part of the system model reject a paste
        // before the base class's checks run.
        if (DomainModelHelper.isSystemModelPart(elem)) {
        	return false;
        }
		return super.canPaste(elem, commonContext);
    }
	@Override
    void fillChildNodeTypesMap(Map<String, Class<? extends IMFElement>> map) {
        // IJoinColumn is the only child node type registered for attributes.
        addChildNodeType(map, IJoinColumn.class);
    }

    @Override
    void fillAttributesToCopy(List<IClipboardAttributeDescriptor> attributesToCopy) {
//        attribute
        attributesToCopy.add(new ClipboardBooleanAttributeDescriptor("key", "Key", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
        attributesToCopy.add(SPECIAL_BEHAVIOR_PROPERTY);
        attributesToCopy.add(new ClipboardAttributeDescriptor("type", "Type", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
        attributesToCopy.add(new ClipboardIdRefsAttributeDescriptor("subType", "Sub Type", false, ModelDocAttributeType.GENERAL,
                MFCommonPropertyGroup.GENERAL));
        attributesToCopy.add(new ClipboardAttributeDescriptor("contentType", "Content Type", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
        // DERIVATION_QUERY_PROPERTY is inherited, not declared in this class.
        attributesToCopy.add(DERIVATION_QUERY_PROPERTY);
        attributesToCopy.add(new ClipboardAttributeDescriptor("defaultValue", "Default Value", ModelDocAttributeType.GENERAL, MFCommonPropertyGroup.GENERAL));
        
//        @db
        attributesToCopy.add(new ClipboardIdRefsAttributeDescriptor("db:database", "Database", false, WebMLDocAttributeType.MAPPING,
                WebMLPropertyGroup.MAPPING) {
					// db:database, db:schema and db:table are the only descriptors in this list
					// that override canUsedByExtraSearch to return true; all others keep their
					// descriptor class's own behavior.
					@Override
					public boolean canUsedByExtraSearch(){
						return true;
					}
		});
		attributesToCopy.add(new ClipboardAttributeDescriptor("db:schema", "Schema", WebMLDocAttributeType.MAPPING,
				WebMLPropertyGroup.MAPPING) {
			@Override
			public boolean canUsedByExtraSearch(){
				return true;
			}
		});
		attributesToCopy.add(new ClipboardAttributeDescriptor("db:table", "Table", WebMLDocAttributeType.MAPPING,
				WebMLPropertyGroup.MAPPING) {
			@Override
			public boolean canUsedByExtraSearch(){
				return true;
			}
		});
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:column", "Column", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:idGenerator", "ID Generator", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:sequenceName", "Sequence Name", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:cryptAlgorithm", "Encryption Algorithm", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:trueValue", "True Value", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:falseValue", "False Value", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:charLength", "Fixed Char Length", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:hibernateType", "Hibernate Type", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        // db:clob uses the boolean descriptor, like key, unlike the other database mapping values.
        attributesToCopy.add(new ClipboardBooleanAttributeDescriptor("db:clob", "CLOB", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:columnSize", "Column Size", WebMLDocAttributeType.MAPPING, WebMLPropertyGroup.MAPPING));

        // The mobile mapping entries are the same constant instances declared at the top of the
        // class, not new descriptors.
        attributesToCopy.add(SERVER_ATTRIBUTE_ID_PROPERTY);
        attributesToCopy.add(SERVER_PROPERTY_PROPERTY);

//        blob
        attributesToCopy.add(new ClipboardAttributeDescriptor("storageType", "Storage Type", WebMLDocAttributeType.BLOB, WebMLPropertyGroup.BLOB));
        attributesToCopy.add(new ClipboardAttributeDescriptor("db:blobColumn", "BLOB Column", WebMLDocAttributeType.BLOB, WebMLPropertyGroup.BLOB));
        attributesToCopy.add(new ClipboardAttributeDescriptor("defBlobName", "Default BLOB Name", WebMLDocAttributeType.BLOB, WebMLPropertyGroup.BLOB));
        attributesToCopy.add(new ClipboardAttributeDescriptor("uploadPath", "Upload Path", WebMLDocAttributeType.BLOB, WebMLPropertyGroup.BLOB));
        attributesToCopy.add(new ClipboardAttributeDescriptor("uploadPolicy", "Upload Policy", WebMLDocAttributeType.BLOB, WebMLPropertyGroup.BLOB));
        attributesToCopy.add(new ClipboardAttributeDescriptor("deletePolicy", "Delete Policy", WebMLDocAttributeType.BLOB, WebMLPropertyGroup.BLOB));
        attributesToCopy.add(new ClipboardAttributeDescriptor("fileUploader", "File Uploader", WebMLDocAttributeType.BLOB, WebMLPropertyGroup.BLOB));
        
//        xsd
        attributesToCopy.add(new ClipboardAttributeDescriptor("wrxsd:element", "XSD Element", WebMLDocAttributeType.XSD, WebMLPropertyGroup.XSD));
        attributesToCopy.add(new ClipboardAttributeDescriptor("wrxsd:trueValue", "True Value", WebMLDocAttributeType.XSD, WebMLPropertyGroup.XSD));
        attributesToCopy.add(new ClipboardAttributeDescriptor("wrxsd:falseValue", "False Value", WebMLDocAttributeType.XSD, WebMLPropertyGroup.XSD));

    }

}
